package com.obvavik.raghebmustafa;

final class Audioplayer_1595042605_921961a4cb$16 implements TrackLoader.TrackLoadListener {
	
    Audioplayer_1595042605_921961a4cb$16(Audioplayer_1595042605_921961a4cb this$0, AudioItem audioItem) {
        player = this$0;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        // Hands the result back to the player together with the item this listener was created
        // for.
        player.handleTrackResult(item, result);
    }

    @Override
    public final void onTrackLoadError(String error, int errorCode) {
        // Only error codes -3 and -1 are stored on the player; other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            player.trackLoadError = error;
    }

    final Audioplayer_1595042605_921961a4cb player;
    final AudioItem item;
}
