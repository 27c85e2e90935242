/*
 * Lets the user pick a video and starts copying it into the extras folder on external storage,
 * with a banner ad on screen. onCreateView asks for storage permission, loads the banner, starts
 * dload_dir_init, builds a non-cancellable wait dialog and wires the create button to a system
 * video picker. The picked video comes back in onActivityResult. There check_free_space decides
 * between showing the wait dialog and starting file_copy with the URI and inp_vid_str, or showing
 * a storage-full dialog whose OK closes the activity. pls_wait is built in onCreateView, before
 * any picker result can arrive.
 */
package com.dorvitra.root.supercut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.smaato.soma.AdDimension;
import com.smaato.soma.BannerView;

import java.io.FileNotFoundException;
import java.io.IOException;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class HomeFragment extends Fragment
{
    private View view;
    private Button crt_new;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int SELECT_VIDEO = 100;
    private Dialog pls_wait;
    /**
     * Copy destination set in the constructor: a fixed file path under SuperCut/extras on external
     * storage.
     */
    private String inp_vid_str;
    private BannerView ban_smto;

    /**
     * Holds the latest answer from check_free_space; starts true.
     */
    private boolean has_freespace = true;
    public final String[] EXTERNAL_PERMS = {WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;

    public HomeFragment ()
    {
        inp_vid_str = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SuperCut/extras/porter";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_home,container,false);
        crt_new = view.findViewById(R.id.crt_new_btn);

        requestForPermission();

        ban_smto = view.findViewById(R.id.ad_view);
        // Publisher and ad space ids are kept as string resources and parsed as longs, so a
        // non-numeric value makes Long.parseLong throw here.
        ban_smto.getAdSettings().setPublisherId(Long.parseLong(getResources().getString(R.string.smato_pub_id)));
        ban_smto.getAdSettings().setAdspaceId(Long.parseLong(getResources().getString(R.string.smto_ban_homfrag_adid)));
        ban_smto.getAdSettings().setAdDimension(AdDimension.MEDIUMRECTANGLE);
        ban_smto.setLocationUpdateEnabled(true);
        ban_smto.asyncLoadNewBanner();

        // Started with only the context, before the create button can be tapped.
        new dload_dir_init(getContext()).execute();

        pls_wait = new Dialog(getContext());
        // Back presses and outside taps cannot dismiss it, so it stays until code dismisses it.
        pls_wait.setCancelable(false);
        // requestFeature has to come before setContentView, or Android throws; it removes the
        // dialog title.
        pls_wait.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        pls_wait.setContentView(getLayoutInflater().inflate(R.layout.wait_pls,null));

        crt_new.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent vid_pick_int = new Intent();
                // Permission is requested again on each tap, but the picker opens without waiting
                // for the answer.
                requestForPermission();
                vid_pick_int.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                vid_pick_int.setType("video/*");
                vid_pick_int.setAction(Intent.ACTION_PICK);

                startActivityForResult(Intent.createChooser(vid_pick_int, "select a video"), SELECT_VIDEO);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int request_code, int result_code, @Nullable Intent data)
    {
        super.onActivityResult(request_code, result_code, data);
        // A different request code, a cancelled pick or a missing intent falls through with
        // nothing done.
        if (request_code == SELECT_VIDEO && result_code == Activity.RESULT_OK && data != null)
        {
            Uri data_uri = data.getData();

            has_freespace = check_free_space(data_uri);
            if (has_freespace) //------------------ if freespace
            {
                pls_wait.show();
                // The wait dialog is shown first and then passed to the task with the URI as a
                // string and the destination path.
                new file_copy(getContext(), pls_wait).execute(data_uri.toString(), inp_vid_str);
            }
            else //----------------------------------- if not freespace
            {
                dialog_freespace();
            }
        }
    }

    //------------------------------------------------check free space-------------

    private boolean check_free_space(Uri data_uri)
    {
        long avblsize;
        long memory_required;

        // Measures free bytes on the external storage volume, the same volume that holds
        // inp_vid_str.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        avblsize = stat.getAvailableBytes();

        try
        {
            AssetFileDescriptor input_afd = getContext().getContentResolver().openAssetFileDescriptor(data_uri, "r");
            // Requires twice the source size: a 300 MB video needs 600 MB, so with 500 MB free the
            // method returns false. getLength gives -1 when the provider does not know the size,
            // which yields -2 and passes.
            memory_required = 2*input_afd.getLength();
            input_afd.close();
            if (memory_required>avblsize)
            {
                return false;
            }//not enough space
            else
            {
                return true;
            }//freespace

        }//cal memory_required
        catch (FileNotFoundException e)
        {
            Toast.makeText(getContext(),"File not found",Toast.LENGTH_LONG).show();
        }//FileNotFoundException
        catch (IOException e)
        {
            Toast.makeText(getContext(),"something went wrong",Toast.LENGTH_LONG).show();
        }//somthing went wrong

        // Reached only after an exception: the toast has been shown, and the method still answers
        // true, so the copy goes ahead.
        return true;
    }

    //---------------------------------------------not freespace------------------

    private void dialog_freespace()
    {
        AlertDialog.Builder dlog_freespace = new AlertDialog.Builder(getContext());
        dlog_freespace.setTitle("Storage is full !");
        dlog_freespace.setMessage("Free up some space");
        // OK casts the context to Activity and finishes it, closing the screen rather than
        // returning to the picker.
        dlog_freespace.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((Activity)getContext()).finish();
            }
        });
        // Only outside taps are blocked; back still closes the dialog without finishing the
        // activity.
        final AlertDialog dlg = dlog_freespace.create();dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        // getButton returns the button only once the dialog is shown, so the colour is set last.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
    }


    //---------------------------------------------permissions--------------------

    @SuppressLint("ObsoleteSdkInt")
    public boolean requestForPermission()
    {
        // Stays true below Android 6.0 or when write access is held. Otherwise the system request
        // starts and false is returned before the user answers.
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

    public boolean canAccessExternalSd()
    {
        // Only write access is checked, though read access is requested alongside it.
        return (hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm)
    {
        // Compares the grant state for the fragment's context against PERMISSION_GRANTED.
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getContext(),perm));
    }
}
