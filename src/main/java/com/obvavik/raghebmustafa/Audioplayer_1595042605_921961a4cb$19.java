package com.obvavik.raghebmustafa;

import android.widget.Toast;

final class Audioplayer_1595042605_921961a4cb$19 implements Runnable {
    Audioplayer_1595042605_921961a4cb$19(Audioplayer_1595042605_921961a4cb this$0) {
        player = this$0;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is dismissed first, so the toast is the only feedback that the info could not
        // be loaded.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1595042605_921961a4cb player;
}
