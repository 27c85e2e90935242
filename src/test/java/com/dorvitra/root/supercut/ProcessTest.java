/*
 * Exercises ProcessActivity as file_copy opens it, then the two cuts started by btn_4status and
 * btn_4regular, which write their parts to SuperCutMedia. openRangeScreen sets up a sparse 50 MiB
 * porter.mp4, a 75 s duration, frames at tenths of it and one small video track in the media
 * shadows, and sends AsyncTasks to a paused executor. cut clicks a button, keeps the wait dialog's
 * percent view, runs the queue, idles the main looper and returns the part names sorted. share
 * accepts the completion dialog and copies the share intent through a Parcel, so its uri list
 * reads as a receiver would get it. The nested shadows change MediaExtractor and MediaMuxer only
 * for tests that name them in @Config.
 */
package com.dorvitra.root.supercut;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5-7: the range screen as file_copy opens it, and the two cuts started from its buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    /**
     * Duration in milliseconds; frames sit at tenth * DURATION * 100 microseconds, e.g. 15000000
     * us (15 s) for the second tenth and 67500000 us for the ninth.
     */
    private static final long DURATION = 75000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File media = new File(Environment.getExternalStorageDirectory(), "SuperCut/SuperCutMedia");
    private final PausedExecutorService background = new PausedExecutorService();
    private ProcessActivity activity;
    private TextView percent;
    private String path;

    /** The host's extractor refuses a second selectTrack; a device's takes it, as forward_cut asks it for each part. */
    @Implements(MediaExtractor.class)
    public static class ReselectableMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        protected void selectTrack(int index) {
            // Compares the index with the track the shadow reports for the current sample; a
            // matching index is dropped instead of being selected again.
            if (getSampleTrackIndex() != index) {
                super.selectTrack(index);
            }
        }
    }

    /** A video and an audio track read as a device reads them, interleaved: {track, time in us after the point sought to}. */
    @Implements(MediaExtractor.class)
    public static class InterleavedMediaExtractor extends ShadowMediaExtractor {
        /**
         * Video samples step by 33000 us and audio by 21000 us, so each track's times rise on
         * their own while the mixed sequence does not (33000 is followed by 21000).
         */
        static final long[][] SAMPLES = {{0, 0}, {1, 0}, {0, 33000}, {1, 21000}, {0, 66000}, {1, 42000}};
        private int sample;
        private long sought_us;

        /**
         * Accepts any index without bookkeeping, so both the video and the audio track can be
         * selected.
         */
        @Implementation
        protected void selectTrack(int index) {
        }

        @Implementation
        protected void seekTo(long time_us, int mode) {
            // Sample times are offsets from this point, so a seek to 2400000000 us makes the first
            // sample 2400000000 us.
            sought_us = time_us;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Each read reports one byte until all six samples are used, then -1 for end of
            // stream.
            return sample < SAMPLES.length ? 1 : -1;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return (int) SAMPLES[sample][0];
        }

        @Implementation
        protected long getSampleTime() {
            return sought_us + SAMPLES[sample][1];
        }

        @Implementation
        protected boolean advance() {
            // Returns false when stepping past the last sample; sample then equals SAMPLES.length,
            // which readSampleData answers with -1.
            return ++sample < SAMPLES.length;
        }
    }

    /** Keeps the track and time of each sample written, as "track:time". */
    @Implements(MediaMuxer.class)
    public static class TimedMediaMuxer extends ShadowMediaMuxer {
        /**
         * Static and never cleared here; only partsPast36MinutesKeepEachTracksOwnTimes installs
         * this shadow, and it expects both cuts' samples in this one list.
         */
        static final List<String> written = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long time_us, int flags) {
            // The native write is replaced, so nothing reaches a file and only the track and the
            // time passed for the sample are kept.
            written.add(track + ":" + time_us);
        }
    }

    @Before
    public void openRangeScreen() throws Exception {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots of an earlier test's storage
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Puts the input where the copy step leaves it and stores that path in preferences, as the
        // activity expects on opening.
        File video = new File(Environment.getExternalStorageDirectory(), "SuperCut/extras/porter.mp4");
        video.getParentFile().mkdirs();
        media.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength(50L << 20); // 50 MiB, sparse
        }
        path = video.getAbsolutePath();
        app.getSharedPreferences(app.getString(R.string.shrd_pref_name), 0).edit()
                .putString(app.getString(R.string.prefs_vid_inp_path), path).commit();
        // Metadata and frames are keyed by path, so the activity sees the 75000 ms duration only
        // when it opens exactly this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + DURATION);
        for (int tenth : new int[]{0, 2, 4, 6, 8, 9}) {
            ShadowMediaMetadataRetriever.addFrame(path, tenth * DURATION * 100, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        }
        // One 16x9 video track with 1024 bytes of sample data, registered for the same path's data
        // source.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 16, 9), new byte[1024]);
        // Set before setup, so tasks the activity queues while being created wait for runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(app, ProcessActivity.class).putExtra("sel_vid_uri", "content://picker/1").putExtra("vid_inp_path", path);
        activity = Robolectric.buildActivity(ProcessActivity.class, intent).setup().get();
    }

    private float[] handles() {
        // The handles sit a fifth of slder_hit in from each edge of frm_sldr, so drags that start
        // there grab them.
        float min_x = activity.getResources().getDimension(R.dimen.slder_hit) / 5;
        return new float[]{min_x, activity.findViewById(R.id.frm_sldr).getWidth() - min_x};
    }

    private void drag(float from_x, float to_x) {
        View slider = activity.findViewById(R.id.frm_sldr);
        long t = SystemClock.uptimeMillis();
        // Down, move and up at y=10 with the same timestamp move the handle under from_x to to_x.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from_x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to_x, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to_x, 10, 0));
    }

    private String[] cut(int button) {
        activity.findViewById(button).performClick();
        // Read right after the click, the latest dialog is still the wait dialog, before any
        // completion dialog replaces it.
        percent = ShadowDialog.getLatestDialog().findViewById(R.id.tv_wait);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        String[] parts = media.list();
        // Sorted, so position i lines up with the name suffix _00i.
        Arrays.sort(parts);
        return parts;
    }

    private Intent share() {
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Complete !", ((TextView) done.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(app).getNextStartedActivity(); // the latest, after HomeActivity
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/*", share.getType());
        Parcel parcel = Parcel.obtain();
        // The checks run on the unparcelled copy, that is, on what a receiving activity would read
        // rather than on the objects put in.
        share.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void handlesSetTheRangeAndPlaybackLoopsBackToTheStart() {
        // The player is a private field read by reflection, so the test can see the playback
        // position.
        SimpleExoPlayer player = ReflectionHelpers.getField(activity, "player");
        myslider slider = activity.findViewById(R.id.frm_sldr);
        float min_x = handles()[0], max_x = handles()[1];
        // The middle of the slider is 37500 ms; the seek lands within 300 ms of it.
        drag(min_x, (min_x + max_x) / 2); // start at the middle
        assertEquals(DURATION / 2, player.getCurrentPosition(), 300);
        // Three quarters of the range is 56250 ms, which becomes the end of the range.
        drag(max_x, min_x + (max_x - min_x) * 3 / 4); // end at three quarters

        // After 10 s of looper time playback sits at exactly 47500 ms, and the slider's disp_val
        // follows it.
        activity.findViewById(R.id.vid_vw).performClick(); // play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(DURATION / 2 + 10000, player.getCurrentPosition());
        assertEquals(player.getCurrentPosition(), slider.disp_val, 300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds would reach 57500 ms, past the 56250 ms end, so a position below it
        // shows playback did not run past the end of the range.
        assertTrue(player.getCurrentPosition() < DURATION * 3 / 4);

        // Back finishes the screen and starts HomeActivity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusCutWritesThirtySecondPartsAndSharesThemAll() {
        // 75 s in parts of at most 30 s gives 30, 30 and 15 s, so three parts named
        // STS<digits>_000 to _002.
        String[] parts = cut(R.id.btn_4status);
        assertEquals(3, parts.length);
        for (int i = 0; i < 3; i++) {
            assertTrue(parts[i], parts[i].matches("STS\\d+_00" + i + "\\.mp4"));
        }
        assertEquals("100%", percent.getText().toString());
        // Each part is handed to the media scanner.
        assertEquals(3, ShadowMediaScannerConnection.getSavedPaths().size());
        ArrayList<Uri> streams = share().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        assertEquals("content://com.dorvitra.root.supercut.fileProvider/external_files/SuperCut/SuperCutMedia/" + parts[0],
                streams.get(0).toString());
    }

    @Test
    @Config(shadows = ReselectableMediaExtractor.class)
    public void forwardCutWritesPartsOfAtMost14MiB() {
        // Forward parts are limited by bytes: 14 MiB of 50 MiB is 21 s, so 75 s splits into 21,
        // 21, 21 and 12 s.
        String[] parts = cut(R.id.btn_4regular);
        assertEquals(4, parts.length); // 14 MiB of 50 MiB is 21 s of 75 s
        for (int i = 0; i < 4; i++) {
            assertTrue(parts[i], parts[i].matches("FWD\\d+_00" + i + "\\.mp4"));
        }
        assertEquals(4, share().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void cutOfThirtySecondsOrLessIsOnePartAndCompleteCancelGoesHome() {
        // The right handle moves to a quarter of the range, 18750 ms, so the whole cut fits in one
        // part and its suffix is _0, not _000.
        drag(handles()[1], handles()[0] + (handles()[1] - handles()[0]) / 4);
        String[] parts = cut(R.id.btn_4status);
        assertEquals(1, parts.length);
        assertTrue(parts[0], parts[0].matches("STS\\d+_0\\.mp4"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = {InterleavedMediaExtractor.class, TimedMediaMuxer.class})
    public void partsPast36MinutesKeepEachTracksOwnTimes() {
        // Adds the audio track that InterleavedMediaExtractor's samples reference as track 1.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[1]);
        // The activity's wait dialog, read by reflection so both cuts can run directly without
        // their buttons.
        Dialog wait = ReflectionHelpers.getField(activity, "wait_per");
        // The arguments are milliseconds: 2400000 ms is 40 minutes, so sample times are 2400000000
        // us and above, more than Integer.MAX_VALUE, which is about 35.8 minutes in microseconds.
        new status_cut(activity, wait).execute(path, "2400000", "2410000");
        new forward_cut(activity, wait).execute(path, "2400000", "2410000");
        background.runAll();
        List<String> part = new ArrayList<>();
        // Expected: each sample in read order at 2400000000 us plus its own track's offset, e.g.
        // 1:2400021000 for the second audio sample, listed once for status_cut and once for
        // forward_cut.
        for (long[] sample : InterleavedMediaExtractor.SAMPLES) {
            part.add(sample[0] + ":" + (2400000000L + sample[1]));
        }
        List<String> both = new ArrayList<>(part);
        both.addAll(part);
        assertEquals(both, TimedMediaMuxer.written);
    }

    @Test
    public void aCutThatCannotWriteShowsNoCompleteDialog() {
        int[] buttons = {R.id.btn_4status, R.id.btn_4regular};
        // Without write permission neither cut writes a part or leaves a dialog showing, and the
        // activity asks for WRITE_EXTERNAL_STORAGE.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        for (int button : buttons) {
            assertEquals(0, cut(button).length);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        media.delete(); // no folder for the parts
        // With permission granted but no folder, both cuts still fail and leave no dialog showing.
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // The four clicks leave four toasts in all, the latest being something_wnt_wrng.
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.something_wnt_wrng), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheCutAfterThePartInHand() {
        // Cancel is pressed before the queued cut runs, yet one part is still written: the cut
        // finishes the part in hand and stops before the next.
        activity.findViewById(R.id.btn_4status).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.findViewById(R.id.cncl_btn).performClick();
        background.runAll();
        assertEquals(1, media.list().length);
    }
}
