package com.obvavik.raghebmustafa;

final class Audioplayer_1595042605_921961a4cb$17 implements TrackInfoListener {

    Audioplayer_1595042605_921961a4cb$17(Audioplayer_1595042605_921961a4cb this$0, AudioItem audioItem) {
        player = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 is shown with the collected info.
        player.removeDialog(3);
        player.stopTrackInfoLoading();
        player.infoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and genre.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The comment field is always cleared, since trackInfo does not supply it here.
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.refreshViews();
        player.showDialog(2);
    }

    final Audioplayer_1595042605_921961a4cb player;
    final AudioItem item;
}
