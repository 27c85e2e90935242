// Stand-in for ExoPlayer (com.google.android.exoplayer2), a renderer the registry does not serve.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }
}
