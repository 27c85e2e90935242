/*
 * Decides where the app starts, using two flags in the shared preferences file named by
 * shrd_pref_name. Without the privacy flag it hands over to PrivacyActivity. With it,
 * check_main_executed either goes straight to HomeActivity or, on a first run, gets storage
 * permission, creates the SuperCut, SuperCutMedia and extras folders, sets the executed flag and
 * opens HomeActivity. When permission must be asked, setup pauses and resumes in
 * onRequestPermissionsResult. Each branch ends by starting another activity and finishing this
 * one.
 */
package com.dorvitra.root.supercut;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends AppCompatActivity
{
    /**
     * Base paths of the three folders the first run creates; media_dir is the folder
     * HistoryFragment scans.
     */
    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String home_dir = ext_dir + "/SuperCut";
    private String media_dir = home_dir + "/SuperCutMedia";
    private String extra_dir = home_dir + "/extras";

    private String privacy_accepted;
    private String main_executed;

    public final String[] EXTERNAL_PERMS = {WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;

    private SharedPreferences.Editor sts_app_pref_editor;
    private SharedPreferences sts_app_prefs;
    private String SCAppPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        SCAppPrefs = getResources().getString(R.string.shrd_pref_name);
        sts_app_prefs = getSharedPreferences(SCAppPrefs,MODE_PRIVATE);

        // The stored boolean, default false, is turned into "true" or "false" for the switch, so
        // exactly one case runs.
        privacy_accepted = String.valueOf(sts_app_prefs.getBoolean(getResources().getString(R.string.privacy_accepted),false));

        switch (privacy_accepted)
        {
            case "true": // privacy_accepted true
            {
                check_main_executed();
                break;
            }
            case "false": //privacy_accepted false
            {
                // finish keeps back from returning here; PrivacyActivity starts this activity
                // again once the terms are accepted.
                startActivity(new Intent(this,PrivacyActivity.class));
                finish();
                break;
            }
        }

    }

    //------------------------------------------main executed--------------------------------

    private void check_main_executed()
    {
        // Same pattern: stays false until a first run completes setup.
        main_executed = String.valueOf(sts_app_prefs.getBoolean(getResources().getString(R.string.prefs_main_executed),false));
        switch (main_executed)
        {
            case "true":
            {
                startActivity(new Intent(this,HomeActivity.class));
                finish();
                break;
            }
            case "false":
            {
                // On Android 6.0 or later without write access, this starts the request and
                // returns false, leaving the flag unset.
                if (!requestForPermission())
                {
                    break; // onRequestPermissionsResult goes on once the user answers
                }
                sts_app_pref_editor = sts_app_prefs.edit();

                //make dir's

                dir_checker(home_dir);
                // The outer folder is made first; mkdirs would create missing parents in any case.
                dir_checker(media_dir);
                dir_checker(extra_dir);

                Intent go_home = new Intent(this,HomeActivity.class);

                // Set only after the folders are made, so a run that stops earlier repeats setup
                // next time.
                sts_app_pref_editor.putBoolean(getResources().getString(R.string.prefs_main_executed),true);
                sts_app_pref_editor.apply();
                sts_app_pref_editor.commit();

                startActivity(go_home);
                finish();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tests the current grant rather than grantResults, for any request code. When granted,
        // requestForPermission now returns true and check_main_executed completes setup.
        if (canAccessExternalSd())
        {
            check_main_executed();
        }
        else // not stored: the next start asks again
        {
            startActivity(new Intent(this,HomeActivity.class));
            finish();
        }
    }

//---------------------------------------------check dir's -----------------------------

    private void dir_checker (String req_dir)
    {
        // Requests again but does not wait. Without access, mkdirs returns false and leaves the
        // folder missing, and that result is not checked.
        requestForPermission();
        File req_dir_f = new File (req_dir);
        // The non-short-circuit | evaluates both tests; the folder is made when the path is
        // missing or is not a directory.
        if (!req_dir_f.exists() | !req_dir_f.isDirectory())
        {
            requestForPermission();
            req_dir_f.mkdirs();
        }

    }
    //-------------------------------------------check permission----------------------------

    @SuppressLint("ObsoleteSdkInt")
    public boolean requestForPermission()
    {
        // True below Android 6.0 or with write access held. Otherwise the request starts and false
        // comes back before the user answers.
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
        // Only write access decides the result.
        return (hasPermission(WRITE_EXTERNAL_STORAGE));
    }

    private boolean hasPermission(String perm)
    {
        // Checks the grant state against this activity's own context.
        return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,perm));
    }

}
