/*
 * Shows recently played radio stations as rows with a name and a Picasso-loaded icon. A tap copies
 * the station into a string map, passes its logo URL to a running PlaybackService and opens
 * PlayerActivity with that map. A long press records the row position and opens a context menu.
 * Its item removes that station from the recent-listening records through MyStationDao and posts
 * event 704 to FragmentsController.
 */
package com.sellenor.afriquelive.adapters;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.MyStationDao;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.models.Station;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.camnews.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LastStationAdapter extends RecyclerView.Adapter<LastStationAdapter.StationViewHolder> {

    private List<Station> mStationList = new ArrayList<>();
    /**
     * Static, so each new adapter replaces it and every instance uses the latest activity.
     */
    private static FragmentActivity mContext;
    Picasso mPicasso;

    public LastStationAdapter(FragmentActivity ctxt, List<Station> artistList) {
        this.mStationList = artistList;
        mContext = ctxt;
        mPicasso = ImageHandler.getSharedInstance(ctxt);
    }

    @Override
    public int getItemCount() {
        return mStationList.size();
    }

    @Override
    public void onBindViewHolder(StationViewHolder artistViewHolder, int i) {
        Station station = mStationList.get(i);
        artistViewHolder.vName.setText(station.getName());
        String poster = station.getImage();
        // Names without "http" get the icon base URL as a prefix, and any https is then downgraded
        // to http; a null poster is passed to Picasso as null.
        if (poster != null && !poster.contains("http"))
            poster = "http://media-host.example/img/radio_icon/" + poster;
        mPicasso.load(poster != null ? poster.replace("https:", "http:") : null).into(artistViewHolder.vImage);
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_radios, viewGroup, false);
        return new StationViewHolder(itemView);
    }

    /**
     * Copies the station's fields into a HashMap, which is Serializable, for the "media" intent
     * extra.
     */
    private void playRadio(Station aRadio) {

        if (aRadio != null) {
            HashMap<String, String> aStation = new HashMap<>();
            aStation.put("name", aRadio.getName());
            aStation.put("br", aRadio.getBr());
            aStation.put("image", aRadio.getImage());
            aStation.put("description", aRadio.getDescription());
            aStation.put("url", aRadio.getUrl());
            aStation.put("country", aRadio.getCountry());

            String logo = aRadio.getImage();
            // Unlike onBindViewHolder, this checks for a full scheme prefix and keeps the logo's
            // original scheme instead of downgrading it.
            if (logo != null && !logo.contains("http://") && !logo.contains("https://"))
                logo = "http://media-host.example/img/radio_icon/" + logo;

            String logo_url = logo;
            
            // The logo URL is handed over only when a PlaybackService instance exists.
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().setCurrentStationLogo(logo_url);
                if (PlaybackService.getInstance().isPlaying()) {
                    PlaybackService.getInstance().getPlayedUrl();
                }
            }

            Intent intent = new Intent(mContext, PlayerActivity.class);
            intent.putExtra("media", aStation);
            mContext.startActivity(intent);
        }
    }

    public class StationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected TextView vName;
        protected ImageView vImage;

        /**
         * Position captured on long press; it is -1 until then, and the menu callback does nothing
         * while it is -1.
         */
        int mLastSelected = -1;

        public StationViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            vName =  (TextView) v.findViewById(R.id.media_title);
            vImage = (ImageView) v.findViewById(R.id.radio_icon);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION occurs while the row is being removed or before a pending adapter change
            // is laid out, and the tap is then ignored.
            if (position == RecyclerView.NO_POSITION) return;
            Station entry = mStationList.get(position);
            playRadio(entry);
        }

        PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reads the position recorded at long press against the list as it is when the
                // menu item is clicked.
                if (mLastSelected != -1) {
                    Station entry = mStationList.get(mLastSelected);
                    if (entry != null) {
                        MyStationDao dao = new MyStationDao(mContext);
                        dao.unsetListenLast(entry.getName(), entry.getUrl());

                        if (FragmentsController.getInstance() != null) {
                            // The event is posted only if the controller exists; this adapter's
                            // own list is not changed here.
                            FragmentsController.getInstance().postEvent(704);
                        }
                    }
                }
                return true;
            }
        };

        @Override
        public boolean onLongClick(View v) {
            mLastSelected = getAdapterPosition();
            ViewUtilities.showSectionMenu(mContext, v, R.menu.last_radios_ctx_menu, optionsOnClickListener);
            // Consumed, so no click (which would play the station) follows the long press.
            return true;
        }
    }

}
