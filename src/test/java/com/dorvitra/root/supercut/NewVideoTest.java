/*
 * Checks the New tab of HomeActivity: a tap on crt_new_btn opens a chooser for a video, the chosen
 * uri is read through a content provider, free space on external storage is checked, and the video
 * is copied to extras/porter.mp4 before ProcessActivity opens. openNewTab writes a 100 KiB file
 * for Picker to serve and registers Picker under the authority "picker". It also maps mp4 to
 * video/mp4 and sends AsyncTasks to a paused executor, so each test decides when background work
 * runs by calling runAll. pick checks the chooser and picker intents, then returns the given uri
 * as a RESULT_OK result.
 */
package com.dorvitra.root.supercut;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the New tab picks a video, checks the free space, copies it and opens the range screen. */
@RunWith(RobolectricTestRunner.class)
public class NewVideoTest {
    /** The gallery's provider: serves content://picker/1 from a file, any other uri is not found. */
    public static class Picker extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; openNewTab sets it before the
         * provider is registered.
         */
        static File video;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!uri.getPath().equals("/1")) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports video/mp4, even ones openFile refuses.
            return "video/mp4";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final File extras = new File(Environment.getExternalStorageDirectory(), "SuperCut/extras");
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * All zeros except byte 7, so a copy of the right size but wrong content fails the byte
     * comparison.
     */
    private final byte[] video = new byte[100 * 1024];
    private Activity home;

    @Before
    public void openNewTab() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        video[7] = 42;
        Picker.video = new File(app.getCacheDir(), "gallery.mp4");
        Files.write(Picker.video.toPath(), video);
        Robolectric.setupContentProvider(Picker.class, "picker");
        // Gives the mp4 extension the video/mp4 type in the shadowed MimeTypeMap, so a lookup by
        // extension finds it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Set before HomeActivity is built, so tasks it starts while being created wait on this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        background.runAll(); // dload_dir_init
        // SuperCutMedia beside extras shows that the task queued at startup ran before any pick.
        assertTrue(new File(extras.getParentFile(), "SuperCutMedia").isDirectory());
    }

    private void pick(String uri) {
        home.findViewById(R.id.crt_new_btn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("select a video", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
        shadowOf(home).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void pickedVideoIsCopiedAndTheRangeScreenOpens() throws Exception {
        // With 4096-byte blocks, 50 available blocks are 204800 bytes, twice the 100 KiB video;
        // the next test's 49 blocks fail, so the required space lies above 196 KiB and at most 200
        // KiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 50); // 200 KiB free
        pick("content://picker/1");
        // The wait dialog shows as soon as the pick returns, before the copy has run.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // runAll performs the copy; idling the main looper then delivers its progress and
        // completion to the dialog and activity.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("100%", ((TextView) wait.findViewById(R.id.wait_pls_txt_uptd)).getText().toString());
        File copy = new File(extras, "porter.mp4");
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        // The copy's path is also stored in shared preferences under prefs_vid_inp_path.
        assertEquals(copy.getPath(), app.getSharedPreferences(app.getString(R.string.shrd_pref_name), 0)
                .getString(app.getString(R.string.prefs_vid_inp_path), null));
        Intent process = shadowOf(home).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), process.getComponent().getClassName());
        // ProcessActivity gets both the original content uri and the copy's path, and HomeActivity
        // finishes behind it.
        assertEquals("content://picker/1", process.getStringExtra("sel_vid_uri"));
        assertEquals(copy.getPath(), process.getStringExtra("vid_inp_path"));
        assertFalse(wait.isShowing());
        assertTrue(home.isFinishing());
    }

    @Test
    public void tooLittleSpaceShowsStorageFullAndOkCloses() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 49); // 196 KiB free
        pick("content://picker/1");
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Storage is full !", ((TextView) full.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // OK on the storage dialog finishes the home screen; nothing is queued and no copy exists.
        full.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertFalse(background.hasQueuedTasks());
        assertFalse(new File(extras, "porter.mp4").exists());
    }

    @Test
    public void unreadableVideoShowsFileNotFoundAndStaysHome() {
        // The provider refuses this uri, so opening it fails at once and a toast reports it.
        pick("content://picker/2");
        assertEquals("File not found", ShadowToast.getTextOfLatestToast());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction()); // nothing after it
        // The latest dialog is closed and HomeActivity stays open after the failed pick.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
    }
}
