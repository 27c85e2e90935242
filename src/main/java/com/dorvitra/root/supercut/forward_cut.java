/*
 * Cuts a time range out of a video file into one or more MP4 parts and then offers to share them.
 * It does this without re-encoding, as a background task shown in a progress dialog.
 * doInBackground first checks storage permission and then works out the longest part duration from
 * the file's size and length. It calls mux_vid_cut once per part, and every call uses the same
 * MediaExtractor. Progress percentages go to the dialog's text view, and the cancel button stops
 * the loop after the current part is written. onPostExecute releases the extractor and then shows
 * either an error toast or the share dialog.
 */
package com.dorvitra.root.supercut;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class forward_cut extends AsyncTask<String, Integer, Void> {

    /**
     * Size budget for one part, in bytes: 2048 × 1024 × 7 = 14,680,064.
     */
    private static final long max_allow_siz=2048L*1024L*7L;
    /**
     * Percentage of parts done, kept as a double so that 1/3 gives 33.33 before it is truncated
     * into prog_stat.
     */
    private double flot_prog_stat;
    private Integer prog_stat;
    private Long max_vid_siz;
    private Long max_vid_tim;
    private Integer max_iterations;
    /**
     * Longest duration of one part in milliseconds, set by cut_planner before any cutting starts.
     */
    private long max_allow_cut_dur;
    private String vid_inp_path;
    private long min_val;
    private long max_val;
    private String out_fil;
    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SuperCut/";
    private String media_dir =home_dir+"SuperCutMedia/";
    /**
     * Length of each part in milliseconds; the multi-part loop overwrites it with
     * max_allow_cut_dur.
     */
    private long fram_inter = 30*1000L;
    private Dialog wait_per;
    /**
     * Set from the UI thread by the cancel button and read only between parts in the multi-part
     * loop.
     */
    private Boolean is_cancelled =false;
    private Boolean is_failed =false;
    private Button cncl_btn;
    /**
     * Holds one content or file URI per part written, in cut order; the share action sends them
     * all.
     */
    private ArrayList<Uri> cut_vid_arr=new ArrayList<>();
    private long fram_min=0;
    private long fram_max=0;
    /**
     * One extractor for the whole task: doInBackground sets its source, and each mux_vid_cut call
     * selects tracks on it and seeks it. onPostExecute releases it.
     */
    private MediaExtractor extractor=new MediaExtractor();
    private Handler handler = new Handler();
    private Context context;
    private static final String shr_dlog_titl="Complete !";
    private static final String shr_dlog_pos="share";
    private static final String shr_dlog_neg="cancel";
    private TextView tv_per;
    private String dest_path;
    /**
     * Number of tracks in the source, read once in doInBackground and used by mux_vid_cut to size
     * its track loop and per-track arrays.
     */
    private int trackCount;


    /**
     * The dialog must contain views with ids tv_wait and cncl_btn; the button only raises the
     * cancel flag.
     */
    public forward_cut(Context context, Dialog wait_per) {
        this.wait_per=wait_per;
        tv_per=this.wait_per.findViewById(R.id.tv_wait);
        cncl_btn=this.wait_per.findViewById(R.id.cncl_btn);
        this.context=context;

        cncl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                is_cancelled =true;
            }
        });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        flot_prog_stat =0;
        prog_stat= (int) flot_prog_stat;
    }


    /**
     * Scales the byte budget by the file's duration per byte to get the longest part duration in
     * milliseconds.
     */
    private long cut_planner(String file){

        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
        mmr.setDataSource(vid_inp_path);

        long duration=Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        try { mmr.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29
        // Example: a 60,000 ms video in a 58,720,256-byte file gives 14,680,064 × 60,000 /
        // 58,720,256 = 15,000 ms per part.
        return ((max_allow_siz*duration)/ (new File(vid_inp_path).length()));


    }


    /**
     * Current time in milliseconds, used as the shared base name so that all parts of one cut sort
     * together.
     */
    private String get_filname(){

        return  String.valueOf((new Date()).getTime());

    }

    /**
     * Arguments are the source path, the start in milliseconds and the end in milliseconds, all as
     * strings.
     */
    @Override
    protected Void doInBackground(String... strings) {
        // On API 23 and later without write permission, this starts the permission request and
        // fails this run, so nothing is cut.
        if(!requestForPermission()){
            is_failed=true; // asked for; the user cuts again once it is granted
            return null;
        }
        vid_inp_path=strings[0];
        min_val=Long.valueOf(strings[1]);
        max_val=Long.valueOf(strings[2]);
        out_fil=get_filname();
        max_vid_siz=(new File(vid_inp_path)).length();


        max_allow_cut_dur = cut_planner(vid_inp_path);

        try {

            // If the source cannot be opened, the task stops as failed before any output is
            // created.
            extractor.setDataSource(vid_inp_path);

            trackCount = extractor.getTrackCount();

        } catch (IOException e) {

            e.printStackTrace();
            is_failed = true;
            return null;

        }

        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
        mmr.setDataSource(vid_inp_path);

        max_vid_tim=Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        try { mmr.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29

        // Ranges longer than one part are split. Example: start 0, end 40,000 with parts of 15,000
        // gives 2 whole parts plus a remainder of 10,000, so 3 parts.
        if((max_val-min_val)>max_allow_cut_dur) {
            //int in to check to handel long value
            max_iterations=(int)((max_val-min_val)/max_allow_cut_dur);

            if((max_val-min_val)%max_allow_cut_dur!=0){

                max_iterations+=1;

            }
            fram_inter=max_allow_cut_dur;
            for (Integer i = 0; i < max_iterations; i++) {
                String out_fil_name = "FWD" + out_fil + "_" + String.format("%03d", i) + ".mp4";
                // Parts are consecutive windows from the start; the last one is clipped to the
                // end, so in the example it covers 30,000–40,000.
                fram_min = min_val + (fram_inter * i);
                fram_max = min_val + (fram_inter * i) + fram_inter;
                if (fram_max > max_val) {
                    fram_max = max_val;

                }
                // Example with 3 parts: progress goes 33.3, 66.7 and 100, shown as 33, 66 and 100
                // after the int cast.
                flot_prog_stat = i + 1.0;
                flot_prog_stat /= max_iterations;
                flot_prog_stat *= 100;

                dest_path = media_dir + out_fil_name;
                try {
                    mux_vid_cut(vid_inp_path, dest_path, (int) fram_min, (int) fram_max, true, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    is_failed = true;
                    return null;
                }
                prog_stat = (int) flot_prog_stat;
                publishProgress(prog_stat);


                Uri video_url;

                // From API 24 on, the file is exposed through the app's FileProvider authority,
                // because the share dialog hands these URIs to other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    video_url = FileProvider.getUriForFile(context, "com.dorvitra.root.supercut.fileProvider", new File(dest_path));
                else
                    video_url = Uri.fromFile(new File(dest_path));

                cut_vid_arr.add(video_url);

                MediaScannerConnection.scanFile(context, new String[]{dest_path}, new String[]{"video/mp4"}, null);

                // Checked only after a part is finished and recorded, so cancelling keeps every
                // part written so far and still leads to the share dialog.
                if (is_cancelled) {
                    break;
                }


                System.gc();

            }
        }else {
            // A range that fits the budget is written as a single part with no progress updates
            // and no cancel check.
            String out_fil_name = "FWD" + out_fil + "_0" + ".mp4";

            dest_path = media_dir + out_fil_name;
            try {
                mux_vid_cut(vid_inp_path, dest_path, (int)min_val, (int)max_val, true, true);
            } catch (IOException e) {
                e.printStackTrace();
                is_failed = true;
                return null;
            }
            Uri video_url;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                video_url = FileProvider.getUriForFile(context, "com.dorvitra.root.supercut.fileProvider", new File(dest_path));
            else
                video_url = Uri.fromFile(new File(dest_path));

            cut_vid_arr.add(video_url);

            MediaScannerConnection.scanFile(context, new String[]{dest_path}, new String[]{"video/mp4"}, null);


        }
        return null;
    }

    /**
     * Copies encoded samples from start to end (milliseconds, 0 meaning no bound) into a new MP4
     * at dstPath. It throws IOException when the muxer cannot be created, started or written.
     */
    private void mux_vid_cut(String srcPath,
                                String dstPath,
                                int start,
                                int end,
                                boolean useAudio,
                                boolean useVideo)
            throws IOException {


        // set up muxer
        MediaMuxer muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // set up the tracks
        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);

        int bufferSize = -1;

        // Maps each wanted source track to a muxer track; audio and video tracks are kept and any
        // other MIME type is skipped.
        for (int i = 0; i < trackCount; i++) {

            MediaFormat format = extractor.getTrackFormat(i);

            String mime = format.getString(MediaFormat.KEY_MIME);

            boolean selectCurrentTrack = false;
            if (mime.startsWith("audio/") && useAudio) {
                selectCurrentTrack = true;
            } else if (mime.startsWith("video/") && useVideo) {

                selectCurrentTrack = true;
            }

            if (selectCurrentTrack) {

                extractor.selectTrack(i);

                // indexMap turns the extractor's track index into the muxer's, because the two
                // numberings differ once tracks are skipped.
                int dstIndex = muxer.addTrack(format);


                indexMap.put(i, dstIndex);


                // The sample buffer must fit the largest declared input size among the selected
                // tracks.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {

                    int newSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);

                    bufferSize = newSize > bufferSize ? newSize : bufferSize;

                }

            }

        }

        if (bufferSize < 0) {

            // With no declared size on any selected track, 102,400 bytes are used.
            bufferSize = 100 * 1024;

        }

        // extract metadata
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(srcPath);
        String orient =
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29
        if (orient != null) {
            int orientation = Integer.parseInt(orient);
            if (orientation >= 0) {
                // The rotation is copied so that the output plays in the same orientation; the
                // muxer accepts it only before start.
                muxer.setOrientationHint(orientation);
            }
        }


        if (start > 0) {

            // Seeks to the nearest sync sample so that each part starts on a decodable frame. That
            // sample can lie slightly before start, so parts may overlap a little.
            extractor.seekTo(start * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        }

        ByteBuffer buf = ByteBuffer.allocate(bufferSize);

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Last timestamp written for each track, indexed by extractor track number and starting at
        // 0.
        long[] frameTime = new long[trackCount]; // per track: tracks interleave
        int sampleSize;

        try {
            muxer.start();

            while (true) {

                bufferInfo.offset = 0;

                // A negative size means the end of the stream, which ends the part.
                sampleSize = extractor.readSampleData(buf, bufferInfo.offset);

                if (sampleSize < 0) {

                    bufferInfo.size = 0;
                    break;

                } else {

                    bufferInfo.size = sampleSize;

                }


                bufferInfo.presentationTimeUs = extractor.getSampleTime();

                // Milliseconds are turned into microseconds to compare with sample times; the
                // first sample past end is not written.
                if (end > 0 && bufferInfo.presentationTimeUs > (end * 1000L)) {

                    break;

                }

                int trackIndex = extractor.getSampleTrackIndex();

                // keep timestamps increasing for non-empty samples
                if (bufferInfo.presentationTimeUs < frameTime[trackIndex]) {

                    // A non-empty sample earlier than the last one on its track is moved to 1,024
                    // µs after it, so the muxer sees rising times per track.
                    if (bufferInfo.size != 0) {

                        bufferInfo.presentationTimeUs = frameTime[trackIndex] + 1024;

                    }

                }

                bufferInfo.flags = extractor.getSampleFlags();

                // Samples are written in the extractor's interleaved order, each to its mapped
                // muxer track.
                muxer.writeSampleData(indexMap.get(trackIndex), buf, bufferInfo);

                frameTime[trackIndex] = bufferInfo.presentationTimeUs;

                extractor.advance();

                System.gc();


            }

            // stop finalizes the MP4 so the file is playable; it runs only when the loop ends
            // normally.
            muxer.stop();

        }catch (IllegalStateException e) {

            // Wrapping as IOException lets doInBackground treat any muxer failure like an I/O
            // failure and mark the task failed.
            throw new IOException(e); // the muxer could not start or write: the part is broken

        } finally {

            // Releases the muxer on every path, including failure, so the output file is closed.
            muxer.release();

            indexMap.clear();

            System.gc();

        }

    }

    /**
     * Needs context to be a ProcessActivity, because both buttons finish it after opening the home
     * screen.
     */
    private void shr_dilog(){

        AlertDialog.Builder dilog=new AlertDialog.Builder(context);
        dilog.setTitle(shr_dlog_titl);
        dilog.setCancelable(false);
        // The cancel button only returns to the home screen; the parts stay in the media folder.
        dilog.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent hstry_intent=new Intent(context,HomeActivity.class);
                context.startActivity(hstry_intent);

                ((ProcessActivity)context).finish();

            }
        });
        // The share button opens the home screen first and then a chooser for every part in
        // cut_vid_arr.
        dilog.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent hstry_intent=new Intent(context,HomeActivity.class);
                context.startActivity(hstry_intent);
                Intent share = new Intent();
                // Grants read access to the FileProvider URIs for the app that receives the share.
                share.setFlags( Intent. FLAG_GRANT_READ_URI_PERMISSION);
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.setType("video/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, cut_vid_arr);

                context.startActivity(share);

                ((ProcessActivity)context).finish();

            }
        });

        dilog.create().show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread with the percentage from publishProgress.
        tv_per.setText(values[0]+"%");

    }
    /**
     * Permissions requested together; the check in canAccessExternalSd looks only at the first
     * one.
     */
    public final String[] EXTERNAL_PERMS={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code passed to requestPermissions with EXTERNAL_PERMS.
     */
    public final int EXTERNAL_REQUEST=138;

    /**
     * Returns true only when permission is already held or the API is below 23; otherwise it
     * requests permission and returns false at once without waiting for the answer.
     */
    public boolean requestForPermission(){

        boolean isOK=false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&!canAccessExternalSd()){

            ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS,EXTERNAL_REQUEST);

        }else {

            isOK=true;

        }

        return isOK;

    }

    /**
     * Write permission alone decides access.
     */
    public boolean canAccessExternalSd(){

        return (hasPermission(EXTERNAL_PERMS[0]));

    }

    private boolean hasPermission(String perm){

        int res = ContextCompat.checkSelfPermission(context, perm);
        return(res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs on the UI thread after cutting ends, whether it succeeded, failed or was cancelled.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        wait_per.dismiss();
        // The extractor is released here and not in mux_vid_cut, because every part reuses it.
        extractor.release();
        extractor = null;
        if (is_failed) {
            Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
            return;
        }
        shr_dilog();
    }
}
