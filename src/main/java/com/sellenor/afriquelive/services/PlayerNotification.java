/*
 * Keeps a foreground status-bar notification for the radio player, with a play or stop button, a
 * close button, the station name and the station logo. Other components find the running service
 * through getInstance and post messages to getHandler. The handler reads an MSG_ID from each
 * message's data and rebuilds either the play-state or the stop-state notification. Both builders
 * take the current logo from PlaybackService, or from the player held by FragmentsController, and
 * load it through the Picasso instance made in onCreate. Both post under id 101, so each new
 * notification replaces the last. Button taps come back as intents to onStartCommand, which
 * forwards play and stop to the player or ends the service.
 */
package com.sellenor.afriquelive.services;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.net.APIClient;
import com.sellenor.afriquelive.uiutils.ReflectionTransform;
import com.sellenor.camnews.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PlayerNotification extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running and callers must check for null.
     */
    static PlayerNotification mInstance;

    private final String LOG_TAG = "PlayerNotification";
    Notification status;

    /**
     * Holds the latest value taken from stream metadata by the handler.
     */
    protected String mMeta = "";

    /**
     * Shown as the track name in both notification layouts; getStationName turns null into an
     * empty string first.
     */
    protected String mStationName = "";

    /**
     * URL of the artwork to load; it is replaced from the player or from stream metadata before a
     * build, and loading is skipped when it is null or empty.
     */
    protected String mStationLogo;

    public static PlayerNotification getInstance(){
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // Logo downloads go through the app's shared OkHttp client; the instance exists only after
        // onCreate, which is why the builders check it for null.
        mPicasso =  new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(APIClient.getOkHttpClient()))
                .build();
    }

    public String getStationName(){
        // Normalises null to empty so the RemoteViews text is never set to null.
        if(mStationName == null) mStationName = "";
        return mStationName;
    }

    public void setStationName(String stationName) {
        this.mStationName = stationName;
    }

    public void setStationLogo(String stationLogo) {
        this.mStationLogo = stationLogo;
    }

    @Override
    public void onDestroy() {
        mInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding returns no interface.
        return null;
    }

    Picasso mPicasso;

    /**
     * Handles taps from the notification buttons, which arrive here as actions because every
     * button PendingIntent targets this service. A null intent, as after a sticky restart, and the
     * startforeground action do nothing, while prev and next only show a toast and log.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !intent.getAction().equals("com.sellenor.afriquelive.action.startforeground")) {
            if (intent.getAction().equals("com.sellenor.afriquelive.action.prev")) {
                Toast.makeText(this, "Clicked Previous", Toast.LENGTH_SHORT).show();
                Log.i(LOG_TAG, "Clicked Previous");
            } else if (intent.getAction().equals("com.sellenor.afriquelive.action.play")) {
                // Play is forwarded only when the controller activity and its static player both
                // exist; otherwise the tap is ignored.
                if(FragmentsController.getInstance() != null
                        && FragmentsController.mPlayer != null) {
                    FragmentsController.getInstance().Play();
                }

            } else if (intent.getAction().equals("com.sellenor.afriquelive.action.stop")) {
                // Stop is passed to the playback service whenever it is running, but this service
                // is only torn down when no controller exists.
                if(PlaybackService.getInstance() !=null)
                    PlaybackService.getInstance().sendStopSignal();

                if(FragmentsController.getInstance() == null) {
                    stopMe();
                }
            } else if (intent.getAction().equals("com.sellenor.afriquelive.action.next")) {
                Toast.makeText(this, "Clicked Next", Toast.LENGTH_SHORT).show();
                Log.i(LOG_TAG, "Clicked Next");
            } else if (intent.getAction().equals("com.sellenor.afriquelive.action.stopforeground")) {
                Log.i(LOG_TAG, "Received Stop Foreground Intent");
                // This is the action of the close button: true removes the notification, and then
                // the service ends.
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // intent arrives as null.
        return START_STICKY;
    }

    public void stopMe(){
        stopForeground(true);
        stopSelf();
    }

    @SuppressLint("NewApi")
    private void showPlayNotification() {
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(),
                R.layout.statusbar_player_controls);

        // Only the expanded view gets the default art here; the collapsed view gets an image only
        // if the logo loads.
        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                Config.getDefaultAlbumArt(this));

        Intent notificationIntent = new Intent(this, FragmentsController.class);
        notificationIntent.setAction("com.sellenor.afriquelive.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the body opens FragmentsController in a fresh task; with request code 0 and
        // flags 0, an existing matching PendingIntent is reused as is.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent playIntent = new Intent(this, PlayerNotification.class);
        playIntent.setAction("com.sellenor.afriquelive.action.play");
        // Both service PendingIntents use request code 0 but stay distinct because their intents
        // carry different actions.
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent closeIntent = new Intent(this, PlayerNotification.class);
        closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_action_playback_play);
        bigViews.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_action_playback_play);

        views.setTextViewText(R.id.status_bar_track_name, getStationName());
        bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());

        // Prefers the controller's player over the static PlaybackService instance, but only when
        // the static instance already exists; a non-null current logo then replaces mStationLogo.
        PlaybackService mPlayer = PlaybackService.getInstance();
        if(mPlayer !=null && FragmentsController.getInstance() != null) mPlayer = FragmentsController.getInstance().getPlayer();

        if(mPlayer != null && mPlayer.getCurrentStationLogo()!=null)this.setStationLogo(mPlayer.getCurrentStationLogo());

        //this is the notification part
        status = new Notification.Builder(this).build();

        // Assigning the RemoteViews directly keeps references to views and bigViews, so bitmaps
        // set on them in the Picasso callbacks appear when startForeground posts status again.
        status.contentView = views;
        status.bigContentView = bigViews;
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away, which leaves the
        // close button as the way out.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.ic_notification_player3;
        status.contentIntent = pendingIntent;


        // With a logo, startForeground may run twice: once from onPrepareLoad with the default
        // art, then again from onBitmapLoaded or onBitmapFailed. Reusing id 101 makes the second
        // call replace the first. Without a logo the notification is posted at once.
        if (mStationLogo != null 
                && !mStationLogo.equals("") && mPicasso !=null) {
            mPicasso.load(mStationLogo)
                    .transform(new ReflectionTransform())
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                            bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                            startForeground(101, status);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            startForeground(101, status);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                            startForeground(101, status);
                        }
                    });
        } else {
            startForeground(101, status);
        }

    }

    /**
     * Same layout as the play notification, but for the playing state: the main button shows a
     * stop icon and sends the stop action.
     */
    @SuppressLint("NewApi")
    private void showStopNotification() {
        RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(),
                R.layout.statusbar_player_controls);

        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);
        bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                Config.getDefaultAlbumArt(this));

        Intent notificationIntent = new Intent(this, FragmentsController.class);
        notificationIntent.setAction("com.sellenor.afriquelive.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent playIntent = new Intent(this, PlayerNotification.class);
        playIntent.setAction("com.sellenor.afriquelive.action.stop");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent closeIntent = new Intent(this, PlayerNotification.class);
        closeIntent.setAction("com.sellenor.afriquelive.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_action_playback_stop);
        bigViews.setImageViewResource(R.id.status_bar_play,
                R.drawable.ic_action_playback_stop);

        views.setTextViewText(R.id.status_bar_track_name, getStationName());
        bigViews.setTextViewText(R.id.status_bar_track_name, getStationName());

        status = new Notification.Builder(this).build();

        status.contentView = views;
        status.bigContentView = bigViews;
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.ic_notification_player3;
        status.contentIntent = pendingIntent;

         // The player's logo is read after status is built. It overwrites any metadata image set
         // by the handler whenever the player reports a current station logo.
         PlaybackService mPlayer = PlaybackService.getInstance();
        if(mPlayer !=null && FragmentsController.getInstance() != null) mPlayer = FragmentsController.getInstance().getPlayer();

        if(mPlayer != null && mPlayer.getCurrentStationLogo()!=null)this.setStationLogo(mPlayer.getCurrentStationLogo());

        // Only this branch posts the notification; without a usable logo the built status is kept
        // in the field, but startForeground is not called here.
        if (mStationLogo != null
                && !mStationLogo.equals("") && mPicasso !=null) {
            mPicasso.load(mStationLogo)
                    .transform(new ReflectionTransform())
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                            bigViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                            startForeground(101, status);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            startForeground(101, status);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                            startForeground(101, status);
                        }
                    });
        }
    }

    /**
     * Handler() with no Looper binds to the thread that creates the service, the main thread, so
     * every message runs there and can touch RemoteViews and startForeground directly. Each
     * message's data bundle must hold an int MSG_ID; unknown ids are ignored.
     */
    protected Handler msgHandler = new Handler () {
        public void handleMessage(android.os.Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            msg.getData().getBundle("PAYLOAD");

            // Only the controller's player is consulted here, so without FragmentsController the
            // metadata case does nothing.
            PlaybackService mPlayer = null;
            if(FragmentsController.getInstance() != null){
                mPlayer = FragmentsController.getInstance().getPlayer();
            }
            switch (msg_id) {

                // Ids 100, 106, 109 and 210 lead to the stop-state notification; ids 101, 102,
                // 103, 104, 112 and 200 lead to the play-state one.
                case 100:
                case 106:
                case 109:
                    // Errors and exceptions from building or posting are swallowed, so a failing
                    // notification never crashes the handler.
                    try {
                        showStopNotification();
                    }catch(NoSuchMethodError e){
                    }catch(Exception e){
                    }catch(NoClassDefFoundError e){
                    }
                break;

                case 101:
                case 104:
                    try {
                        showPlayNotification();
                    }catch(NoSuchMethodError e){
                    }catch(Exception e){
                    }catch(NoClassDefFoundError e){
                    }
                break;

                case 102:
                case 103:
                case 112:
                case 200:
                    try {
                        showPlayNotification();
                    }catch(NoSuchMethodError e){
                    }catch(Exception e){
                    }catch(NoClassDefFoundError e){
                    }
                break;

                // stream metadata update
                case 210:
                    if(mPlayer !=null) {
                        // mMeta takes getCurrentTitle when a stream title is present, not the
                        // stream title itself.
                        if(mPlayer.getMetaStreamTitle()!=null) {
                            String station_name = mPlayer.getCurrentTitle();
                            mMeta = station_name;
                        }

                        // An image URL in the metadata becomes the logo, judged only by a .jpg or
                        // .png ending; for example, a .jpeg URL is ignored.
                        if(mPlayer.getMetaStreamUrl() !=null
                                && !mPlayer.getMetaStreamUrl().equals("")
                                && (mPlayer.getMetaStreamUrl().endsWith(".jpg")
                                || mPlayer.getMetaStreamUrl().endsWith(".png")) ) {
                            setStationLogo(mPlayer.getMetaStreamUrl());
                        }

                        try {
                            showStopNotification();
                        }catch(NoSuchMethodError e){
                        }catch(Exception e){
                        }catch(NoClassDefFoundError e){
                        }
                    }
                break;

                default:
                break;
            };
        }
    };

    /**
     * Callers post messages here with MSG_ID in the data bundle; handleMessage decides what each
     * id does.
     */
    public Handler getHandler() {
        return msgHandler;
    }
}
