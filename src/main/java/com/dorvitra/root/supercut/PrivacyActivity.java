/*
 * Shows a terms dialog and records acceptance before handing back to MainActivity. onCreate opens
 * the shared preferences file MainActivity reads, then terms_dilog builds a non-cancellable dialog
 * whose message carries a tappable policy link. OK stores the privacy_accepted flag, creates the
 * SuperCut folders and restarts MainActivity. Cancel only finishes, so the dialog comes back on
 * the next start. A storage permission request starts right after the dialog is shown, so both can
 * be on screen together.
 */
package com.dorvitra.root.supercut;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.File;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PrivacyActivity extends AppCompatActivity
{
    /**
     * The same folder paths MainActivity uses, so both create the same folders.
     */
    private String ext_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private String home_dir = ext_dir + "/SuperCut";
    private String media_dir = home_dir + "/SuperCutMedia";
    private String extra_dir = home_dir + "/extras";

    /**
     * Dialog texts filled in the constructor; terms_msg embeds policy_link so that Linkify can
     * find it.
     */
    private String terms_dlog_titl;
    private String terms_dlog_neg;
    private String terms_dlog_pos;
    private String terms_msg;
    private String policy_link;

    private SharedPreferences.Editor prcy_pref_edtr;
    private SharedPreferences prcy_pref;

    public final String[] EXTERNAL_PERMS = {WRITE_EXTERNAL_STORAGE,READ_EXTERNAL_STORAGE};
    public final int EXTERNAL_REQUEST = 138;

    /**
     * Fields are set here, before onCreate, so terms_dilog can read them.
     */
    public PrivacyActivity ()
    {
        terms_dlog_titl = "Terms and conditions";
        terms_dlog_neg = "Cancel";
        terms_dlog_pos = "OK";
        policy_link = "https://policies.example/app_policy.html";
        terms_msg = "By clicking ok you are accepting to our terms and conditions as mensioned in privacy policy-"+policy_link;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Must be the same file that MainActivity opens, or MainActivity would never see the
        // accepted flag written here.
        prcy_pref = getSharedPreferences(getResources().getString(R.string.shrd_pref_name), MODE_PRIVATE);

        terms_dilog();
    }

    //----------------------------terms dialog--------------------

    private void terms_dilog()
    {
        TextView view = new TextView(this);
        view.setGravity(4);
        final SpannableString s = new SpannableString(terms_msg);
        // Linkify marks the web address in the message as a link span; LinkMovementMethod below
        // makes tapping it work.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        view.setText(s);
        view.setMovementMethod( LinkMovementMethod.getInstance());

        AlertDialog.Builder terms_dlog = new AlertDialog.Builder(this);
        terms_dlog.setTitle(terms_dlog_titl);
        terms_dlog.setView(view);
        // Back cannot dismiss the dialog, so the user has to choose one of the two buttons.
        terms_dlog.setCancelable(false);
        terms_dlog.setNegativeButton(terms_dlog_neg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Nothing is stored, so MainActivity sends the user here again on the next start.
                finish();
            }
        });

        terms_dlog.setPositiveButton(terms_dlog_pos, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                prcy_pref_edtr = prcy_pref.edit();

                // Written before MainActivity restarts, so MainActivity takes the
                // check_main_executed branch.
                prcy_pref_edtr.putBoolean(getResources().getString(R.string.privacy_accepted),true);
                prcy_pref_edtr.apply();
                prcy_pref_edtr.commit();

                //make dir's
                dir_checker(home_dir);
                // Without storage access these folders may not be created yet; MainActivity's
                // first-run setup creates them again.
                dir_checker(media_dir);
                dir_checker(extra_dir);

                // MainActivity re-reads the flag and continues from there.
                Intent go_back =new Intent(PrivacyActivity.this,MainActivity.class);
                startActivity(go_back);
                finish();
            }
        });

        AlertDialog dlg = terms_dlog.create();
        dlg.show();

        // Runs after show, so the permission prompt appears while the terms dialog is open;
        // neither waits for the other.
        requestForPermission();

    }

    //---------------------------------------------check dir's -----------------------------

    private void dir_checker (String req_dir)
    {
        requestForPermission();
        File req_dir_f = new File (req_dir);
        // Both tests are evaluated; the folder is made when the path is missing or is not a
        // directory, and a false from mkdirs is ignored.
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
