/*
 * Shows saved video files in a RecyclerView, one row per file, and shares a file when its row is
 * tapped. Each row shows a type read from the first three letters of the file name, the size and
 * the last-modified time. A row is a LOADING row only when it is the last one and the loading flag
 * is set; onCreateViewHolder and onBindViewHolder both branch on that view type.
 */
package com.dorvitra.root.supercut;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The list passed to the constructor is used as-is, so changes to it show after the adapter is
 * notified.
 */
public class hstry_adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM = 0;
    private static final int LOADING = 1;
    private List<File> flist;
    private Context context;
    private boolean isLoadingAdded = false;


    public hstry_adapter(Context context,List<File> fList) {
        this.context = context;
        flist =fList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(viewGroup, inflater);
                break;
            case LOADING:


                View v3 = inflater.inflate(R.layout.item_progress, viewGroup, false);
                viewHolder = new LoadingVH(v3);
                break;
            default:
                viewHolder = null;
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The File is read before the view type is checked, so even a loading row needs an entry
        // in the list.
        final File vid_file=flist.get(position);
        String dateString = new SimpleDateFormat("dd/MM/yy  hh:mm:ss a").format(new Date(vid_file.lastModified()));


        String fil_siz="";
        // Example: 2,621,440 bytes gives 2,560 KB, which is at least 1,024, so the row shows 2,560
        // / 1,024 = 2.5 truncated to 2MB; 500,000 bytes shows 488KB.
        double fl_siz = vid_file.length() / 1024.0;
        fil_siz=String.valueOf((int)fl_siz)+"KB";
        if(fl_siz>=1024){
            fil_siz=String.valueOf((int)(fl_siz/1024))+"MB";
        }
        String fil_typ="";
        // The name must have at least three characters; FWD matches the names forward_cut gives
        // its parts, and any other prefix shows NA.
        String fl_prefix=vid_file.getName().substring(0,3);
        switch (fl_prefix){
            case "FWD":
                fil_typ="FORWORD";
                break;
            case "STS":
                fil_typ="STATUS";
                break;
            default:
                fil_typ="NA";
                break;
        }

        switch (getItemViewType(position)) {
            case ITEM:
                final MovieVH movieVH = (MovieVH) holder;
                movieVH.txt_typ.setText(fil_typ);
                movieVH.txt_siz.setText(fil_siz);
                movieVH.txt_dat.setText(dateString);


                // Tapping a row shares only that one file, wrapped in a one-item list for
                // ACTION_SEND_MULTIPLE.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent share =new Intent();
                        ArrayList<Uri> video_url_list=new ArrayList<>();

                        share.setAction(Intent.ACTION_SEND_MULTIPLE);
                        share.setType("video/*");
                        // From API 24 on, a FileProvider URI with a read grant is used; older
                        // versions share a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            share.setFlags( Intent. FLAG_GRANT_READ_URI_PERMISSION);
                            video_url_list.add(FileProvider.getUriForFile(context, "com.dorvitra.root.supercut.fileProvider",vid_file) );

                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,video_url_list);
                        }
                        else {
                            video_url_list.add(Uri.fromFile(vid_file));
                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM,video_url_list);
                        }


                        context.startActivity(share);

                    }
                });
                break;
            case LOADING:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return flist == null ? 0 : flist.size();
    }


    /**
     * With the flag set, the last row becomes a progress row instead of a file row.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == flist.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }


    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        RecyclerView.ViewHolder viewHolder;
        View v1 = inflater.inflate(R.layout.sinle_fil_hstry, parent, false);
        viewHolder = new MovieVH(v1);
        return viewHolder;
    }


    /**
     * Holds the type, size and date text views of one row.
     */
    protected class MovieVH extends RecyclerView.ViewHolder {
        private TextView txt_typ;
        private TextView txt_siz;
        private TextView txt_dat;



        public MovieVH(View itemView) {
            super(itemView);

            txt_typ=itemView.findViewById(R.id.type_tv);
            txt_siz=itemView.findViewById(R.id.size_tv);
            txt_dat=itemView.findViewById(R.id.date_tv);

        }
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {
        public LoadingVH(View itemView) {
            super(itemView);

        }
    }

}
