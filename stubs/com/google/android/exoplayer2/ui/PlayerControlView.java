// Stand-in for this app's ExoPlayer PlayerControlView (com.google.android.exoplayer2.ui), a renderer the
// registry does not serve. It tells its thumbcut listener each position of the attached player, in ms
// at index 1 (the element the app reads; index 0 is left 0).
package com.google.android.exoplayer2.ui;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerControlView {
    public interface thumbcut_pos_lisnr {
        void on_thumbcut_pos_chnge(long[] play_pos);
    }

    private thumbcut_pos_lisnr posListener;

    public void set_thumcut_pos_lisnr(thumbcut_pos_lisnr listener) {
        posListener = listener;
    }

    void setPlayer(final SimpleExoPlayer player) {
        player.setPositionListener(new Runnable() {
            @Override
            public void run() {
                if (posListener != null) {
                    posListener.on_thumbcut_pos_chnge(new long[]{0, player.getCurrentPosition()});
                }
            }
        });
    }
}
