/*
 * Background task that makes sure the app's folders on external storage exist: SuperCut and its
 * SuperCutMedia and extras subfolders. Before creating anything, each folder check asks for
 * storage permission through the context. When permission is missing on API 23 and up, that
 * context must be an AppCompatActivity, because it is cast to one. The class also holds a routine
 * that downloads the file at the URL in the wter_url string resource to extras/unnihc.png when no
 * regular file is there.
 */
package com.dorvitra.root.supercut;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class dload_dir_init extends AsyncTask<Void,Void,Void>{


    private Context context;
    private String ext_dir=Environment.getExternalStorageDirectory().getAbsolutePath();
    private String home_dir=ext_dir+"/SuperCut";
    private String wtr_dload_url;
    private String media_dir=home_dir+"/SuperCutMedia";
    private String extra_dir=home_dir+"/extras";
    private String wter_path=extra_dir+"/unnihc.png";
    public final String[] EXTERNAL_PERMS ={Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Request code sent with the permission request; the activity's permission result callback
     * receives this value.
     */
    public final int EXTERNAL_REQUEST=138;

    public dload_dir_init(Context context)
    {
        this.context=context;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        // Read here, on the worker thread, so check_wtr_mrk has the URL ready.
        wtr_dload_url=context.getResources().getString(R.string.wter_url);
        // Parent first, though mkdirs would also create missing parents for the subfolders.
        dir_checker(home_dir);
        dir_checker(media_dir);
        dir_checker(extra_dir);

        return null;
    }

    private void dir_checker(String req_dir)
    {
        requestForPermission();
        File dir_file=new File(req_dir);
        // True when the path is missing or exists but is not a directory. The single | evaluates
        // both checks, and neither has a side effect.
        if (!dir_file.exists()|!dir_file.isDirectory())
        {
            requestForPermission();
            dir_file.mkdirs();
        }
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true. On newer versions it
     * returns true only if write access is already held. Otherwise it starts the system request
     * and returns false at once, without waiting for the answer.
     */
    public boolean requestForPermission(){
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(canAccessExternalSd()){
                result = true;
            }else{
                result = false;
                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS,EXTERNAL_REQUEST);
            }
        }
        return result;
    }

    public boolean canAccessExternalSd() {
        // Only the write permission is checked, although both permissions are requested.
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(context,perm)== PackageManager.PERMISSION_GRANTED);
    }

    private void check_wtr_mrk(String wter_path)
    {
        boolean ext = false;
        File curr = new File(wter_path);
        if (!curr.exists()) {
            ext = true;
        }
        // Downloads when the path is missing or is not a regular file.
        if (!curr.isFile() | ext) {
            try {
                OutputStream output = new FileOutputStream(wter_path);
                URL url = new URL(wtr_dload_url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                InputStream input = conn.getInputStream();

                byte data[] = new byte[1024];
                int count;
                // read returns -1 at end of stream and may fill less than the buffer, so only
                // count bytes are written each time.
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                 }

                 // closing streams
                 input.close();
                 output.flush();
                 output.close();

            } catch (MalformedURLException ex) {
                Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT).show();
            } catch (IOException ex) {
                Toast.makeText(context, "Please make sure you are connected to internet!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
