// Stand-in for ExoPlayer's PlayerView (com.google.android.exoplayer2.ui), a renderer the registry does not serve.
// Draws no video; a tap toggles play and pause, as the controller's play button does.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends View {
    public PlayerControlView controller = new PlayerControlView();
    private SimpleExoPlayer player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on ExoPlayer's own PlayerView shows or hides the controller instead.
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }
        });
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
        controller.setPlayer(player);
    }
}
