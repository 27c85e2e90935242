/*
 * Plays the locally copied video named by the intent's vid_inp_path in an ExoPlayer, lets the user
 * choose a start and end time on a slider, and hands the path and both times to one of two
 * background cut tasks. The fields min_val and max_val are shared by the slider listener, the
 * player position listener and the two button handlers. The slider sets them, the position
 * listener loops playback back to min_val once it passes max_val, and the buttons pass them on as
 * strings. An AdColony interstitial is requested when the screen opens. If no ad fills the
 * request, the listener starts an AppTracker session and caches a module, which is loaded once
 * caching finishes.
 */
package com.dorvitra.root.supercut;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;

public class ProcessActivity extends AppCompatActivity {

    private Context context;
    private String sel_vid_uri,vid_inp_path;
    private Button fowd_cut,stat_cut;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private myslider frm_sldr;
    private Dialog wait_per;

    /**
     * Built from the external storage root when the activity object is constructed, so it always
     * points at the SuperCut folder there.
     */
    private String home_dir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/SuperCut";
    private String wtr_mrk=home_dir+"/extras/unnihc.png";

    private AppModuleListener ldblt_lsnr;
    private AdColonyInterstitialListener adcolony_lsnr;


    /**
     * Cut bounds in player position units, which are milliseconds since they go straight to
     * seekTo. min_val starts at 0, so the cut begins at the video's start until the slider moves.
     */
    private long max_val=0,min_val=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        sel_vid_uri=getIntent().getStringExtra("sel_vid_uri");
        vid_inp_path=getIntent().getStringExtra("vid_inp_path");
        context=this;
        AdColony.configure(ProcessActivity.this,getString(R.string.adcolony_appid),getString(R.string.adcolony_zonid));

        frm_sldr=findViewById(R.id.frm_sldr);
        playerView=findViewById(R.id.vid_vw);

        // Seeded from the slider before any slide event, so pressing a cut button without touching
        // the slider still sends an end bound.
        max_val=frm_sldr.disp_val;

        // Must run after playerView and frm_sldr are found and vid_inp_path is read, because the
        // player setup and its position listener use all three.
        initializePlayer();

        stat_cut=findViewById(R.id.btn_4status);
        fowd_cut=findViewById(R.id.btn_4regular);


        wait_per = new Dialog(context);
        wait_per.setCancelable(false);
        // requestFeature has to come before setContentView on the dialog; Android throws if
        // content was already added.
        wait_per.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        wait_per.setContentView(getLayoutInflater().inflate(R.layout.wait_per,null));

        ldblt_lsnr=new AppModuleListener() {
            @Override
            public void onModuleLoaded(String s) {}
            @Override
            public void onModuleFailed(String s, String s1, boolean b) {}
            @Override
            public void onModuleCached(String s) {
                // Loading only after onModuleCached means the module is shown from cache instead
                // of being fetched on demand.
                AppTracker.loadModule(context, "inapp");
            }
            @Override
            public void onModuleClosed(String s, boolean b) {}
            @Override
            public void onModuleClicked(String s) {}
        };

        adcolony_lsnr=new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                // The ad is shown as soon as it fills, with no further check.
                adColonyInterstitial.show();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {

                // Fallback path: with no AdColony fill, the AppTracker session is started here,
                // and ldblt_lsnr takes over once caching finishes.
                super.onRequestNotFilled(zone);
                AppTracker.setModuleListener(ldblt_lsnr);
                AppTracker.startSession(context,getString(R.string.leadbolt_api_key),true);
                AppTracker.loadModuleToCache(context,"inapp");
            }
        };

        frm_sldr.setListener(new myslider.frame_sldr_lsnr()
        {
            @Override
            public void onslide(long[] sk_frm_val) {
                // Index 0 is the start bound and index 1 the end bound. Seeking only when the
                // start changed means dragging just the end thumb does not interrupt playback.
                if (sk_frm_val[0]!=min_val)
                {
                    min_val=sk_frm_val[0];
                    player.seekTo(min_val);
                }
                max_val=sk_frm_val[1];
            }
        });

        // Placed after adcolony_lsnr is assigned and after configure, so the callbacks have a
        // listener to reach.
        AdColony.requestInterstitial(getString(R.string.adcolony_zonid), adcolony_lsnr);

        fowd_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wait_per.show();
                // Bounds go as strings because the task takes String parameters. For example,
                // min_val 1500 becomes "1500".
                new forward_cut(context,wait_per).execute(vid_inp_path,String.valueOf(min_val),String.valueOf(max_val));
            }
        });

        stat_cut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wait_per.show();
                new status_cut(context,wait_per).execute(vid_inp_path,String.valueOf(min_val),String.valueOf(max_val));
            }
        });

    }

    /**
     * Builds a new player each time it is called, both from onCreate and from onPause after a
     * release. The player field therefore always points at a live instance, prepared paused at
     * position 0.
     */
    private void initializePlayer()
    {
        player = ExoPlayerFactory.newSimpleInstance(this,new DefaultTrackSelector());

        playerView.setPlayer(player);

        player.setPlayWhenReady(false);
        player.seekTo(0,0);
        MediaSource mediaSource = buildMediaSource(Uri.fromFile(new File(vid_inp_path)));
        // The second argument resets the position to the start, and the third keeps existing state
        // instead of resetting it.
        player.prepare(mediaSource, true, false);
        playerView.controller.set_thumcut_pos_lisnr(new PlayerControlView.thumbcut_pos_lisnr() {
            @Override
            public void on_thumbcut_pos_chnge(long[] play_pos) {
                // loop back to the cut start once playback passes the upper limit, otherwise follow it on the slider
                if (play_pos[1]>max_val)
                {
                    // For example, with min_val 2000 and max_val 5000, a position of 5100 seeks
                    // back to 2000, so only the chosen range plays, on repeat.
                    player.seekTo(min_val);
                }
                else
                {
                    frm_sldr.tim_to_xval(play_pos[1]);
                }
            }
        });
    }

    /**
     * Opens one FileDataSource up front, and the factory hands back that same instance on every
     * call. A failure to open is only printed, and the source is still returned.
     */
    private MediaSource buildMediaSource(Uri uri) {

        DataSpec dataSpec = new DataSpec(uri);
        final FileDataSource fileDataSource = new FileDataSource();
        try {
            fileDataSource.open(dataSpec);
        } catch (FileDataSource.FileDataSourceException e) {
            e.printStackTrace();
        }
        DataSource.Factory factory = new DataSource.Factory()
        {
            @Override
            public DataSource createDataSource() {
                return fileDataSource;
            }
        };
        // The extractor source detects the container format from the file's data.
        return new ExtractorMediaSource.Factory(factory).createMediaSource(uri);
    }

    @Override
    public void onBackPressed() {
        Intent home_inttn=new Intent(context,HomeActivity.class);
        // Released before leaving, then HomeActivity is started explicitly instead of relying on
        // the default back navigation.
        player.release();
        startActivity(home_inttn);
        finish();
    }

    @Override
    protected void onPause() {
        // stop(true) also resets the player before release, and a fresh player is built at once so
        // the view is not left without one when the screen returns.
        player.stop(true);
        player.release();
        initializePlayer();
        super.onPause();
    }
}
