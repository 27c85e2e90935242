/*
 * Copies a video picked through a content URI into a file at a path the caller gives, adding the
 * extension that the source's MIME type maps to. Progress shows as a percentage in the wait
 * dialog, and when the copy succeeds ProcessActivity opens with the source URI and the new path.
 * doInBackground takes the URI string and the extension-less target path. It measures the source
 * length to know how many buffer reads to expect, saves the final path in shared preferences, then
 * streams the data. Worker-thread errors reach the user as toasts posted through a main-looper
 * Handler, and is_copied tells onPostExecute whether to move on or only close the dialog.
 */
package com.dorvitra.root.supercut;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class file_copy extends AsyncTask<String,Integer,Void> {

    private Context context;
    private String uri_src;
    private TextView prog_tv;
    private Handler handler;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * prog_step counts buffer writes done so far; max_step is the count expected from asset_size.
     */
    private Integer prog_step=0,max_step=0;
    /**
     * byt_siz is both the copy buffer size, 40960 bytes or 40 KiB, and the unit of one progress
     * step.
     */
    private long asset_size=0,byt_siz=40960;
    private String file_ext,inp_path;
    private AssetFileDescriptor assetFileDescriptor;

    private Dialog pls_wait;
    private boolean is_copied = false;

    public file_copy(Context context,Dialog pls_wait)
    {
        this.context=context;
        this.pls_wait=pls_wait;
        prog_tv=pls_wait.findViewById(R.id.wait_pls_txt_uptd);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Caps the display at 100. If asset_size stayed 0, max_step is 0 and the float division
        // gives Infinity, which casts to Integer.MAX_VALUE and is shown as 100%.
        if (values[0] > 100)
            values[0] = 100;
        prog_tv.setText(values[0] + "%");
    }

    private void cal_max_step()
    {
        // Rounds up: 100000 bytes gives 100000/40960 = 2 with 18080 left over, so 3 steps.
        max_step=(int)(asset_size/byt_siz);
        if (asset_size%byt_siz!=0)
        {
            max_step++;
        }
    }

    public final String[] EXTERNAL_PERMS ={Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST=138;

    @Override
    protected Void doInBackground(String... uri) {

        // When permission is missing, the copy is skipped and is_copied stays false, so
        // onPostExecute only dismisses the dialog.
        if (!requestForPermission())
            return null; // asked for; the user picks the video again once it is granted
        uri_src=uri[0];
        String pth=uri[1];
        // AsyncTask runs this method off the UI thread, so toasts are posted to the main looper.
        handler=new Handler(context.getMainLooper());

        requestForPermission();
        try {
            // The descriptor is opened only to read the length and then closed. If opening fails,
            // asset_size stays 0 and the copy below still runs.
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri_src), "r");
            asset_size = assetFileDescriptor.getLength();
            assetFileDescriptor.close();
        }
        catch (FileNotFoundException e)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (IOException e)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
                }
            });
        }
        cal_max_step();
//      MimeTypeMap for mime types
        file_ext=MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(Uri.parse(uri_src)));
        // For example, type video/mp4 maps to "mp4", so a path ending in "/in" becomes "/in.mp4".
        inp_path=pth+"."+file_ext;

        requestForPermission();

        File destination=new File(inp_path);

        // The path is saved before the copy starts. commit writes synchronously, so the value is
        // stored before the stream opens.
        prefs=context.getSharedPreferences(context.getResources().getString(R.string.shrd_pref_name),Context.MODE_PRIVATE);
        editor=prefs.edit();
        editor.putString(context.getResources().getString(R.string.prefs_vid_inp_path),inp_path);
        editor.commit();

        // try-with-resources closes both streams on any exit, including when an exception is
        // thrown partway.
        try (InputStream inp_stream = context.getContentResolver().openInputStream(Uri.parse(uri[0]));
             OutputStream oup = new FileOutputStream(destination))
        {
            requestForPermission();
            byte[] buf=new byte[(int)byt_siz];
            int len;
            while ((len=inp_stream.read(buf))!=-1)
            {
                oup.write(buf,0,len);
                // Each read counts as one step. With 100000 bytes and 3 steps, the first full
                // write shows 33%.
                prog_step+=1;
                float prog_per=((float)prog_step/max_step)*100;
                publishProgress((int)prog_per);
            }
            inp_stream.close();
            oup.flush();
            oup.close();
            // Set only after the whole stream is written and closed, so a copy that fails partway
            // leaves it false.
            is_copied = true;
        }
        catch (FileNotFoundException e)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
                }
            });
        }
        return null;
    }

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
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(context,perm)== PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Without a finished copy, the user stays on the current screen.
        if (!is_copied)
        {
            pls_wait.dismiss(); // the toast or the permission request has told why
            return;
        }
        // ProcessActivity reads these two extras under the same keys.
        Intent proc_inttn=new Intent(context,ProcessActivity.class);
        proc_inttn.putExtra("sel_vid_uri",uri_src);
        proc_inttn.putExtra("vid_inp_path",inp_path);
        context.startActivity(proc_inttn);
        // The dialog is dismissed before the current activity is finished, which removes the
        // picking screen from the back stack.
        pls_wait.dismiss();
        ((Activity)context).finish();
    }
}
