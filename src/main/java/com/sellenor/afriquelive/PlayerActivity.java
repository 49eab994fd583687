package com.sellenor.afriquelive;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player screen of one station passed as a "media" map: shows its name, logo, bitrate and
 * description on the player controls, plays it through the shared PlaybackService and holds the
 * station's chat room, whose name is the station name.
 */
public class PlayerActivity extends BaseActivity {

    private static final String TAG = PlayerActivity.class.getName();

    /**
     * Set in onCreate and cleared in onDestroy; getInstance returns null while no screen exists.
     */
    public static PlayerActivity instance = null;

    private HashMap<String, String> mStation;
    private String mStationName, mStationUrl, mStationBr, mStationDescription, mLogoUrl;
    /**
     * True between onPause and onResume; read through isPaused.
     */
    private boolean mPaused = false;

    RecyclerView mCommentList;
    CommentRecyclerAdapter mCommentAdapter;
    EditText mRoomMessageEdit;

    /**
     * 90 is the play button, 601 the accepted nickname (the typed message is then sent) and 1000 a
     * room update; player states are handled by the BaseActivity handler. Other ids are dropped.
     */
    Handler mPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The switch reads MSG_ID from the data bundle, never msg.what, so a message without
            // MSG_ID reads as 0 and is dropped.
            int msg_id = msg.getData().getInt("MSG_ID");
            switch (msg_id) {
                case 90:
                    toggleStation();
                    break;
                case 601:
                    postRoomComment();
                    break;
                case 1000:
                    // A payload naming another room is ignored; a push without a room reloads.
                    Bundle payload = msg.getData().getBundle("PAYLOAD");
                    String room = (payload != null) ? payload.getString("ROOM") : null;
                    if (room == null || room.equals(getRoom())) {
                        loadRoom();
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 106:
                case 109:
                case 110:
                case 111:
                case 112:
                case 200:
                case 210:
                    msgHandler.handleMessage(msg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        instance = this;

        mCommentList = (RecyclerView) findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mCommentList.setLayoutManager(layoutManager);

        mRoomMessageEdit = (EditText) findViewById(R.id.editTextMessage);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postRoomComment();
            }
        });
        findViewById(R.id.btFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettings.inFavorites(mStation)) {
                    mSettings.removeFromFavoriteNew(mStation);
                } else {
                    mSettings.addToFavoriteNew(mStation);
                }
                showFavorite();
            }
        });

        // readStation keeps the previous fields when the intent has no media; on first creation
        // they stay null and the texts show empty.
        readStation(getIntent());
        showStation();

        // With a player already bound, initPlayerControls starts the station at once.
        if (getPlayer() != null) {
            initPlayerControls();
        } else {
            // The controls are set up, and the station started, once the service is connected;
            // the connection also hands the player to the notification, which must run by then.
            startPlayNotificationService();
            bindToPlaybackService();
        }
        // The room loads whether or not the service is connected yet.
        loadRoom();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see the new station.
        setIntent(intent);
        readStation(intent);
        showStation();
        // A new station replaces the one playing; the same url already playing is left alone.
        listen(mStationUrl);
        loadRoom();
    }

    /**
     * The "country" of the map is the room's code; a chat push names it in "stationCountry".
     */
    private void readStation(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || !extras.containsKey("media")) {
            return;
        }
        // The extra must be a HashMap; any other Serializable fails this cast.
        mStation = (HashMap<String, String>) extras.getSerializable("media");
        mStationName = mStation.get("name");
        mStationUrl = mStation.get("url");
        mStationBr = mStation.get("br");
        mStationDescription = mStation.get("description");
        mCode = mStation.get("country");
        // stationCountry wins over the map's country; the last selected code is the final
        // fallback.
        if (extras.getString("stationCountry") != null) {
            mCode = extras.getString("stationCountry");
        }
        if (mCode == null) {
            mCode = mSettings.getLastSelectedCode();
        }
        mLogoUrl = mStation.get("image");
        // A logo without an http or https scheme is a file name on the image host.
        if (mLogoUrl != null && !mLogoUrl.contains("http://") && !mLogoUrl.contains("https://")) {
            mLogoUrl = "http://media-host.example/img/radio_icon/" + mLogoUrl;
        }
    }

    private void showStation() {
        TextView title = (TextView) findViewById(R.id.textViewTitle);
        title.setText(mStationName);
        TextView br = (TextView) findViewById(R.id.radioBr);
        // The bitrate line is blank when the map has no br or an empty one.
        br.setText((mStationBr != null && !mStationBr.equals("")) ? getString(R.string.player_bitrate, mStationBr) : "");
        TextView desc = (TextView) findViewById(R.id.radioDescription);
        desc.setText(mStationDescription);
        if (mLogoUrl != null && !mLogoUrl.equals("")) {
            ImageHandler.getSharedInstance(this).load(mLogoUrl).placeholder(R.drawable.def_radio_icon)
                    .into((ImageView) findViewById(R.id.radioLogo));
        }
        showFavorite();
    }

    /** The star is lit while the station is a favourite. */
    private void showFavorite() {
        findViewById(R.id.btFavorite).setAlpha(mSettings.inFavorites(mStation) ? 1f : 0.3f);
    }

    /**
     * Runs once a player is bound: the base binds the controls, then the station is started.
     */
    @Override
    protected void initPlayerControls() {
        // The base binds the controls first, so they exist when playback starts.
        super.initPlayerControls();
        listen(mStationUrl);
    }

    /**
     * A url already playing is left alone; another playing url is stopped first.
     */
    protected void listen(String aUrl) {
        PlaybackService player = getPlayer();
        if (aUrl == null || aUrl.equals("") || player == null) {
            return;
        }
        // A stopped player always gets a play signal, even for the same url.
        if (player.isPlaying()) {
            if (aUrl.equals(player.getPlayedUrl())) {
                return;
            }
            player.sendStopSignal();
        }
        String station_title = mStationName;
        if (mStationDescription != null && mStationDescription.length() > 0) {
            // A name "Radio X" and description "News" give the title "Radio X - News".
            station_title += " - " + mStationDescription;
        }
        player.setCurrentTitle(station_title);
        player.setCurrentStationName(mStationName);
        player.setCurrentStationLogo(mLogoUrl);
        setStationTitle(station_title);
        setStationLogo(mLogoUrl);
        player.sendPlaySignal(aUrl);
        // Hits count each play signal; a url already playing is not counted again.
        mSettings.incrementHits(aUrl);
    }

    synchronized private void toggleStation() {
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                updatePlayButton(R.drawable.ic_action_playback_play_white);
                getPlayer().sendStopSignal();
            } else {
                listen(mStationUrl);
            }
        }
    }

    /**
     * Opens a user's profile from an avatar tagged with a UserComment, otherwise the own profile.
     */
    View.OnClickListener mAvatarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof UserComment) {
                loadUserProfile((UserComment) v.getTag());
            } else {
                loadMyUserProfile();
            }
        }
    };

    private void loadRoom() {
        final String email = mSettings.getUserEmail();
        // Without a station name or user email nothing loads and the list keeps what it shows.
        if (mStationName == null || email == null) {
            return;
        }
        new AsyncTask<String, Integer, Map<?, ?>>() {
            @Override
            protected Map<?, ?> doInBackground(String... params) {
                return mFeedMan.pullComments(mCode, mStationName, email);
            }

            @Override
            protected void onPostExecute(Map<?, ?> result) {
                // Runs on the main thread, so the list can be touched here.
                showComments(result);
            }
        }.execute();
    }

    private void showComments(Map<?, ?> data) {
        // A reply without a COMMENTS list leaves the shown list as it is.
        if (data == null || !(data.get("COMMENTS") instanceof List)) {
            return;
        }
        List<Map<String, String>> comments = Collections.synchronizedList((List<Map<String, String>>) data.get("COMMENTS"));
        if (mCommentAdapter == null) {
            mCommentAdapter = new CommentRecyclerAdapter(this, comments, mAvatarListener, mAvatarListener);
            mCommentList.setAdapter(mCommentAdapter);
        } else {
            mCommentAdapter.setData(comments);
            mCommentAdapter.notifyDataSetChanged();
        }
        // Position 0 is shown after every load.
        mCommentList.scrollToPosition(0);
    }

    /**
     * Without a nickname the profile editor opens; once the server accepts the nickname (601) the
     * typed message is sent.
     */
    private void postRoomComment() {
        final String comment = mRoomMessageEdit.getText().toString().trim();
        final String email = mSettings.getUserEmail();
        final String nickname = mSettings.getUserNickname();
        // The message is trimmed; a blank one is ignored and the box is left untouched.
        if (comment.equals("") || email == null || email.equals("") || mStationName == null) {
            return;
        }
        if (nickname == null || nickname.equals("")) {
            // The typed text stays in the box so it can be sent once the nickname is accepted.
            editProfile();
            return;
        }
        // The box is cleared before the request; a failed send does not put the text back.
        mRoomMessageEdit.setText("");
        new AsyncTask<String, Integer, HashMap<String, Object>>() {
            @Override
            protected HashMap<String, Object> doInBackground(String... params) {
                return mFeedMan.postComment(mCode, email, nickname, mStationName,
                        StringHelper.escapeSQL(comment), null, null);
            }

            @Override
            protected void onPostExecute(HashMap<String, Object> resp) {
                if (resp == null) {
                    Utils.showInfo(PlayerActivity.this, getString(R.string.request_failed));
                } else if ("OK".equals(resp.get("RESP"))) {
                    showComments(resp);
                } else if (resp.get("MSG") instanceof String) {
                    Utils.showInfo(PlayerActivity.this, (String) resp.get("MSG"));
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    protected void onPause() {
        // The flag is set before the base pause runs.
        mPaused = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public static PlayerActivity getInstance() {
        return instance;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public String getRoom() {
        return mStationName;
    }

    public Handler getMessageHandler() {
        return mPlayerHandler;
    }

    @Override
    protected Handler getMsgHandler() {
        return mPlayerHandler;
    }

    /**
     * Updates for other rooms are dropped; the reload is posted, so this may be called from any
     * thread.
     */
    public void notifyRoom(String room, Bundle b) {
        // The room is the station name; a null room or another station's room is dropped.
        if (room == null || !room.equals(getRoom())) {
            return;
        }
        Message msg = mPlayerHandler.obtainMessage();
        Bundle local_b = new Bundle();
        local_b.putInt("MSG_ID", 1000);
        local_b.putBundle("PAYLOAD", b);
        msg.setData(local_b);
        // Posted to the main thread handler, so the reload never runs on the calling thread.
        mPlayerHandler.sendMessage(msg);
    }

    /**
     * Bus events go to this screen's handler, which ignores ids it does not know.
     */
    @Override
    protected void handleMessage(int m_id, Bundle b) {
        // Unlike notifyRoom, this runs the handler at once on the calling thread.
        Message msg = mPlayerHandler.obtainMessage();
        msg.what = m_id;
        // The bundle must carry MSG_ID; m_id is put in what, which the switch does not read.
        msg.setData(b);
        mPlayerHandler.handleMessage(msg);
    }
}
