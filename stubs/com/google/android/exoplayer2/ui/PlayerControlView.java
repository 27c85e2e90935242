// Stand-in for this app's ExoPlayer PlayerControlView (com.google.android.exoplayer2.ui), a renderer the
// registry does not serve. It tells its thumbcut listener each position of the attached player:
// the previous position at index 0, the new one in ms at index 1.
package com.google.android.exoplayer2.ui;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerControlView {
    public interface thumbcut_pos_lisnr {
        void on_thumbcut_pos_chnge(long[] upr_lim);
    }

    private thumbcut_pos_lisnr posListener;
    private long lastPosition;

    public void set_thumcut_pos_lisnr(thumbcut_pos_lisnr listener) {
        posListener = listener;
    }

    void setPlayer(final SimpleExoPlayer player) {
        lastPosition = player.getCurrentPosition();
        player.setPositionListener(new Runnable() {
            @Override
            public void run() {
                long position = player.getCurrentPosition();
                long previous = lastPosition;
                lastPosition = position;
                if (posListener != null) {
                    posListener.on_thumbcut_pos_chnge(new long[]{previous, position});
                }
            }
        });
    }
}
