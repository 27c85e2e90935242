// Stand-in for ExoPlayer (com.google.android.exoplayer2), a renderer the registry does not serve.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
