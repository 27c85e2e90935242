/*
 * Drives the History tab of HomeActivity under Robolectric and checks the rows its list shows for
 * a media folder on the sandbox's external storage, and the share intent a tap starts. setUp runs
 * before any activity is built: it points HistoryFragment's static media_dir at this test's
 * folder, clears FileProvider's static root cache, grants storage permissions and sends AsyncTasks
 * to a paused executor. historyTab builds HomeActivity, selects the second tab and drains the main
 * looper so the list is laid out. make creates files of an exact length for the size column.
 */
package com.dorvitra.root.supercut;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 8: the History tab lists the parts in SuperCutMedia and shares one on a tap. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the tab reads; only the first test creates it, so the second sees none.
     */
    private final File media = new File(Environment.getExternalStorageDirectory(), "SuperCut/SuperCutMedia");

    @Before
    public void setUp() {
        // both keep the external storage of the sandbox's first test; each test here has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Static, so it is set before HomeActivity is built; otherwise the fragment would read
        // whatever an earlier test left in the field.
        ReflectionHelpers.setStaticField(HistoryFragment.class, "media_dir", media.getPath() + "/");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // dload_dir_init makes no folder
    }

    private RecyclerView historyTab() {
        // setup() takes the activity through create, start and resume; selecting tab 1 and idling
        // the looper lets the pager attach and lay out the list before its children are counted.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.recyc_file);
    }

    /**
     * setLength on a new file gives it exactly that many bytes without writing any, so a 3 MiB
     * file costs nothing to make.
     */
    private static void make(File file, long length) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
    }

    @Test
    public void listsTheMp4PartsNewestListedFirstWithKindSizeAndDateAndSharesOnTap() throws Exception {
        media.mkdirs();
        make(new File(media, "STS1_000.mp4"), 5 * 1024 + 100);
        make(new File(media, "FWD2_0.mp4"), 3 * 1024 * 1024 + 100);
        make(new File(media, "clip.mp4"), 1024 * 1024 - 1);
        make(new File(media, "notes.txt"), 10);
        // Keeps only .mp4 names, each inserted at the front, so the expected order is the listing
        // order reversed; for a listing STS, FWD, clip it becomes clip, FWD, STS, and notes.txt
        // never appears.
        List<File> expected = new ArrayList<>();
        for (File file : media.listFiles()) {
            if (file.getName().endsWith(".mp4")) {
                expected.add(0, file);
            }
        }

        RecyclerView list = historyTab();
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            String name = expected.get(i).getName();
            // The kind comes from the name's prefix: STS shows STATUS, FWD shows FORWORD and
            // anything else NA.
            String kind = name.startsWith("STS") ? "STATUS" : name.startsWith("FWD") ? "FORWORD" : "NA";
            // Sizes are whole units rounded down: 5 KiB plus 100 bytes shows 5KB, 3 MiB plus 100
            // shows 3MB, and one byte under 1 MiB still shows 1023KB, not 1MB.
            String size = name.startsWith("STS") ? "5KB" : name.startsWith("FWD") ? "3MB" : "1023KB";
            assertEquals(kind, ((TextView) row.findViewById(R.id.type_tv)).getText().toString());
            assertEquals(size, ((TextView) row.findViewById(R.id.size_tv)).getText().toString());
            // The date is the file's lastModified time on a 12-hour clock with AM/PM, with two
            // spaces between date and time.
            assertEquals(new SimpleDateFormat("dd/MM/yy  hh:mm:ss a").format(new Date(expected.get(i).lastModified())),
                    ((TextView) row.findViewById(R.id.date_tv)).getText().toString());
        }

        // A tap on the top row shares just that file, through a FileProvider uri whose
        // external_files root is the external storage directory.
        list.getChildAt(0).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorvitra.root.supercut.fileProvider/external_files/SuperCut/SuperCutMedia/"
                + expected.get(0).getName(), streams.get(0).toString());
    }

    @Test
    public void noMediaFolderSaysNoVideosFound() {
        // media is never created in this test, so the adapter has no items and a toast reports it.
        assertEquals(0, historyTab().getAdapter().getItemCount());
        assertEquals("! No videos found", ShadowToast.getTextOfLatestToast());
    }
}
