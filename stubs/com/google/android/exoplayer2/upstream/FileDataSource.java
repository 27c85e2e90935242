// Stand-in for ExoPlayer (com.google.android.exoplayer2), a renderer the registry does not serve.
// Opens the file that a DataSpec names and gives its length; nothing is read from it, so it is not kept open.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try (RandomAccessFile file = new RandomAccessFile(dataSpec.uri.getPath(), "r")) {
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    public static final class FileDataSourceException extends IOException {
        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
