package com.obvavik.raghebmustafa;

final class Audioplayer_1595042605_921961a4cb$18 implements Runnable {

    Audioplayer_1595042605_921961a4cb$18(Audioplayer_1595042605_921961a4cb this$0, AudioItem audioItem) {
        player = this$0;
        item = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.stopTrackInfoLoading();
        player.refreshViews();
        // Shows the dialog using only the item's title and location, with the other fields
        // cleared.
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }

    final Audioplayer_1595042605_921961a4cb player;
    final AudioItem item;
}
