package com.sellenor.afriquelive.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of Song objects in songs_card rows. Each holder sends taps to the play or option
 * listener given to the constructor, after tagging the tapped view with the Song at the holder's
 * current position. A duration of "9999999" makes a row show only the song name and no duration.
 * Poster names that are not URLs get a fixed image-host prefix, and https is rewritten to http.
 */
public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.SongsViewHolder> {
    private  List<Song> mSongsList = new ArrayList<>();
    /**
     * Static, so every SongsAdapter shares the context of the last one constructed.
     */
    private static FragmentActivity mContext;
    View.OnClickListener mOnPlayClickList;
    View.OnClickListener mOnOptionClickList;
    String mSongsLabel;

    public SongsAdapter(FragmentActivity ctxt, List<Song> songList,
                        View.OnClickListener onPlay, View.OnClickListener onOption) {
        mSongsList = songList;
        mContext = ctxt;
        mSongsLabel = mContext.getString(R.string.songs);
        mOnPlayClickList = onPlay;
        mOnOptionClickList = onOption;

    }


    @Override
    public int getItemCount() {
        return  mSongsList.size();
    }

    @Override
    public void onBindViewHolder(SongsViewHolder choiceViewHolder, int i) {
        Song song = mSongsList.get(i);
        // The "9999999" duration shows only the name; any other song shows, for example, "Artist -
        // Album - Title".
        if (song.duration != null && song.duration.equals("9999999")) {
            choiceViewHolder.vName.setText(song.name);
        } else {
            choiceViewHolder.vName.setText(song.artist + " - " + song.album + " - " + song.name);
        }

        String poster = song.albumPoster;
        if(poster != null && !poster.contains("http")) {
            poster = "http://media-host.example/img/radio_icon/" + poster;
        }
        if (poster != null) {
            poster = poster.replace("https:", "http:").replace("444", "10444");
        }

        // The rating bar is hidden first because holders are recycled; it is shown only when the
        // counter is positive, with the counter as the star rating.
        choiceViewHolder.rbRating.setVisibility(View.GONE);
        if (song.counter > 0) {
            choiceViewHolder.rbRating.setVisibility(View.VISIBLE);
            choiceViewHolder.rbRating.setRating(song.counter);
        }

        // With no poster, no load starts, so a recycled logo view keeps its previous image.
        if(poster != null) {
            ImageHandler.getSharedInstance(mContext).
                    load(poster).into(choiceViewHolder.vImageLogo);
        }

        // Cleared first for recycled rows; a duration that is not an integer makes
        // Integer.parseInt throw out of the bind.
        choiceViewHolder.vDuration.setText("");
        if (song.duration != null && !song.duration.equals("9999999"))
            choiceViewHolder.vDuration.setText(Utils.getTotalDuration(Integer.parseInt(song.duration)));
    }

    @Override
    public SongsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.songs_card, viewGroup, false);

        return new SongsViewHolder(itemView);
    }

    public class SongsViewHolder extends RecyclerView.ViewHolder {
        protected TextView vName;
        protected ImageView vImageLogo;
        protected View vImagePlay;
        protected RatingBar rbRating;
        protected TextView vDuration;
        protected ImageView vImageOption;

        private View.OnClickListener onPlayClickLister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes back while the row is removed or a layout is pending; the tap
                // is then dropped instead of indexing the list.
                int position = SongsViewHolder.this.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Song entry = mSongsList.get(position);
                // The listener gets the Song through v.getTag(), since only the view is passed to
                // it.
                v.setTag(entry);
                // notify the registered listener
                if (mOnPlayClickList != null) {
                    mOnPlayClickList.onClick(v);
                }
            }
        };
        private View.OnClickListener onOptionClickLister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = SongsViewHolder.this.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Song entry = mSongsList.get(position);
                v.setTag(entry);
                // notify the registered listener
                if (mOnOptionClickList != null) {
                    mOnOptionClickList.onClick(v);
                }
            }
        };

        /**
         * The play listener is attached to the play icon, the logo and the name, and the option
         * listener only to the option image.
         */
        public SongsViewHolder(View v) {
            super(v);
            vName =  (TextView) v.findViewById(R.id.tvSongName);
            vImageLogo =  (ImageView) v.findViewById(R.id.ivLogo);
            vImagePlay = v.findViewById(R.id.ivPlay);
            rbRating = (RatingBar) v.findViewById(R.id.rbRating);
            vImagePlay.setOnClickListener(onPlayClickLister);
            vImageLogo.setOnClickListener(onPlayClickLister);
            vName.setOnClickListener(onPlayClickLister);

            vDuration = (TextView) v.findViewById(R.id.tvSongDuration);
            vImageOption = (ImageView) v.findViewById(R.id.ivOption);
            vImageOption.setOnClickListener(onOptionClickLister);
        }

    }
}
