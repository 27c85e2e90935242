/*
 * Shows the .mp4 files found in the SuperCutMedia folder on external storage as a vertical list.
 * onCreateView first calls scanfolder, which asks for storage permission and fills comp_list from
 * one directory listing. It then reverses that list in place and hands it to hstry_adapter, which
 * the RecyclerView draws through a LinearLayoutManager. The list is built when the view is
 * created, and comp_list is a field, so the adapter and the scan share one list object.
 */
package com.dorvitra.root.supercut;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class HistoryFragment extends Fragment
{
    private View view;
    private RecyclerView hstry_recycler;
    private hstry_adapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Filled by scanfolder and reversed in onCreateView; the adapter receives this same list
     * object.
     */
    private List<File> comp_list = new ArrayList<File>() ;
    private List<File> reverse_list = new ArrayList<File>() ;

    /**
     * Built once when the class loads, from the external storage root; media_dir is the only
     * folder scanned.
     */
    private static String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SuperCut/";
    private static String media_dir = home_dir+"/SuperCutMedia/";

    public final String[] EXTERNAL_PERMS = {WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_history,container,false);
        hstry_recycler = view.findViewById(R.id.recyc_file);

        // Must run before the adapter is built, because the adapter is given comp_list as it
        // stands at that point.
        scanfolder();

        // Reverses the order that listFiles returned, in place, before the adapter sees it.
        Collections.reverse(comp_list);
        adapter = new hstry_adapter(getContext(),comp_list);

        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.canScrollVertically();

        hstry_recycler.setLayoutManager(linearLayoutManager);
        hstry_recycler.setItemAnimator(new DefaultItemAnimator());
        hstry_recycler.setAdapter(adapter);

        return view;
    }


    //-------------------------------------------------------------------------- External sd allow--------------

    public boolean canAccessExternalSd()
    {
        // Only write access is tested, though both storage permissions are requested.
        return (hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm)
    {
        // Compares the grant state for the fragment's context against PERMISSION_GRANTED.
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(),perm));
    }

    /**
     * Returns true below Android 6.0, where storage permissions are granted at install, or when
     * write access is already held. Otherwise it starts the system request and returns false at
     * once, so the result never reflects the user's answer.
     */
    @SuppressLint("ObsoleteSdkInt")
    public boolean requestForPermission()
    {
        boolean have_permission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!canAccessExternalSd())
            {
                have_permission = false;
                requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);
            }
        }
        return have_permission;

    }

    //------------------------------------------------------------------------------scan folder---------------------------

    private void scanfolder()
    {
        // The answer arrives later, so the scan below runs at once with whatever access is held
        // now; the return value is ignored.
        requestForPermission();

        File folder = new File(media_dir);
        // listFiles gives null when the folder is missing or unreadable, and an empty array when
        // it exists but is empty; only the null case shows the toast.
        File[] folder_files = folder.listFiles();
        if(folder_files != null)
        {
            for (File file : folder_files)
            {
                // Subfolders are skipped, so the scan does not recurse.
                if (file.isFile())
                {
                    String file_path = file.getAbsolutePath();
                    // Takes the text after the last dot, so "/x/clip.MP4" yields "MP4" and passes
                    // the case-insensitive test. With no dot anywhere in the path, lastIndexOf
                    // gives -1 and the whole path is kept, which never equals mp4.
                    String file_ext = file_path.substring(file_path.lastIndexOf(".")+1);

                    if (file_ext.equalsIgnoreCase("mp4"))
                    {
                        comp_list.add(file);
                    }
                }
            }
        }
        else
        {
            Toast.makeText(getContext(),"! No videos found",Toast.LENGTH_LONG).show();
        }
    }
}
