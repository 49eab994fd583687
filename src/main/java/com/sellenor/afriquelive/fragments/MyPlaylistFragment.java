/*
 * Shows the stations listed under a profile's "PLAYLIST" entry and plays one when its row is
 * tapped. loadFragment reads the code and UserComment from its bundle. It then asks the feed
 * manager for the signed-in user's profile or for a public one, depending on whether the host
 * ProfileActivity reports its own profile. Both listener callbacks hide the loading box and pass
 * the playlist to loadList. loadList turns each entry that has a "Globalmedia" map into a Song
 * marked as radio, scales its play count against the total and binds the songs to the
 * RecyclerView. A tap on a radio row opens PlayerActivity; any other song starts in the shared
 * player.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.SongsAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.Song;
import com.sellenor.afriquelive.models.SongList;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyPlaylistFragment extends BaseFragment {

    /**
     * Holds the songs from the latest non-empty playlist; each such load replaces it with a new
     * list.
     */
    SongList mList;
    Song mMenuClickSong;

    public MyPlaylistFragment() {
    }

    /**
     * The title and icon are set on the fragment and also stored in its arguments under
     * "param1_int" and "param2_int", with the caller's extras nested under "param2".
     */
    public static BaseFragment newInstance(int title, int res, Bundle extras) {
        MyPlaylistFragment fragment = new MyPlaylistFragment();
        Bundle args = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(res);
        args.putInt("param1_int", title);
        args.putInt("param2_int", res);
        args.putBundle("param2", extras);
        fragment.setArguments(args);
        return fragment;
    }

    public int getTitle() {
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_my_playlist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Relies on mainView holding the fragment_my_playlist layout, which must contain a
     * RecyclerView with the id android.R.id.list.
     */
    protected void initViews() {
        super.initViews();
        mListLayout = (RecyclerView) mainView.findViewById(android.R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mActivity));
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
        // full re-layout when items change.
        mListLayout.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListLayout.setLayoutManager(layoutManager);
    }

    @Override
    protected void loadFragment(Bundle b) {
        // The bundle must carry a "code" string and a serialized UserComment; without the comment,
        // only a failure message is shown and nothing is fetched.
        mCode = b.getString("code");
        mUComment = (UserComment) b.getSerializable("UserComment");
        if (mUComment == null) {
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
        } else {
            // The cast requires the host activity to be a ProfileActivity. The user's own playlist
            // is fetched by the signed-in email, and another user's by the comment's feed user and
            // name.
            if (((ProfileActivity) getActivity()).isMyProfile()) {
                loadPlaylist(mSettings.getUserEmail(), mCode);
            } else {
                loadPublicPlaylist(mUComment.getFeeduser(), mUComment.getName(), mCode);
            }
        }
    }

    /**
     * One listener serves both fetch paths, because each ends by handing the "PLAYLIST" value to
     * loadList; a null or empty reply, or one without that key, only hides the loading box.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onGetPublicProfile(Map<?, ?> data) {
            hideLoadingBox();
            if (data != null && !data.isEmpty()) {
                if (data == null || data.containsKey("PLAYLIST")) {
                    List<Map<String, String>> list = (List<Map<String, String>>) data.get("PLAYLIST");
                    loadList(list);
                }
            }
        }

        @Override
        public void onGetProfile(Map<?, ?> data) {
            hideLoadingBox();
            if (data != null && !data.isEmpty()) {
                if (data == null || data.containsKey("PLAYLIST")) {
                    List<Map<String, String>> list = (List<Map<String, String>>) data.get("PLAYLIST");
                    loadList(list);
                }
            }
        }
    };

    private void loadPlaylist(String email, String code) {
        showLoadingBox();
        getRoomKey(email);
        // The reply arrives in onGetProfile of mRemoteOperationListener.
        mFeedMan.get_profile(
                code,
                email,
                mRemoteOperationListener
        );
    }

    private void loadPublicPlaylist(String email, String name, String code) {
        showLoadingBox();
        //update room key
        getRoomKey(email);
        mFeedMan.get_public_profile(
                code,
                email,
                name,
                mRemoteOperationListener
        );
    }

    /**
     * Null or empty input, or no attached activity, returns without touching the current adapter.
     * Two passes are needed: the first finds the total count, and the second can then scale each
     * song's count against it.
     */
    private void loadList(List<?> playlist) {
        if (playlist != null && !playlist.isEmpty() && mActivity != null) {
            mList = new SongList();
            mList.songs = new ArrayList<>();
            // The sum starts at 0, and entries whose "count" does not parse add nothing;
            // for counts "3" and "5" the total is 8.
            int total_count = 0;
            for (Object o : playlist) {
                // A missing "count" gives null, which Integer.parseInt rejects with
                // NumberFormatException, so that entry adds nothing to the sum.
                String counter = (String) ((Map) o).get("count");
                try {
                    int i = Integer.parseInt(counter);
                    total_count += i;
                } catch (NumberFormatException e) {
                }
            }
            try {
                // Keeps the division below defined when no count parsed or the counts sum to 0;
                // with a total of 1, a count of "0" still scales to 0.
                if (total_count == 0) {
                    total_count = 1;
                }
                for (Object o : playlist) {
                    Map<String, Object> entry = (Map<String, Object>) o;
                    String counter = (String) entry.get("count");
                    Map<String, Object> globalmedia = (Map<String, Object>) entry.get("Globalmedia");
                    if (globalmedia != null && !globalmedia.isEmpty()) {
                        Song song = new Song();
                        // The id comes from the name alone. The name is also used as the artist,
                        // and the URL as the mp3 source.
                        song.id = Utils.getSHA1((String) globalmedia.get("name"));
                        song.name = (String) globalmedia.get("name");
                        song.artist = (String) globalmedia.get("name");
                        song.url = (String) globalmedia.get("url");
                        song.mp3 = (String) globalmedia.get("url");
                        song.albumPoster = (String) globalmedia.get("image");
                        song.bitrate = "128";
                        // Album "radio" and duration "9999999" are the exact markers
                        // playOnClickListener tests to send the tap to PlayerActivity.
                        song.album = "radio";
                        song.releaseDateAlbum = "none";
                        song.duration = "9999999";
                        try {
                            song.counter = Integer.parseInt(counter);
                            // Multiplying is done before the integer division: count 3 with total
                            // 8 gives (3 * 5) / 8 = 1, and only a count equal to the total gives
                            // 5.
                            song.counter = (song.counter * 5) / total_count;
                        } catch (NumberFormatException e) {
                            // An unparsable count gives a counter of 1, not 0.
                            song.counter = 1;
                        }
                        mList.songs.add(song);
                    }
                }
            } catch (ClassCastException e) {
            }
            //set adapter
            mAdapter = new SongsAdapter(mActivity, mList.songs, playOnClickListener, optionOnClickListener);
            mListLayout.setAdapter(mAdapter);
        }
    }

    View.OnClickListener playOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMenuClickSong = null;
            Song song = (Song) v.getTag();
            // radio stations are marked by album "radio" and a sentinel duration
            if (song.album != null && song.album.equals("radio")
                    && song.duration != null && song.duration.equals("9999999")) {
                // Without a controller or player, the title updates are skipped, but
                // PlayerActivity is still started.
                if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    FragmentsController.instance.setStationTitle(song.name);
                    FragmentsController.mPlayer.setCurrentTitle(song.name);
                    FragmentsController.mPlayer.setCurrentStationName(song.name);
                }
                String logo_url = song.albumPoster;
                // A bare file name is turned into a full icon URL; a null poster is passed on as is.
                if (logo_url != null && !logo_url.contains("http://") && !logo_url.contains("https://")) {
                    logo_url = "http://media.example/img/radio_icon/" + logo_url;
                }
                // This map is what PlayerActivity receives under the "media" extra; the bitrate is
                // fixed at "128" and the description is empty.
                HashMap<String, String> aRadio = new HashMap<>();
                aRadio.put("name", song.name);
                aRadio.put("br", "128");
                aRadio.put("description", "");
                aRadio.put("image", logo_url); //string url
                aRadio.put("url", song.url);
                // The "country" entry is this fragment's code, the country of the station's room.
                aRadio.put("country", mCode);
                if (song.url == null || song.url.equals("")) {
                    aRadio.put("country", mCode);
                }
                Intent i = new Intent(getActivity(), PlayerActivity.class);
                i.putExtra("media", aRadio);
                startActivity(i);
            } else {
                // A song that is not a radio plays by its URL in the shared player; with no
                // controller or player, the tap does nothing.
                if (FragmentsController.instance != null && FragmentsController.mPlayer != null) {
                    FragmentsController.mPlayer.startPlayer(song.url);
                }
            }
        }
    };

    View.OnClickListener optionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    PopupMenu.OnMenuItemClickListener optionsOnClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Forwards the popup choice to the fragment's onOptionsItemSelected and always reports
            // the item as handled.
            onOptionsItemSelected(item);
            return true;
        }
    };
}
