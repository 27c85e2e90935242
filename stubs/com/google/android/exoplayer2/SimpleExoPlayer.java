// Stand-in for ExoPlayer (com.google.android.exoplayer2), a renderer the registry does not serve.
// It decodes nothing: it keeps the prepared source and a position in ms that a plain clock on the
// main looper advances while playWhenReady holds; each change of position is told to one listener.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private static final long TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, TICK_MS);
            seekTo(position + TICK_MS);
        }
    };
    private MediaSource mediaSource;
    private long position;
    private boolean playWhenReady;
    private Runnable positionListener;

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        this.mediaSource = mediaSource;
        if (resetPosition) {
            seekTo(0);
        }
        setPlayWhenReady(playWhenReady);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        handler.removeCallbacks(tick);
        if (playWhenReady && mediaSource != null) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        if (positionListener != null) {
            positionListener.run();
        }
    }

    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return position;
    }

    public void stop(boolean reset) {
        if (reset) {
            mediaSource = null;
            position = 0;
        }
        setPlayWhenReady(false);
    }

    public void release() {
        stop(true);
        positionListener = null;
    }

    /** Stand-in plumbing: the attached PlayerControlView listens here. */
    public void setPositionListener(Runnable listener) {
        positionListener = listener;
    }
}
