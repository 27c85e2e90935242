/*
 * Cuts a millisecond range of a local video into MP4 files on a background task, splitting ranges
 * longer than 30000 ms into consecutive parts. doInBackground reads the input path and start and
 * end times from its string arguments, checks storage permission, and for each part calls
 * mux_vid_cut, which copies compressed samples from MediaExtractor to MediaMuxer without
 * re-encoding. Each finished file gets a shareable Uri, collected in cut_vid_arr, and is passed to
 * the media scanner, while the percent done is shown in the wait dialog. onPostExecute closes that
 * dialog and either shows a failure toast or a dialog offering to share every collected part. The
 * context must be an AppCompatActivity for the permission request and a ProcessActivity for the
 * share dialog's finish calls.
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

public class status_cut extends AsyncTask<String,Integer,Void> {
    /**
     * min_val and max_val are the start and end of the cut in milliseconds, parsed from the second
     * and third task arguments.
     */
    private String out_fil,dest_path,vid_inp_path;
    private long max_val,min_val;
    private Long max_vid_tim,max_vid_siz;
    private Integer max_iterations,prog_stat;
    private TextView tv_per;
    private Button cncl_btn;
    private Dialog wait_per;
    private double flot_prog_stat;
    private Context context;
    private String home_dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/SuperCut/";
    private String media_dir = home_dir + "SuperCutMedia/";
    /**
     * Length of one part in milliseconds; also the threshold above which the range is split.
     */
    private Integer fram_inter = 30000;
    /**
     * Set on the UI thread by the cancel button and read by the background loop only after a part
     * is complete.
     */
    private Boolean is_cancelled = false;
    private Boolean is_failed = false;
    /**
     * Uris of finished parts in cut order; the share intent sends this whole list.
     */
    private ArrayList<Uri> cut_vid_arr = new ArrayList<>() ;
    private static final String shr_dlog_titl = "Complete !";
    private static final String shr_dlog_pos = "share";
    private static final String shr_dlog_neg = "cancel";
    // permission request codes need to be < 256
    public final String[] EXTERNAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public final int EXTERNAL_REQUEST = 138;


    /**
     * The dialog must already contain the tv_wait text view and the cncl_btn button, since both
     * are looked up here and used later.
     */
    public status_cut(Context context,Dialog wait_per) {
        this.wait_per = wait_per;
        this.tv_per = this.wait_per.findViewById(R.id.tv_wait);
        this.cncl_btn = this.wait_per.findViewById(R.id.cncl_btn);
        this.context = context;

        this.cncl_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only raises the flag: the part being cut still finishes, and the parts already
                // written stay on disk and are still offered for sharing.
                is_cancelled = true ;
            }
        });

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        flot_prog_stat = 0;
        prog_stat = (int) flot_prog_stat;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        tv_per.setText(values[0]+"%");
    }

    @Override
    protected Void doInBackground(String... strings) {

        // Without write access the run stops at once; is_failed makes onPostExecute show the
        // failure toast.
        if (!requestForPermission()) {
            is_failed = true; // asked for; the user cuts again once it is granted
            return null;
        }
        vid_inp_path = strings[0];
        // Long.valueOf throws NumberFormatException if the argument is not a whole number.
        min_val = Long.valueOf(strings[1]);
        max_val = Long.valueOf(strings[2]);

        // One epoch-millisecond timestamp is the shared stem for every part of this run.
        out_fil = get_filname();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_inp_path);
        // extractMetadata returns null when the duration is unknown, and parseLong then throws
        // NumberFormatException.
        max_vid_tim = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29


        // Ranges longer than 30 s are split into 30 s parts
        if (max_val - min_val > fram_inter) {

            // Parts are rounded up: for min 5000 and max 72000 the span is 67000, giving 2 full
            // parts plus a remainder of 7000, so 3 parts: 5000–35000, 35000–65000 and 65000–72000.
            max_iterations = (int) ((max_val - min_val) / fram_inter);
            if ((max_val - min_val) % fram_inter != 0) {
                max_iterations = max_iterations + 1;
            }
            String out_path;
            long start_val,end_val;
            for (Integer i = 0; i < max_iterations; i++) {

                // The three-digit index keeps the parts in order when sorted by name; a single
                // part is named with "_0" instead.
                out_path = "STS" + out_fil + "_" + String.format("%03d", i) + ".mp4";
                start_val = min_val + ((long) fram_inter * i);
                end_val = (min_val + ((long) i * fram_inter)) + fram_inter;
                if (end_val > max_val) {
                    end_val = max_val;
                }
                // Computed before the cut but published after it; with 3 parts the int values
                // shown are 33, 66 and 100.
                flot_prog_stat = (i + 1.0) / max_iterations * 100;
                dest_path = media_dir + out_path;
                try {
                    // Times are narrowed to int milliseconds for the muxing call.
                    mux_vid_cut(vid_inp_path,dest_path,(int)start_val,(int)end_val,true,true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed part ends the run; earlier parts remain on disk, but the toast is
                    // shown instead of the share dialog.
                    is_failed = true;
                    return null;
                }
                prog_stat = (int) flot_prog_stat;
                this.publishProgress(prog_stat);
                Uri vid_source ;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                     vid_source =   FileProvider.getUriForFile(context,"com.dorvitra.root.supercut.fileProvider",new File(dest_path));
                }
                else {
                    vid_source = Uri.fromFile(new File(dest_path));
                }

                cut_vid_arr.add(vid_source);
                // Makes the new file visible to gallery apps; no completion callback is needed.
                MediaScannerConnection.scanFile(context,new String[]{dest_path},new String[] { "video/mp4" },null);
                if(is_cancelled){
                    return null ;
                }

            }
        } else {
            // A range of exactly 30000 ms or less becomes one file.
            String out_path = "STS" + out_fil + "_0.mp4";
            dest_path = media_dir + out_path;
            try {
                mux_vid_cut(vid_inp_path,dest_path,(int)min_val,(int)max_val,true,true);
            } catch (IOException e) {
                e.printStackTrace();
                is_failed = true;
                return null;
            }
            Uri vid_source ;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                vid_source =   FileProvider.getUriForFile(context,"com.dorvitra.root.supercut.fileProvider",new File(dest_path));
            }
            else {
                vid_source = Uri.fromFile(new File(dest_path));
            }
            cut_vid_arr.add(vid_source);
            MediaScannerConnection.scanFile(context,new String[]{dest_path},new String[] { "video/mp4" },null);
        }


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The wait dialog closes before either outcome is shown.
        wait_per.dismiss();
        if (is_failed) {
            Toast.makeText(context, context.getResources().getString(R.string.something_wnt_wrng), Toast.LENGTH_SHORT).show();
            return;
        }
        // Also reached after a cancel, with only the parts finished before it.
        shr_dilog();
    }

    private void shr_dilog(){
        AlertDialog.Builder shr_dlog = new AlertDialog.Builder(context);
        shr_dlog.setTitle(shr_dlog_titl);
        // The dialog can only be left through one of its two buttons.
        shr_dlog.setCancelable(false);
        shr_dlog.setNegativeButton(shr_dlog_neg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons open HomeActivity and then finish the calling ProcessActivity.
                Intent intent = new Intent(context,HomeActivity.class);
                context.startActivity(intent);
               ((ProcessActivity)context).finish();
            }
        });
        shr_dlog.setPositiveButton(shr_dlog_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context,HomeActivity.class);
                context.startActivity(intent);
                Intent shr_intent= new Intent();
                // The read grant lets the receiving app open the content Uris from the
                // FileProvider.
                shr_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shr_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shr_intent.setType("video/*");
                shr_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,cut_vid_arr);
                context.startActivity(shr_intent);
                ((ProcessActivity)context).finish();
            }
        });
        shr_dlog.create().show();
    }

    private String get_filname() {


        Date date = new Date();
        String unique_time = String.valueOf(date.getTime());

        return unique_time;
    }

    public boolean requestForPermission() {
        boolean result = true;
        // Below API 23, storage permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canAccessExternalSd()) {
                result = false;

                ((AppCompatActivity)context).requestPermissions(EXTERNAL_PERMS, EXTERNAL_REQUEST);

                return result ;
            }
        }

        return result;
    }
    public boolean canAccessExternalSd() {
        // Only write access is checked, although both permissions are requested.
        return (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
    private boolean hasPermission(String perm) {
        return (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Copies the selected audio and video samples between startMs and endMs into a new MP4 file.
     * Because it seeks to a sync frame, the part can begin a little before or after startMs. Muxer
     * state errors are rethrown as IOException, and both the muxer and the extractor are released
     * once copying has begun.
     */
    private static void mux_vid_cut(String inputFile, final String outputFile, int startMs, int endMs, boolean withAudio, boolean withVideo)
            throws IOException {
        // Set up MediaExtractor to read from the source.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inputFile);
        int trackCount = extractor.getTrackCount();
        // Set up MediaMuxer for the destination.
        MediaMuxer muxer;
        muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Set up the tracks and find the largest input size among them.
        HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>(trackCount);
        // Set to the largest KEY_MAX_INPUT_SIZE among the selected tracks, with a fallback of 40
        // KiB when none gives one.
        int bufferSize = -1;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            boolean selectCurrentTrack = false;
            if (mime.startsWith("audio/") && withAudio) {
                selectCurrentTrack = true;
            } else if (mime.startsWith("video/") && withVideo) {
                selectCurrentTrack = true;
            }
            if (selectCurrentTrack) {
                extractor.selectTrack(i);
                // indexMap maps the extractor's track index to the muxer's track index; only
                // selected tracks get an entry, and the extractor only returns samples from those
                // tracks.
                int dstIndex = muxer.addTrack(format);
                indexMap.put(i, dstIndex);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int trackInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    if (trackInputSize > bufferSize) {
                        bufferSize = trackInputSize;
                    }
                }

            }

        }
        if (bufferSize < 0) {
            bufferSize = 40 * 1024;
        }
        // Keep the source rotation.
        MediaMetadataRetriever rotationRetriever = new MediaMetadataRetriever();
        rotationRetriever.setDataSource(inputFile);
        String rotation = rotationRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try { rotationRetriever.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29
        if (rotation != null) {
            // The orientation hint must be set before muxer.start(), which is why it is done here.
            int rotationDegrees = Integer.parseInt(rotation);
            if (rotationDegrees >= 0) {
                muxer.setOrientationHint(rotationDegrees);
            }
        }
        if (startMs > 0) {

            // seekTo takes microseconds; when startMs is 0, reading starts from the beginning of
            // the file.
            extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
        // Copy the samples from MediaExtractor to MediaMuxer. We will loop
        // for copying each sample and stop when we get to the end of the source
        // file or exceed the end time of the trimming.
        int offset = 0;
        // offset stays 0, so each sample overwrites the previous one in this buffer after it has
        // been written.
        ByteBuffer dstBuf = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            muxer.start();
            int tim_step = 1024 ;
            // A sample earlier than the last one in its track is moved 1024 µs past it: after
            // 1010000, a sample at 1000000 becomes 1011024.
            long[] prev_fram = new long[trackCount]; // per track: tracks interleave
            while (true) {

                bufferInfo.offset = offset;
                bufferInfo.size = extractor.readSampleData(dstBuf, offset);
                // A negative size means the end of the stream.
                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    break;
                }


                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                // An endMs of 0 means no end limit; the copy stops at the first sample of any
                // track past the end time.
                if (endMs > 0 && bufferInfo.presentationTimeUs > (endMs * 1000L)) {


                    break;
                } else {
                    int trackIndex = extractor.getSampleTrackIndex();
                    // Keep timestamps increasing
                    if(bufferInfo.presentationTimeUs < prev_fram[trackIndex] && bufferInfo.size != 0){
                        bufferInfo.presentationTimeUs = prev_fram[trackIndex] + tim_step;
                    }


                    bufferInfo.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(indexMap.get(trackIndex), dstBuf, bufferInfo);
                    prev_fram[trackIndex] = bufferInfo.presentationTimeUs ;
                    extractor.advance();
                }

            }
            // stop() writes the final MP4 structure; an IllegalStateException from it is converted
            // to an IOException too.
            muxer.stop();

        } catch (IllegalStateException e) {
            // The muxer could not start or write: the part is broken.
            throw new IOException(e);
        } finally {
            // Runs on success and on failure, so neither native object is left open after copying
            // starts.
            muxer.release();
            extractor.release();
        }
    }

}
