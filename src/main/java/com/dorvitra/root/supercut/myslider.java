/*
 * Shows a video trimming strip: at construction it reads a video path from shared preferences,
 * grabs six frames with MediaMetadataRetriever and stitches them into one bitmap drawn between two
 * draggable circular handles. Touch events move the left and right handles within min_x and max_x.
 * After every touch event the handle positions are mapped linearly to times in milliseconds and
 * sent to the registered frame_sldr_lsnr. Callers can push a playback time through tim_to_xval,
 * which moves a vertical line across the strip. The inner handle and line classes read the outer
 * colors and x_thresh, so init must set these before creating them.
 */
package com.dorvitra.root.supercut;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;

//custom widget for slider

public class myslider extends View {

    private slider_lft_arr lft_arr_slider;
    private slider_rht_arr rht_arr_slider;
    private playback_line lin_playback;
    private Bitmap scld_bmp;
    /**
     * height starts at 15% of the screen height in init and is replaced by the slder_hit dimension
     * in onMeasure; the hit tests use whichever value is current.
     */
    private int lft_arw_clr, rht_arw_clr, ply_stk_clr, inside_arr_clr, scr_width, scr_height,height;
    /**
     * x_thresh is one fifth of the slder_hit dimension and serves as the strip's left margin, the
     * half-width of a handle's touch zone and the minimum handle gap; min_x and max_x bound the
     * handle positions and the time mapping.
     */
    private float pxl_wdth, pxl_hgt, x_thresh,lft_x, rht_x, dragOffsetRight,dragOffsetLeft,min_x,max_x;
    private Paint inside_arr;
    private boolean lftDragmode,rhtDragmode;
    private frame_sldr_lsnr slide_lsnr; private long max_vid_tm; private float max30=0;
    private Context sldr_context;private SharedPreferences.Editor pref_editor;private SharedPreferences shrd_prefs;
    /**
     * disp_val holds the time in milliseconds at the playback line, starting at the full duration
     * until tim_to_xval is called.
     */
    private MediaMetadataRetriever retriever;public long disp_val;
    private String vid_path;private Bitmap mybmp1,mybmp2,mybmp3,mybmp4,mybmp5,mybmp6;

    public myslider(Context context) {
        super(context);
        init(context,null,0);
    }

    public myslider(Context context, @Nullable AttributeSet attrs)  {
        super(context, attrs);
        init(context,attrs,0);
    }

    public myslider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs,defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        scr_width = getMeasuredWidth();
        // The view's height is fixed to the slder_hit dimension whatever the parent asks; the
        // width keeps the measured value.
        height = getResources().getDimensionPixelOffset(R.dimen.slder_hit);
        rht_arr_slider.setRheight(scr_height=height);lft_arr_slider.setLheight(height); //setting height of sliders
        // Handle widths are a sixth of the measured width, e.g. 180 px on a 1080 px view.
        rht_arr_slider.setRwidth(measuredWidth/6);lft_arr_slider.setLwidth(measuredWidth/6);
        //setting width of sliders
        setMeasuredDimension(getMeasuredWidth(),height);
    }

    @Override
    protected void onDraw(Canvas canvas) { //draws the frame strip, selection box, playback line and both sliders
        super.onDraw(canvas);
        // The strip is offset by x_thresh so it starts where min_x is.
        canvas.drawBitmap(scld_bmp,x_thresh,0,null);
        Path path = new Path();
        path.moveTo(lft_x, 0);
        path.lineTo(lft_x,scr_height);
        path.lineTo(rht_x,scr_height);
        path.lineTo(rht_x, 0);
        path.lineTo(lft_x, 0);
        path.close();
        // The playback line is painted before the rectangle and the handles, so those cover it
        // where they overlap.
        lin_playback.draw_playline(canvas);
        canvas.drawPath(path,inside_arr);
        lft_arr_slider.draw_lft_arr(canvas);
        rht_arr_slider.draw_rht_arr(canvas);
    }

    private void init(Context context, AttributeSet set, int defStyleAttr) {
        sldr_context = context;
        shrd_prefs = sldr_context.getSharedPreferences(sldr_context.getResources().getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
        pref_editor = shrd_prefs.edit();
        vid_path = vidpath_set();
        // Colors are read before the handle objects are built because their constructors copy
        // lft_arw_clr, rht_arw_clr and ply_stk_clr into their paints.
        TypedArray arr_clr = getContext().obtainStyledAttributes(set, R.styleable.myslider);
        try{
            //custom attribute retrieval for android views
            lft_arw_clr = arr_clr.getColor(R.styleable.myslider_lftwdth, getResources().getColor(R.color.lft_rht_arr));
            rht_arw_clr = arr_clr.getColor(R.styleable.myslider_rhtwdth, getResources().getColor(R.color.lft_rht_arr));
            ply_stk_clr = arr_clr.getColor(R.styleable.myslider_playstk, Color.GREEN);
            inside_arr_clr = arr_clr.getColor(R.styleable.myslider_inside_arr, Color.BLACK);
        }
        catch (Exception e){
        }
        finally{
            // recycle sits in finally so the TypedArray is returned even if a lookup throws.
            arr_clr.recycle();
        }
        inside_arr = new Paint(Paint.ANTI_ALIAS_FLAG);
        inside_arr.setStyle(Paint.Style.STROKE);
        inside_arr.setStrokeWidth(10);
        inside_arr.setColor(inside_arr_clr);
        //setting up paint for drawing
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The metrics above come from the window of the context cast to Activity, so the view must
        // be created with an Activity context.
        pxl_wdth = displayMetrics.widthPixels; //screen width
        pxl_hgt = displayMetrics.heightPixels; //screen height
        height = ((int)pxl_hgt)*15/100;
        x_thresh = getResources().getDimension(R.dimen.slder_hit)/5;
        lft_x = min_x = x_thresh; // limiting left drag to x_thresh
        // Example: with a 1080 px screen and x_thresh 30, min_x is 30 and max_x 1050, giving a
        // 1020 px range.
        rht_x = max_x = pxl_wdth-min_x; // limiting right drag to screen width - x_thresh
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_path);
        // The duration metadata is a string of milliseconds; all times this view produces use the
        // same unit.
        max_vid_tm = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        //extracting video duration
        mybmp1 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(0 ), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        // Frames are taken at 0, 20, 40, 60, 80 and 90 percent of the duration, each scaled to one
        // fifth of the strip width and the slder_hit height.
        mybmp2 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(2)), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        mybmp3 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(4)), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        mybmp4 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(6)), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        mybmp5 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(8)), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        mybmp6 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(9)), (int)(pxl_wdth-2*x_thresh)/5, (int) getResources().getDimension(R.dimen.slder_hit), false);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); } // throws IOException since API 29
        Bitmap[] mybmp = {mybmp1,mybmp2,mybmp3,mybmp4,mybmp5,mybmp6};
        //slect a frame which depends upon screen width and slider width and set its width as a frame width
        Bitmap mybmp_comb = comb_bitmap(mybmp);
        // scld_bmp is what onDraw paints at x_thresh.
        scld_bmp = Bitmap.createScaledBitmap(mybmp_comb,mybmp_comb.getWidth(), (int) getResources().getDimension(R.dimen.slder_hit), false);
        //scaled bitmap which is to be shown on slider with an appropriate size
        lft_arr_slider = new slider_lft_arr(min_x,0);
        rht_arr_slider = new slider_rht_arr(max_x,0);
        lin_playback = new playback_line(min_x);
        //setting up initial position of objects
        disp_val = max_vid_tm;
    }

    private String vidpath_set(){
        //getting video path from shared prefs
        String str=null;
        String sh_pref_vid = sldr_context.getResources().getString(R.string.prefs_vid_inp_path);
        // getString returns null when the key is missing.
        str = shrd_prefs.getString(sh_pref_vid,null);
        pref_editor.commit();
        return str;
    }

    /**
     * max_vid_tm is in milliseconds, so tenth*ms*100 gives microseconds at tenth/10 of the video;
     * e.g. 20000 ms and tenth 2 give 4,000,000 µs, i.e. 4 s.
     */
    private long to_micro(int tenth){  return tenth*max_vid_tm*100;  } //conversion tool to microsecs

    private Bitmap comb_bitmap(Bitmap[] bmp){//helper to combine bitmaps together in single bitmap and return it
        // The canvas is the strip width, the screen width minus both margins, and slder_hit high.
        Bitmap bitmap = Bitmap.createBitmap((int)(pxl_wdth-2*x_thresh), (int) getResources().getDimension(R.dimen.slder_hit), Bitmap.Config.ARGB_8888);
        //the frames are to be stitched together
        Canvas canvas = new Canvas(bitmap);
        float temp_wdth = (pxl_wdth-2*x_thresh)/5;
        // Frame i is drawn at i times a fifth of the strip width, so frames sit edge to edge from
        // x 0.
        for(int i=0;i<bmp.length;i++){canvas.drawBitmap(bmp[i],i*temp_wdth,0,null);} //running loop and drawing frames
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //overided touchevent which is supposed to detect touch on screen
        float x = event.getX();
        switch (event.getAction()){

            case MotionEvent.ACTION_DOWN: //inner class instance of sliders which have methods to detect specific touch on
            // points on screen and check weather a slider is being gripped
                if(lft_arr_slider.isleftgripped((int)x,(int)event.getY())){
                    setLftDragMode(true);
                    // The offset keeps the handle at the same distance from the finger while
                    // dragging, so it does not jump to the touch point.
                    dragOffsetLeft = x - lft_arr_slider.getx();
                }
                if(rht_arr_slider.isrightgripped((int)x,(int)event.getY())){
                 setRhtDragMode(true);
                    dragOffsetRight = x - rht_arr_slider.getx();
                }
                break;

            case MotionEvent.ACTION_UP:
                setLftDragMode(false);
                setRhtDragMode(false);
                break;

            case MotionEvent.ACTION_MOVE:
                // A move is applied only if the new handle x stays at or above min_x and the raw
                // finger x stays left of rht_x minus 2*x_thresh; otherwise the event is dropped
                // and the handle keeps its last position rather than being clamped.
                if(lftDragmode){if((event.getX()-dragOffsetLeft)>=min_x){if(event.getX()<(rht_x - 2*x_thresh)){
                    lft_x = event.getX() - dragOffsetLeft;
                    this.lft_arr_slider.setx(lft_x);}}}
                //keeping a gap of 2*x_thresh between the sliders
                if(rhtDragmode) { if((event.getX()-dragOffsetRight)<=max_x){if(event.getX()>(lft_x + 2*x_thresh)){
                    rht_x = event.getX() - dragOffsetRight ;
                    rht_arr_slider.setx(rht_x);}}}
                break;
        }
        // Runs for every event, including down and up, so the listener gets the current range even
        // when nothing moved.
        notifysliderupdate(); // notifying the listener of the selected durations
        return true;
    }

    private void setLftDragMode(boolean lftDragmode) { this.lftDragmode = lftDragmode;      }

    private void setRhtDragMode(boolean rhtDragmode) { this.rhtDragmode = rhtDragmode;     }

    /**
     * disp_val is recomputed from the integer x, so it reflects pixel rounding rather than the
     * exact time passed in.
     */
    private void update_playline(int x){
        lin_playback.setPlayback_x(x);
        disp_val = tim_getter(x);
    }

    public void setListener(frame_sldr_lsnr listener) { this.slide_lsnr = listener; }

    /**
     * Nothing is sent until setListener has been called.
     */
    private void notifysliderupdate(){
        if(slide_lsnr!=null)
            slide_lsnr.onslide(new long[]{tim_getter(lft_x), tim_getter(rht_x)});
    }

    /**
     * Linear map from x to milliseconds with truncating long division; e.g. min_x 30, max_x 1050,
     * duration 60000 and x 540 give 510*60000/1020 = 30000.
     */
    private long tim_getter(float ltrt_x){ return ((((long)ltrt_x-(long)min_x)*max_vid_tm)/(((long)max_x)-(long)min_x)); }
    //time value detection with respect to x value

    private float tim2xval(long time){
        //unused
        return ((long)max_x-(long)min_x)*time/max_vid_tm+(long)min_x;
    }

    /**
     * Inverse of tim_getter: with the numbers above, time 30000 gives 1020*30000/60000 + 30 = 540.
     * A zero duration makes the long division throw ArithmeticException.
     */
    public void tim_to_xval(long time){
        //converting time values to x_axis values so that playback line can be narrated
        long conv = ((long)max_x-(long)min_x)*time/max_vid_tm+(long)min_x;
        update_playline((int) conv);}

    /**
     * dur holds milliseconds: index 0 is the left handle time, index 1 the right.
     */
    public interface frame_sldr_lsnr{ void onslide(long[] dur); }
    //listener receiving the selected start and end times

    private class slider_lft_arr{
        private float lx,ly;private Paint lpaint; private int lwidth,lheight;
        //simple left point slider detector class
        public slider_lft_arr(float x, float y){
            lx = x; ly = y;
            lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lpaint.setStyle(Paint.Style.FILL);
            lpaint.setColor(lft_arw_clr);
        }

        public float getx() {
            return lx;
        }

        /**
         * Only stores the position and redraws; onTouchEvent does the range checks before calling
         * this.
         */
        public void setx(float x) {
            this.lx = x;
            invalidate();
        }

        public float gety() {
            return ly;
        }

        public void sety(float y) {
            this.ly = y;
            invalidate();
        }

        public void setLwidth(int lwidth) { this.lwidth = lwidth; }

        public void setLheight(int lheight) { this.lheight = lheight; }

        public boolean isleftgripped(int xvalue, int yvalue){
            //rectangle hit test..
            Rect rec_lt = new Rect((int) (lx-x_thresh),0,(int) (lx+x_thresh),height);
            // intersect is true when the touch zone x±x_thresh overlaps the handle zone
            // lx±x_thresh, i.e. the finger is strictly less than 2*x_thresh from the handle; with
            // x_thresh 30 a touch 59 px away grips and 60 px does not. y is not checked because
            // both rects span 0 to height.
            return (rec_lt.intersect((int)(xvalue-x_thresh),0,(int)(xvalue+x_thresh),height));
        }

        public void draw_lft_arr(Canvas canvas){
            // The circle radius is 9/16 of x_thresh, centered at half the height set in onMeasure.
            canvas.drawCircle(lx,lheight/2,9*x_thresh/16,lpaint);
        }
    }

    private class slider_rht_arr{
        private float rx,ry;private Paint rpaint; private int rwidth,rheight;
        //simple right point slider detector class
        public slider_rht_arr(float x, float y){
            rx = x; ry = y;
            rpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rpaint.setStyle(Paint.Style.FILL);
            rpaint.setColor(rht_arw_clr);
        }

        public float getx() { return rx;  }

        public void setx(float x) {
            this.rx = x;
            invalidate();
        }

        public float gety() { return ry;  }

        public void sety(float y) {
            this.ry = y;
            invalidate();
        }

        public void setRwidth(int rwidth) { this.rwidth = rwidth; }

        public void setRheight(int rheight) { this.rheight = rheight; }

        public boolean isrightgripped(int xvalue, int yvalue){
            //rectangle hit test
            Rect rec_rt = new Rect((int)(rx-x_thresh),0,(int)(rx+x_thresh),(height));
            // Same hit rule as the left handle, measured from rx.
            return rec_rt.intersect((int)(xvalue-x_thresh),0,(int)(xvalue+x_thresh),(height));
        }

        public void draw_rht_arr(Canvas canvas)
        {canvas.drawCircle(rx,rheight/2,9*x_thresh/16,rpaint); }
    }

    private class playback_line{
        private float playback_x; private Paint lin_paint;

        public playback_line(float playback_x) {
            this.playback_x = playback_x;
            lin_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lin_paint.setStyle(Paint.Style.STROKE);
            // Stroke width is a tenth of x_thresh, e.g. 3 px when x_thresh is 30.
            lin_paint.setStrokeWidth(x_thresh/10);
            lin_paint.setColor(ply_stk_clr);
            //set properties
        }

        public float getPlayback_x() {
            return playback_x;
        }

        public void setPlayback_x(float x) {
            this.playback_x = x;
            // invalidate on the outer view schedules onDraw, which paints the line at the new x.
            invalidate();
        }

        public void draw_playline(Canvas canvas){
            Path playpath = new Path();
            playpath.moveTo(playback_x,0);
            // The line spans the slder_hit dimension, the same height onMeasure gives the view.
            playpath.lineTo(playback_x,getResources().getDimension(R.dimen.slder_hit));
            playpath.close();
            canvas.drawPath(playpath,lin_paint);}
    }
}
