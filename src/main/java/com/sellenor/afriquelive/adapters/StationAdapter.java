/*
 * Shows a list of Station objects; the last position uses the station_footer layout and every
 * other position uses station. Each holder shows the station name, a chat icon when Settings
 * reports messages in the room with that name, the logo through Picasso, and the stream title
 * FeedManager holds for the station URL. A tap goes to the OnStationClickListener if one was
 * given; otherwise playRadio hands the station's logo to a running PlaybackService and starts
 * PlayerActivity with the station map.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnStationClickListener;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.camnews.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {
    private  List<Station> mStationList = new ArrayList<>();
    /**
     * Static, so every StationAdapter shares the context of the last one constructed.
     */
    private static FragmentActivity mContext;
    Picasso mPicasso;
    OnStationClickListener mlistener;
    FeedManager mFeedManager;
    private Settings mSettings;

    public StationAdapter(FragmentActivity ctxt, List<Station> artistList, OnStationClickListener listener) {
        mStationList = artistList;
        mContext = ctxt;
        mPicasso = ImageHandler.getSharedInstance(ctxt);
        mSettings = Settings.getInstance(ctxt);
        mlistener = listener;
        mFeedManager = new FeedManager(mContext);
    }

    /**
     * Replaces the list reference only when the new list has entries; a null or empty list keeps
     * the old one.
     */
    public void updateList(List<Station> list) {
        if(list != null && !list.isEmpty()) {
            mStationList = list;
        }

    }

    private boolean isPositionFooter(int position) {
        // With 10 stations, position 9 is the footer; that row still binds the station at index 9.
        return position == mStationList.size()-1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks the footer row and type 1 a normal row; onCreateViewHolder picks the layout
        // from these values.
        return isPositionFooter(position) ? 2 : 1;
    }
    @Override
    public int getItemCount() {
        return  mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder artistViewHolder, int i) {
        Station station = mStationList.get(i);
        artistViewHolder.setName(station.getName());
        artistViewHolder.setLogo(station.getImage());
        artistViewHolder.setStreamTitle(station.getUrl());
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;

        if(viewType == 2) { // footer
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.station_footer, viewGroup, false);
        } else {
            itemView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.station, viewGroup, false);
        }

        return new StationViewHolder(itemView);
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vName;
        protected ImageView vImage;
        protected TextView vStreamTitle;
        protected TextView vStreamTitleIcon;
        protected TextView vChatMessageIcon;
        protected View vMetaContainer;
        protected View radioView;

        /**
         * Both layouts must contain every id looked up here, because each view found is given a
         * click listener.
         */
        public StationViewHolder(View v) {
            super(v);
            vName =  (TextView) v.findViewById(R.id.media_title);
            vImage =  (ImageView) v.findViewById(R.id.radio_icon);
            vStreamTitle =  (TextView) v.findViewById(R.id.media_stream_title);
            vStreamTitleIcon =  (TextView) v.findViewById(R.id.media_stream_title_icon);
            vChatMessageIcon =  (TextView) v.findViewById(R.id.chatMsgIcon);
            vMetaContainer =  v.findViewById(R.id.meta_container);
            radioView = v.findViewById(R.id.radioView);

            vName.setOnClickListener(this);
            vImage.setOnClickListener(this);
            vStreamTitle.setOnClickListener(this);
            vStreamTitleIcon.setOnClickListener(this);
            vMetaContainer.setOnClickListener(this);
            radioView.setOnClickListener(this);
        }

        public void setStreamTitle(String url) {
            // When FeedManager has no title for the URL, both texts are cleared so a recycled row
            // does not show the previous station's title.
            String title = mFeedManager.getMetaStreamTitle(url);
            if(title != null) {
                vStreamTitle.setText(title);
                vStreamTitleIcon.setText(Html.fromHtml("&#xf39e;"));
            } else {
                vStreamTitle.setText("");
                vStreamTitleIcon.setText("");
            }
        }

        public void setName(String name) {
            if(name != null) {
                vName.setText(name);
            }

            // The name is checked even when it is null; the icon text is set or cleared on every
            // bind because holders are recycled.
            boolean count = mSettings.inRoomWithMessage(name);
            if(count) {
                vChatMessageIcon.setText(Html.fromHtml("&#xf266;"));
            } else {
                vChatMessageIcon.setText(Html.fromHtml(""));
            }
        }
        public void setLogo(String url) {
            // A null or empty URL leaves the recycled image as it was; names without "http" get
            // the image-host prefix, and https is loaded as http.
            if(url != null && !url.equals("")) {
                if(!url.contains("http"))
                    url = "http://media-host.example/img/radio_icon/" + url;

                mPicasso.load(url.replace("https:", "http:")).into(vImage);
            }
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is removed or a layout is pending, so the tap is ignored.
            int position = this.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Station entry = mStationList.get(position);

            if(mlistener != null) {
                mlistener.onClick(entry);
            } else {
                playRadio(entry);
            }
        }
    }

    private void playRadio(Station aRadio) {
        if(aRadio != null) {
            HashMap<String, String> aStation = aRadio.toMap();
            String logo = aRadio.getImage();
            if (logo != null && !(logo.contains("http://") || logo.contains("https://")))
                logo = "http://media-host.example/img/radio_icon/" + logo;
            String logo_url = logo;

            // The logo reaches the service only when it is already running; the activity is
            // started either way, with the station map as the "media" extra.
            if (PlaybackService.getInstance() != null)
                PlaybackService.getInstance().setCurrentStationLogo(logo_url);
            Intent intent = new Intent(mContext, PlayerActivity.class);
            intent.putExtra("media", aStation);
            mContext.startActivity(intent);
        }
    }

}
