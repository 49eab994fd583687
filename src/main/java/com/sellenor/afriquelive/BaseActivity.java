/*
 * Gives the app's activities a shared base: one playback service connection, player controls
 * driven by status ids, profile, settings, message and alarm dialogs, comment posting, invitations
 * and file picking. Status ids arrive in a Bundle under "MSG_ID", either from PlaybackService
 * through the handler a subclass returns from getMsgHandler, or as EventBus Messages that
 * processEvent passes to handleMessage and then to msgHandler. The player, its connection, its
 * intent and the bound flag are static, so every instance shares them. Picked files come back
 * through onActivityResult, go through handleAttachmentPath, and leave through postComment and
 * PostCommentAsync.
 */
package com.sellenor.afriquelive;

import com.jakewharton.picasso.OkHttp3Downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.interfaces.OnProfileUpdateListener;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.receivers.AlarmReceiver;
import com.sellenor.afriquelive.services.DeepLinkManager;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.services.PlayerNotification;
import com.sellenor.afriquelive.services.UpdateService;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.CirclePicassoTransform;
import com.sellenor.afriquelive.uiutils.FancyButton;
import com.sellenor.afriquelive.uiutils.ImageLoader;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.ImageHandler;
import com.sellenor.afriquelive.utils.StringHelper;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.squareup.picasso.Picasso;
import com.thefinestartist.finestwebview.FinestWebView;

import in.arjsna.filechooser.FileChooseHelperActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Abstract because each subclass must supply getMsgHandler. Implementing OnProfileUpdateListener
 * and DeepLinkListener lets the activity pass itself as the callback target to FeedManager and
 * DeepLinkManager.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnProfileUpdateListener, DeepLinkManager.DeepLinkListener {

    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static and atomic, so every BaseActivity instance sees the same bound state.
     * bindToPlaybackService checks it to avoid a second bind, onServiceConnected sets it, and
     * unbindPlaybackService and onServiceDisconnected clear it.
     */
    static AtomicBoolean isBound = new AtomicBoolean(false);
    /**
     * One player reference shared by every activity of this type. It is set from
     * FragmentsController in onResume or from the binder in onServiceConnected, and cleared on
     * disconnect and by exitClean.
     */
    public static PlaybackService mPlayer;
    /**
     * The connection and the intent are kept static so that the activity that unbinds or stops the
     * service can be a different instance from the one that bound it.
     */
    protected static ServiceConnection mPlaybackServiceConnection;
    protected static Intent mPlaybackServiceIntent;

    protected static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected String mCode;
    protected String mCountryCode;
    protected Context mContext;
    protected Settings mSettings;
    protected FeedManager mFeedMan;
    protected View mDialogRootView;
    protected String mRegCode;
    protected EditText mCommentEdit = null;
    protected ImageView mAvatar = null;
    protected ImageView mAvatarImageView;
    protected String mAvatarSelectedFile = null;
    protected ImageLoader imageLoader = null;
    protected String currentStation = null;
    ImageView ivStationLogo = null;
    protected ProgressBar loadingRadio;
    protected String currentStationUrl;
    protected FancyButton buttonPlay;
    protected ImageView imageViewVumeter;
    protected ImageView imageViewLogo;
    protected TextView textViewTitle;
    protected TextView textViewBr;
    protected TextView textViewWoD;
    protected AnimationDrawable mVuMeterAnimation;
    protected boolean mVumeterRunning = false;
    protected AlertDialog mSettingsDialog;
    protected EditText mNicknameEdit = null;
    protected AlertDialog mProfileDialog;
    protected ImageView mHeaderBG;
    protected Dialog alarmDialog;
    protected Dialog mMessageDialog;
    protected TextView mProfileName;
    protected CommentsFragment mCommentsFragment;
    /**
     * Shows the last stored user notification, with the message rendered from HTML. The stored
     * notification is reset only when the button is tapped. Dismissing the dialog any other way
     * leaves it stored, so showUserNotificationBox will show it again.
     */
    private Runnable showUserNotificationBox = new Runnable() {
        public void run() {
            String title = mSettings.getLastUserNotificationTitle();
            String msg = mSettings.getLastUserNotificationMsg();
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(title)
                    .setMessage(Html.fromHtml(msg))
                    .setNegativeButton(R.string.invitation_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mSettings.resetLastUserNotification();
                        }
                    })
                    .show();
        }
    };
    /**
     * The reward text fills two format slots, first the threshold and then the reward. The
     * negative button, not the positive one, opens the invitation flow.
     */
    private Runnable showRewardInvitationBox = new Runnable() {
        public void run() {
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.app_invitation)
                    .setMessage(String.format(getString(R.string.invitation_message_reward), mSettings.getUserRewardThreshold(),
                            mSettings.getUserReward()))
                    .setNegativeButton(R.string.invitation_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startInvitationActivity();
                        }
                    })
                    .setPositiveButton(R.string.no_thanks_message, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();
            // This runs straight after show() returns, so the reward flag is set to 0 whichever
            // button is tapped, and also when the dialog is cancelled.
            mSettings.setRewardDialogFlag(0);
        }
    };

    /**
     * The update dialog's "update now" action is also on the negative button. It opens a VIEW
     * intent built from Config.APP_LINK_PREFIX and the fixed application id.
     */
    private Runnable showUpdate = new Runnable() {
        public void run() {
            new AlertDialog.Builder(BaseActivity.this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.update_available)
                    .setMessage(String.format(getString(R.string.update_available_text), getString(R.string.app_name)))
                    .setNegativeButton(R.string.update_now, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.APP_LINK_PREFIX + "com.sellenor.camnews"));
                            startActivity(intent);
                        }
                    })
                    .setPositiveButton(R.string.update_later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();
        }
    };

    /**
     * Created while the activity object is being built, so it is bound to the main thread's
     * looper. Messages posted to it, and direct handleMessage calls from processEvent, therefore
     * update views on the UI thread.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // Bundle.getInt returns 0 when "MSG_ID" is missing. An id of 0 matches no case and
            // reaches the default branch, which resets the play icon, hides the spinner and stops
            // the VU meter.
            int msg_id = b.getInt("MSG_ID");

            Log.d(TAG, "handleMessage: " + msg_id );
            switch (msg_id) {
                // Unlike the other stop cases, this one also hides the VU meter view at once.
                // stopVUMeterAnimation hides it again later through a posted runnable.
                case 101:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }


                    if(imageViewVumeter != null){
                        imageViewVumeter.setVisibility(View.GONE);
                    }

                    stopVUMeterAnimation();
                    break;
                // The only case, apart from a matching 110, that starts the VU meter. It switches
                // the button to the stop icon.
                case 100:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    updatePlayButton(R.drawable.ic_action_playback_stop_white);
                    startVUMeterAnimation();
                    break;
                // These three ids share one branch with the same effect as case 104 and the
                // default: play icon, spinner hidden, meter stopped.
                case 102:
                case 103:
                case 200:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    stopVUMeterAnimation();
                    break;
                case 104:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    stopVUMeterAnimation();
                    break;
                // Shows the stop icon and hides the spinner, but leaves the VU meter as it is.
                case 106:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    updatePlayButton(R.drawable.ic_action_playback_stop_white);
                    break;
                // The only case that shows the loading spinner. The button shows the stop icon
                // meanwhile, so pressing it acts on the pending stream.
                case 109:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.VISIBLE);
                    }

                    updatePlayButton(R.drawable.ic_action_playback_stop_white);
                    break;
                // Resynchronises the controls with the player's actual state. It acts only when
                // the meter is not already running and a player exists, and then chooses the stop
                // icon plus the meter, or the play icon, from isPlaying().
                case 110:
                   if (loadingRadio != null) {
                    loadingRadio.setVisibility(View.GONE);
                   }
                    if (!mVumeterRunning && getPlayer() != null) {
                        if (getPlayer().isPlaying()) {
                            updatePlayButton(R.drawable.ic_action_playback_stop_white);
                            startVUMeterAnimation();
                        } else {
                            updatePlayButton(R.drawable.ic_action_playback_play_white);
                        }
                    }
                    break;
                case 111:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                    break;
                case 112:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    stopVUMeterAnimation();
                    break;
                // Reads stream metadata straight from getPlayer(), so this case needs a non-null
                // player when the id arrives.
                case 210:
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    String streamTile = getPlayer().getMetaStreamTitle();

                    if (streamTile != null) {
                        updateMetaText(streamTile);
                    }

                    String StreamUrl = getPlayer().getMetaStreamUrl();

                    // Only URLs ending in .jpg or .png count as artwork. For example "cover.png"
                    // is loaded into the logo view, while "cover.gif" or an empty string leaves
                    // the logo unchanged.
                    if (StreamUrl != null && !StreamUrl.equals("") && (StreamUrl.endsWith(".jpg") || StreamUrl.endsWith(".png"))) {
                        setPlayLogo(StreamUrl);
                    }
                    break;
                default:
                    updatePlayButton(R.drawable.ic_action_playback_play_white);

                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }

                    stopVUMeterAnimation();
                    break;
            }
        }
    };

    /**
     * Subclasses return the handler that PlaybackService should report to. onResume, onDestroy,
     * onServiceConnected and sendPrivateMessage all use it, so it should return the same instance
     * each time for unsetHandler to match the earlier setHandler.
     */
    abstract protected Handler getMsgHandler();

    TextView attachFilenameTextView = null;
    ImageView mAttachmentImageFileThumb;
    LinearLayout attachmentLayout = null;
    protected String mAttachedFilePath = "";
    protected String mAttachedFileType = "";
    protected String mAttachedFileName = "";
    protected String mAttachedVideoThumbFileName = "";
    protected EditText mMessageEdit = null;
    protected View mAddAttachment = null;
    private View mAddAttachmentVideo = null;
    /**
     * Shared by every activity and built lazily on the first loadImage call with an OkHttp3
     * downloader.
     */
    private static Picasso sPicasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings must be fetched before anything else because the dialogs and the posting paths
        // read mSettings without checking it for null. mContext keeps the activity for the
        // anonymous listeners and tasks below.
        super.onCreate(savedInstanceState);

        mSettings = Settings.getInstance(this);

        mFeedMan = new FeedManager(this);
        imageLoader = new ImageLoader(this, R.drawable.def_radio_icon);

        mContext = this;

        ViewUtilities.updateStatusBarColor(this);
    }

    @Override
    protected void onResume() {
        try {
            // EventBus throws if this object is already registered. The empty catch ignores that,
            // so a repeated onResume without an onPause in between does not crash.
            EventBus.getDefault().register(this);
        } catch (Exception e){

        }

        // Takes the player from FragmentsController when one exists, so an activity resumed after
        // another bound the service still gets the shared instance. It then points the player's
        // callbacks at this activity's handler.
        if(FragmentsController.getInstance() != null){
            mPlayer = FragmentsController.getInstance().getPlayer();
        }

        if(mPlayer != null){
            mPlayer.setHandler(getMsgHandler());
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches this activity's handler so the shared player stops sending messages to a
        // destroyed activity. The player itself stays alive for other activities.
        if(mPlayer != null){
            mPlayer.unsetHandler(getMsgHandler());
        }
    }

    @Override
    protected void onPause() {
        try {
            // Pairs with the register in onResume. Any exception, for example when registration
            // had failed, is ignored so that super.onPause still runs.
            EventBus.getDefault().unregister(this);
        } catch (Exception e){

        }
        super.onPause();
    }


    protected void share(String url){
        // Plain-text share of the given URL, with a fixed subject string. The system chooser lets
        // the user pick the target app.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.sharing_this_station));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharing_using)));
    }

    /**
     * Builds the profile editor from stored Settings values. The submit button saves non-empty
     * fields and sends the profile through FeedManager.postAvatar, and tapping the avatar starts
     * an image pick that returns with request code 9990.
     */
    @SuppressLint("NewApi")
    void editProfile(){
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView=vi.inflate(R.layout.profile_layout, null);
        Rect dialogDisplayRectangle = new Rect() ;
        Window window = getWindow() ;
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle) ;
        // Sets the minimum width to 80% of the visible window. For example a 1080-pixel-wide frame
        // gives int(1080 * 0.8) = 864 pixels.
        rootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.8f));

        TextView dialogTitle = ((TextView) rootView.findViewById(R.id.dialog_title));
        dialogTitle.setText(getString(R.string.profile));

        Locale[] locale = Locale.getAvailableLocales();
        final ArrayList<String> countries = new ArrayList<String>();
        final HashMap<String, String> codes = new HashMap<String, String>();
        // Builds a sorted, de-duplicated list of country display names from every available
        // locale. The first locale found for a name supplies its ISO code in codes, and locales
        // with no country, whose display name is empty, are skipped.
        for (Locale loc : locale) {
            String country = loc.getDisplayCountry();
            if (country.length() > 0 && !countries.contains(country)) {
                countries.add(country);
                codes.put(country, loc.getCountry());
            }
        }
        String dev_locale = getResources().getConfiguration().locale.getDisplayCountry();
        Collections.sort(countries, String.CASE_INSENSITIVE_ORDER);
        final Spinner citizenship = (Spinner) rootView.findViewById(R.id.SpinnerCountry);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.country_spinner, countries);
        citizenship.setAdapter(adapter);
        // Preselects the entry whose display name matches the device locale's country. The names
        // and dev_locale are both in the device language, so they compare directly.
        citizenship.setSelection(countries.indexOf(dev_locale));

        final EditText mCityEdit = (EditText) rootView.findViewById(R.id.editTextCity);
        final EditText mStateEdit = (EditText) rootView.findViewById(R.id.editTextState);
        final EditText mUserDesc = (EditText) rootView.findViewById(R.id.editTextDesc);

        mNicknameEdit = (EditText) rootView.findViewById(R.id.editTextNickname);
        mNicknameEdit.setText(mSettings.getUserNickname());

        mCityEdit.setText(mSettings.getUserCity());
        mStateEdit.setText(mSettings.getUserState());
        mUserDesc.setText(mSettings.getUserDesc());

        mAvatar = (ImageView) rootView.findViewById(R.id.avatar);
        mAvatar.setImageResource(R.drawable.avatar);
        String avatar_url = mSettings.getMyAvatarUrl();
        // The avatar starts with the bundled image. Its view tag is set to the stored URL and
        // loadImage then replaces it with the remote avatar when available.
        if(mAvatar != null) {
            mAvatar.setTag(avatar_url);

            loadImage(mAvatar, avatar_url, R.drawable.avatar, null);

            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
                    addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 501);
                    addPhotosIntent.putExtra("number_of_files", 1);
                    // Request code 9990 sends the chosen file to the avatar branch of
                    // onActivityResult. That branch stores it, updates the cache and shows it in
                    // mAvatar.
                    startActivityForResult(addPhotosIntent, 9990);
                }
            });
        }

        Button submitButton = (Button)rootView.findViewById(R.id.buttonSend);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname = mNicknameEdit.getText().toString();
                String city = mCityEdit.getText().toString();
                String state = mStateEdit.getText().toString();
                String desc = mUserDesc.getText().toString();
                String country = citizenship.getSelectedItem().toString();
                // Maps the chosen display name back to its ISO code through the map built above.
                String country_code = codes.get(country);

                // Only non-empty fields overwrite Settings. postAvatar then reads city, state and
                // country back from Settings, so a field left blank sends the previously stored
                // value. For example a blank city with "Douala" stored still posts "Douala".
                if(!city.equals("")) {
                    mSettings.setUserCity(city);
                }

                if(!state.equals("")) {
                    mSettings.setUserState(state);
                }

                if(!country_code.equals("")) {
                    mSettings.setUserCountry(country_code);
                }

                if(!desc.equals("")) {
                    mSettings.setUserDesc(desc);
                }
                // The nickname and the description come from the form directly, while the
                // remaining fields come from Settings. The result is reported to this activity
                // through OnProfileUpdateListener, whose onProfileUpdate is empty here unless a
                // subclass overrides it.
                mFeedMan.postAvatar(mCode, mSettings.getUserEmail(), nickname,
                        mSettings.getMyAvatarName(),
                        desc, mSettings.getUserCity(), mSettings.getUserState(),
                        mSettings.getUserCountry(), BaseActivity.this);

                mProfileDialog.dismiss();
            }
        });

        Button cancelButton = (Button)rootView.findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProfileDialog.dismiss();
            }
        });

        // The dialog is kept in mProfileDialog so the submit and cancel listeners above can
        // dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Afriquelive);
        builder.setView(rootView);
        mProfileDialog = builder.create();
        mProfileDialog.setCancelable(true);
        mProfileDialog.show();
    }

    /**
     * Resolves the string resource and goes through the CharSequence overload, so both overloads
     * apply the same styling.
     */
    public void setTitle(int titleId) {
        setTitle(getText(titleId));
    }

    /**
     * Writes the title into the platform action bar title view when the window has one. Otherwise
     * it uses the support action bar's custom view, creating and styling a TextView when none
     * exists. Titles are parsed as HTML in both paths, so markup in the title is rendered.
     */
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Looks up the framework's internal "action_bar_title" id by name, because it is not
        // exposed as a public constant. If no view with that id is in the window, the support
        // action bar path below is used.
        int actionBarTitle = Resources.getSystem().getIdentifier(
                "action_bar_title", //$NON-NLS-1$
                "id", //$NON-NLS-1$
                "android" //$NON-NLS-1$
        );

        TextView actionBarTitleView = (TextView) getWindow().findViewById(actionBarTitle);

        if (actionBarTitleView == null) {
            ActionBar ab = getSupportActionBar();
            boolean added = false;
            if (ab != null) {
                if (ab.getCustomView() == null) {
                    actionBarTitleView = new TextView(getApplicationContext());
                    added = true;
                } else {
                    actionBarTitleView = (TextView) ab.getCustomView();
                }
                if (actionBarTitleView != null) {
                    actionBarTitleView.setText(Html.fromHtml(title.toString()));
                    // A newly created view gets its color, font and custom-view display option
                    // only once. An existing custom view keeps its current styling and only has
                    // its text replaced.
                    if (added) {
                        actionBarTitleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.actionBarTextColor, null));
                        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
                        actionBarTitleView.setTypeface(tf);
                        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                        ab.setCustomView(actionBarTitleView);
                    }
                }
            }
        } else {
            actionBarTitleView.setText(Html.fromHtml(title.toString()));
            actionBarTitleView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.actionBarTextColor, null));
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Regular.ttf");
            actionBarTitleView.setTypeface(tf);
        }
    }

    /**
     * Looks up the player controls in the current layout and syncs the play icon with the shared
     * player. onServiceConnected calls it after mPlayer is assigned, and that order matters
     * because getCurrentTitle below dereferences the player.
     */
    protected void initPlayerControls(){
        imageViewVumeter =  (ImageView) findViewById(R.id.vuMeter);
        imageViewLogo =  (ImageView) findViewById(R.id.radioLogo);

        try {
            // The lookup is wrapped because a layout may give btPlay a view that is not a
            // FancyButton, in which case the cast would throw. buttonPlay then stays unset and the
            // null checks further down skip it.
            buttonPlay = (FancyButton) findViewById(R.id.btPlay);
        } catch (Exception e) {}

        loadingRadio = (ProgressBar) findViewById(R.id.progressBarLoading);

        if (loadingRadio != null) {
            loadingRadio.setVisibility(View.GONE);
        }

        // The meter view is looked up a second time, and textViewTitle is assigned the radioBr
        // view here. setStationTitle later looks textViewTitle up again under its own id before
        // writing to it.
        imageViewVumeter =  (ImageView) findViewById(R.id.vuMeter);
        textViewBr =  (TextView) findViewById(R.id.radioBr);
        textViewTitle =  (TextView) findViewById(R.id.radioBr);
        setStationTitle(getPlayer().getCurrentTitle());

        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap does not touch the player directly. It queues id 90 on the subclass
                    // handler, which decides how to toggle playback.
                    sendPrivateMessage(90, null);
                }
            });
        }

        // Sets the initial icon from the player's current state, because no status message may
        // arrive until the state changes.
        if (getPlayer() != null) {
            if (getPlayer().isPlaying()) {
                updatePlayButton(R.drawable.ic_action_playback_stop_white);
            } else {
                updatePlayButton(R.drawable.ic_action_playback_play_white);
            }
        }
    }

    /**
     * Queues the message on the subclass handler, so it is handled later on that handler's thread.
     * The payload is stored as a String under "PAYLOAD", whereas handleMessage stores a Bundle
     * under the same key.
     */
    public void sendPrivateMessage(int msg_id, String playload){
        Bundle b = new Bundle();
        b.putInt("MSG_ID", msg_id);
        if(playload != null){
            b.putString("PAYLOAD", playload);
        }
        Message msg = getMsgHandler().obtainMessage();
        msg.setData(b);
        getMsgHandler().sendMessage(msg);
    }

    /**
     * Null or empty URLs are ignored. Otherwise the logo goes to the player notification when that
     * service is running and to the radio_logo view. The view update is posted, so it runs on the
     * view's UI queue after pending layout work.
     */
    public void setStationLogo(final String logo_url) {
        if(logo_url != null && !logo_url.equals("")){
            if(PlayerNotification.getInstance() != null){
                PlayerNotification.getInstance().setStationLogo(logo_url);
            }

            ivStationLogo = (ImageView) findViewById(R.id.radio_logo);
            if (ivStationLogo != null) {
                ivStationLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        // A drawable already held by the image loader is applied directly.
                        // Otherwise the view is tagged with the URL and ImageLoader.DisplayImage
                        // loads the image into it.
                        Drawable logo_drawable = imageLoader.getDrawableFromUrl(logo_url);
                        if (logo_drawable != null) {
                            ivStationLogo.setImageDrawable(imageLoader.getUrlDrawable(logo_url));
                        } else {
                            ivStationLogo.setTag(logo_url);
                            imageLoader.DisplayImage(logo_url, BaseActivity.this, ivStationLogo);
                        }
                    }
                });
            }
        }
    }

    /**
     * Null or empty titles leave both views untouched. Each view first receives the raw text as a
     * spannable and then the result of Utils.formatTitle when that is non-null. Exceptions are
     * swallowed so that a failure on one view does not prevent the other from being updated.
     */
    protected void setStationTitle(final String title){
        if(title != null && !title.equals("")) {

            textViewTitle = (TextView) findViewById(R.id.textViewTitle);

            if (textViewTitle != null) {
                try {
                    textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable WordtoSpan = Utils.formatTitle(textViewTitle.getText());
                    if (WordtoSpan != null) {
                        textViewTitle.setText(WordtoSpan);
                    }
                } catch (Exception ex) {
                }
            }

            if(textViewBr != null){
                try {
                    textViewBr.setText(title, TextView.BufferType.SPANNABLE);
                    Spannable WordtoSpan = Utils.formatTitle(textViewBr.getText());
                    if (WordtoSpan != null) {
                        textViewBr.setText(WordtoSpan);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Shutdown runs in exitClean: the service calls happen off the main thread and finish() is
     * called after they complete.
     */
    protected void endApplication() {
        new exitClean().execute();
    }

    /**
     * Returns the static shared player, which is null before binding, after a disconnect and after
     * exitClean.
     */
    public PlaybackService getPlayer(){
        return mPlayer;
    }

    /**
     * Starts the notification service with the foreground action only when no instance exists.
     * startService is asynchronous, so the player receives the notification's handler here only if
     * that service was already running.
     */
    protected void startPlayNotificationService(){
        if (PlayerNotification.getInstance() == null) {
            Intent serviceIntent = new Intent(this, PlayerNotification.class);
            serviceIntent.setAction("com.sellenor.afriquelive.action.startforeground");
            startService(serviceIntent);
        }

        if(PlayerNotification.getInstance() != null && mPlayer != null){
            mPlayer.setHandler(PlayerNotification.getInstance().getHandler());
        }
    }

    /**
     * Starts the feed service once immediately, then has Utils schedule it with the rate stored in
     * Settings. That rate is the same value showSettings edits.
     */
    protected void startFeedUpdateService(){
            Intent i = new Intent(this, FeedUpdateService.class);
            startService(i);
            long time = Settings.getInstance(this).getFeedUpdateRate();
            Utils.startFeedUpdateService(this, time);
    }

    protected void startPurgeService(){
        // Utils.stopPurgeService is called before Utils.startPurgeService, so repeated calls from
        // activity startup go through a stop-then-start sequence rather than only starting.
        Utils.stopPurgeService(this);
        Utils.startPurgeService(this);
    }

    protected void startDeepLinkManager(){
        // The activity serves as both the Context and the DeepLinkListener, so link results come
        // back to this class's listener methods.
        DeepLinkManager dlm = new DeepLinkManager(this, this);
        dlm.checkForInvites(true);
    }

    /**
     * Each step has its own try. unbindService throws when the connection is not bound, and that
     * must not prevent stopService or the reset of isBound.
     */
    protected void unbindPlaybackService(){
        try {
            if (mPlaybackServiceConnection != null) {
                unbindService(mPlaybackServiceConnection);
            }
        } catch (Exception e){ }

        try {
            if (mPlaybackServiceIntent != null) {
                stopService(mPlaybackServiceIntent);

            }
        } catch (Exception e){

        }

        isBound.set(false);
    }

    /**
     * Binds only when the shared flag says nothing is bound yet. The connection stores the player
     * statically, attaches this activity's handler and the notification handler, then builds the
     * player controls.
     */
    protected void bindToPlaybackService(){
        if (!isBound.get()) {
            mPlaybackServiceIntent = new Intent(this, PlaybackService.class);

            mPlaybackServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        mPlayer = ((PlaybackService.ListenBinder) service).getService();
                        isBound.set(true);

                        if (mPlayer != null) {
                            mPlayer.setHandler(getMsgHandler());
                            // PlayerNotification.getInstance() may be null here, in which case only
                            // the activity handler is attached.
                            if (PlayerNotification.getInstance() != null) {
                                mPlayer.setHandler(PlayerNotification.getInstance().getHandler());
                            }
                        }
                        initPlayerControls();
                    } catch (Exception e){

                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the player here makes getPlayer() return null after the service
                    // dies. The msgHandler cases that reach the player must then check it first.
                    isBound.set(false);
                    mPlayer = null;
                }
            };
            // The service is started before binding because flag 0 omits BIND_AUTO_CREATE, so
            // bindService connects only to a service that has already been created. Starting it
            // also keeps it running after unbinding, until stopService is called.
            startService(mPlaybackServiceIntent);
            bindService(mPlaybackServiceIntent, mPlaybackServiceConnection, 0);
        }
    }

    /**
     * Tears down playback off the main thread in this order: stop the player, stop the
     * PlaybackService instance, unbind and stop the service, stop the notification service, clear
     * the shared player. onPostExecute then finishes the activity on the UI thread.
     */
    private class exitClean extends AsyncTask<String, Integer, Integer> {

        protected Integer doInBackground(String... urls) {
            if (getPlayer() != null) {
                getPlayer().stopSelf();
            }

            if(PlaybackService.getInstance() != null){
                PlaybackService.getInstance().stop();
            }

            unbindPlaybackService();

            if(PlayerNotification.getInstance() != null){
                PlayerNotification.getInstance().stopMe();
            }

            mPlayer = null;
            return 0;
        }

        protected void onPostExecute(Integer result) {
            finish();
        }
    }



    /**
     * Builds a Google Play services app invite with title, message, deep link, image and
     * call-to-action text, all from string resources. Request code 9900 routes the sent invitation
     * ids to onActivityResult.
     */
    private void startInvitationActivity() {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();

        // The launch is guarded because startActivityForResult throws when no activity can handle
        // the invite intent. In that case nothing is shown.
        try {
            startActivityForResult(intent, 9900);
        } catch (Exception e){

        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * With rewards enabled the reward explanation dialog comes first, and its continue button
     * starts the invite. This Handler binds to the calling thread's looper, so the caller must be
     * on a looper thread such as the UI thread.
     */
    public void sendInvitationActivity(){
        if (mSettings.isUserRewardEnabled()) {
            Handler mHandler = new Handler();
            mHandler.post(showRewardInvitationBox);
        } else {
            startInvitationActivity();
        }
    }

    /**
     * Shows the bundled terms page inside a MaterialDialog with a single agree button. Any
     * exception while creating the WebView or the dialog is swallowed and nothing is shown.
     */
    public void openTerms(){
        String url = "file:///android_asset/www/terms-conditions.html";

        try {
            WebView webView = new WebView(this);
            webView.loadUrl(url);

            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(getString(R.string.terms).toUpperCase())
                    .customView(webView, true)
                    .positiveText(R.string.aggree)
                    .build();

            dialog.show();
        } catch (Exception ex) { }
    }

    /**
     * Opens the bundled privacy page in FinestWebView with the page title, URL bar and menu
     * disabled, and a fixed title instead.
     */
    public void openPrivacy(){
        String url = "file:///android_asset/www/privacy-policy.html";
        new FinestWebView.Builder(this)
                .titleDefault(getString(R.string.privacy).toUpperCase())
                .toolbarColorRes(R.color.priorityToolbarColor)
                .statusBarColorRes(R.color.priorityColorDark)
                .titleColorRes(R.color.priorityToolbarTextColor)
                .iconDefaultColorRes(R.color.priorityToolbarTextColor)
                .iconDisabledColorRes(R.color.priorityToolbarTextColor)
                .updateTitleFromHtml(false)
                .showUrl(false)
                .disableIconMenu(true)
                .titleFont("Bold.ttf")
                .show(url);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Passes the tapped comment's author to ProfileActivity as a serialized UserComment, together
     * with the current code.
     */
    public void loadUserProfile(UserComment ucomm){
        Intent i = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);

        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Builds a UserComment from the stored nickname and email so ProfileActivity can reuse the
     * same screen. The extra "myProfile" flag marks it as the user's own profile.
     */
    public void loadMyUserProfile(){
        UserComment ucomm = new UserComment();
        ucomm.setName(mSettings.getUserNickname());
        ucomm.setFeeduser(mSettings.getUserEmail());

        Intent i = new Intent(this, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        bundle.putBoolean("myProfile", true);

        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Shows alt_res at once, then loads the URL into iv through the shared Picasso instance with a
     * circular transform. A null or empty URL keeps the fallback image, and so does a null iv,
     * which returns without doing anything.
     */
    protected void loadImage(final ImageView iv, String url, final int alt_res, final ImageView background){
        if(iv != null) {
            iv.setImageResource(alt_res);



            if (url != null && !url.equals("")) {
                String avatar_url = url;
                // Any value not containing "http" is treated as a bare file name and prefixed with
                // the fixed profile image base. For example "abc.jpg" becomes that base followed
                // by "abc.jpg".
                if(!avatar_url.contains("http")) {
                    avatar_url = "https://media.example/img/profs/" + avatar_url;
                }
                boolean loaded = false;

                Picasso mPicasso = null;
                try {
                    if (!loaded) {
                        // One Picasso instance is built once and shared. invalidate then drops the
                        // cached copy, so a changed avatar at the same URL is fetched again.
                        if (sPicasso == null) {
                            sPicasso = new Picasso.Builder(getApplicationContext())
                                    .downloader(new OkHttp3Downloader(new OkHttpClient()))
                                    .build();
                        }
                        mPicasso = sPicasso;
                    }

                    mPicasso.invalidate(avatar_url);
                    mPicasso.load(avatar_url).transform(new CirclePicassoTransform())
                            .placeholder(alt_res).into(iv, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // On a load error the view always falls back to R.drawable.avatar,
                            // whatever alt_res was passed.
                            iv.setImageResource(R.drawable.avatar);
                        }
                    });
                } catch (NoClassDefFoundError err) {

                }
            }
        }
    }

    /**
     * Request code 9994 sends the chosen file to handleAttachmentPath without a thumbnail.
     */
    protected void attachFile() {
        Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
        addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 501);
        addPhotosIntent.putExtra("number_of_files", 1);
        startActivityForResult(addPhotosIntent, 9994);
    }

    /**
     * The same chooser with file type 502 instead of 501. Request code 9995 makes onActivityResult
     * build a video thumbnail before calling handleAttachmentPath.
     */
    protected void attachVideoFile() {
        Intent addPhotosIntent = new Intent(getApplicationContext(), FileChooseHelperActivity.class);
        addPhotosIntent.putExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 502);
        addPhotosIntent.putExtra("number_of_files", 1);
        startActivityForResult(addPhotosIntent, 9995);
    }

    public void openMessageDialog(String topic, String intent){
        openMessageDialog(topic, intent, null);
    }

    /**
     * Posting requires a nickname. Without one the profile editor opens instead of the message
     * dialog, and the topic and attachment are not kept. The third argument is passed on as the
     * mime parameter of showMessageDialog.
     */
    public void openMessageDialog(String topic, String intent, String mine){
        String nickname = mSettings.getUserNickname();
        if (nickname == null || nickname.equals("")) {
            editProfile();
        } else {
            showMessageDialog(topic, intent, mine);
        }
    }


    /**
     * Clears the four attachment fields and hides the attachment row. It also caches the row's
     * views from root, which is how handleAttachmentPath later knows which dialog to update, so it
     * must run before handleAttachmentPath for a new dialog.
     */
    protected void resetAttachment(View root){
        mAttachedFileName = "";
        mAttachedFileType = "";
        mAttachedFilePath = "";
        mAttachedVideoThumbFileName = "";

        if(root != null) {
            attachFilenameTextView = (TextView) root.findViewById(R.id.attachmentFile);
            attachmentLayout = (LinearLayout) root.findViewById(R.id.attachmentLayout);

            if (attachFilenameTextView != null) {
                attachFilenameTextView.setText("");
            }

            if (attachmentLayout != null) {
                attachmentLayout.setVisibility(View.GONE);
            }


            mAttachmentImageFileThumb = (ImageView) root.findViewById(R.id.attachmentImageFile);
        }
    }
    protected void showMessageDialog(String topic, String send_intent) {
        showMessageDialog(topic, send_intent, null);
    }

    /**
     * send_intent is a file path to attach immediately. When mime is non-null the path is treated
     * as a video and a thumbnail is taken from it. Sending passes the trimmed message and the
     * current attachment fields to postComment.
     */
    protected void showMessageDialog(final String topic, String send_intent, String mime) {
        mMessageDialog = new Dialog(this);
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialogRootView = vi.inflate(R.layout.message_dialog, null);

        TextView theme = (TextView)mDialogRootView.findViewById(R.id.theme);
        theme.setText(getString(R.string.theme) + ": " + topic);

        final EditText text = (EditText)mDialogRootView.findViewById(R.id.editTextComment);
        View bt_cancel = mDialogRootView.findViewById(R.id.btCancel);
        if(bt_cancel != null) {
            bt_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMessageDialog.dismiss();
                }
            });
        }

        // Called before any attachment is handled so the dialog starts empty and the cached views
        // belong to this dialog.
        resetAttachment(mDialogRootView);

        Bitmap thumb = null;
        if (mime != null) {
            thumb = ThumbnailUtils.createVideoThumbnail(send_intent, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        if(send_intent != null && !send_intent.equals("")){
            handleAttachmentPath(send_intent, thumb);
        }

        final EditText edt = (EditText)mDialogRootView.findViewById(R.id.editTextMessage);
        View bt_send = mDialogRootView.findViewById(R.id.buttonSend);
        if(bt_send != null) {
            bt_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = edt.getText().toString();
                    if (comment != null) {
                        // Sending needs text or an attachment. The text is checked again after
                        // trimming, so a message of only spaces with no attachment keeps the
                        // dialog open and sends nothing.
                        if (!comment.equals("") || (mAttachedFilePath != null && !mAttachedFilePath.equals(""))) {
                            // Reads mMessageEdit, which is assigned further down from the same
                            // view id as edt. It is therefore set by the time the button can be
                            // tapped.
                            String message = mMessageEdit.getText().toString().trim();
                            if (!message.equals("") || (mAttachedFilePath != null && !mAttachedFilePath.equals(""))) {
                                postComment(message, topic, mAttachedFileName, mAttachedFilePath, mAttachedFileType, mAttachedVideoThumbFileName);
                                InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                in.hideSoftInputFromWindow(edt.getApplicationWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);

                                mMessageDialog.dismiss();
                            }
                        }
                    }
                }
            });
        }

        // Same 80% minimum width as the other dialogs, taken from the activity's visible frame.
        Rect dialogDisplayRectangle = new Rect() ;
        Window window = getWindow() ;
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle) ;
        mDialogRootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.8f));

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Afriquelive);
        builder.setView(mDialogRootView);

        mAddAttachment = mDialogRootView.findViewById(R.id.addAttachment);
        if(mAddAttachment != null) {
            mAddAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachFile();
                }
            });
        }

        mAddAttachmentVideo = mDialogRootView.findViewById(R.id.addAttachmentVideo);
        if(mAddAttachmentVideo != null) {
            mAddAttachmentVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attachVideoFile();
                }
            });
        }

        // Stored in a field because PostCommentAsync hides the keyboard from this view and clears
        // it after posting.
        mMessageEdit = (EditText)mDialogRootView.findViewById(R.id.editTextMessage);
        mMessageDialog = builder.create();
        mMessageDialog.setCancelable(true);
        mMessageDialog.show();
    }

    /**
     * Posts one comment off the UI thread. onPreExecute adds a local placeholder row,
     * doInBackground calls FeedManager.postGeneralComment, and onPostExecute reloads the comments
     * or shows the server message, then resets the attachment.
     */
    private class PostCommentAsync extends AsyncTask<String, Integer, Integer> {
        String mPEmail;
        String mPName;
        String mPChannel;
        String mPArticle;
        String mPComment;
        HashMap<String, Object> mResp;
        Map<String, String> mPMedia;

        public PostCommentAsync(String email, String name, String channel, String article, String comment, Map<String, String> media) {
            mPEmail = email;
            mPName = name;
            mPChannel = channel;
            mPArticle = article;
            mPComment = comment;
            mPMedia = media;
        }

        @Override
        protected void onPreExecute() {
            InputMethodManager imm = (InputMethodManager) BaseActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageEdit.getWindowToken(), 0);

            // The placeholder row uses the device's local time, formatted like "2024-01-31
            // 18:05:00", plus a "loading" marker. The channel is always "radio_general" and the
            // code is the activity's mCode.
            Date dt = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(dt);
            Map<String, String> data = new HashMap<>();
            data.put("comment", mPComment);
            data.put("name", mPName);
            data.put("channel", "radio_general");
            data.put("code", mPChannel);
            data.put("article", mPArticle);
            data.put("loading", "loading");
            data.put("created", currentTime);
            data.put("avatar", mSettings.getMyAvatarUrl());

            Utils.showProgessDialog(BaseActivity.this, "", getString(R.string.please_wait), true);

            // The placeholder is added to mCommentsFragment only when a nickname exists, so that
            // fragment must be set whenever a nickname is stored. Without a nickname the progress
            // dialog is requested a second time instead.
            if (mSettings.getUserNickname() != null && !mSettings.getUserNickname().equals("")) {
                mCommentsFragment.prependData(data);
            } else {
                Utils.showProgessDialog(BaseActivity.this, "", getString(R.string.please_wait), true);
            }

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            Utils.hideProgessDialog();

            mMessageEdit.setText("");

            // Only a "RESP" value of exactly "OK" counts as success, and only then are the
            // returned comments loaded. A null, missing or other value falls through to the
            // message branch.
            if (mResp != null && !mResp.isEmpty()) {
                if(mResp.containsKey("RESP")) {
                    String rsp = (String)mResp.get("RESP");
                    if (rsp != null && rsp.equals("OK")) {
                        if (mResp.containsKey("COMMENTS") && mCommentsFragment != null) {
                            mCommentsFragment.loadData(mResp);
                        }
                    } else {
                        // A failed post with a "MSG" clears the stored nickname before showing the
                        // message. The next openMessageDialog call therefore opens the profile
                        // editor first.
                        if(mResp.containsKey("MSG")){
                            try {
                                mSettings.setUserNickname("");
                                String msg = (String) mResp.get("MSG");
                                if(msg != null) {
                                    Utils.showInfo(BaseActivity.this, msg);
                                }
                            } catch (ClassCastException cce){

                            }
                        }
                    }
                }
            }

            // The attachment is cleared whether or not the post succeeded, so a failed post's file
            // must be picked again.
            resetAttachment(mDialogRootView);

            super.onPostExecute(result);
        }


        @Override
        protected Integer doInBackground(String... params) {
            // The response map is kept in a field for onPostExecute, and the integer result is not
            // used.
            mResp = mFeedMan.postGeneralComment(mPChannel, mPEmail, mPName, mPArticle, mPComment, mPMedia, null);
            return null;
        }

    }

    /**
     * Needs a non-null comment that is non-empty or has a file name. It sends nothing unless both
     * the stored email and nickname are non-empty. The text is passed through
     * StringHelper.escapeSQL before posting.
     */
    protected void postComment(String comment, String topic, String filename, String filepath, String type, String video_thumb) {
        if (comment != null && (!comment.equals("") || (filename != null && !filename.equals("")))) {
            HashMap<String, String> media = new HashMap<>();
            String s = StringHelper.escapeSQL(comment);

            // Media keys are added only when name, path and type are all non-empty. A file whose
            // type handleAttachmentPath could not detect, for example a .gif, leaves the map empty
            // and posts text only.
            if(filename != null && !filename.equals("") && filepath != null && !filepath.equals("") && type != null && !type.equals("")){
                media.put("media_filename", filename);
                media.put("media_filepath", filepath);
                media.put("media_filetype", type);
                media.put("media_videothumb", video_thumb);
            }
            String user_email = mSettings.getUserEmail();
            String nickname = mSettings.getUserNickname();

            if (user_email != null && !user_email.equals("") && nickname != null && !nickname.equals("")) {
                // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the thread
                // pool executor is used to let this post run alongside other tasks. Older systems
                // use plain execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new PostCommentAsync(user_email, nickname, mCode, topic, s, media).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    new PostCommentAsync(user_email, nickname, mCode, topic, s, media).execute();
                }
            }
        }



    }

    /**
     * FeedManager.get_token runs on a new background thread. Its result comes back through
     * onGetToken, which is empty here unless a subclass overrides it.
     */
    protected void getToken(final String code) {
        Thread thread = new Thread() {
            public void run() {
                String email = mSettings.getUserEmail();
                mFeedMan.get_token(code, email, BaseActivity.this);
            }
        };
        thread.start();
    }


    protected void postInvitations(List<String> list){
        mFeedMan.postInvitations(list);
    }

    /**
     * Empty default implementations, so subclasses override only the callbacks they need.
     */
    @Override
    public void onProfileUpdate(boolean isPost) {

    }

    @Override
    public void onGetToken(boolean isGetToken) {

    }

    @Override
    public void onConnectionError(String errorMessage) {
        // Shows a fixed English message and ignores the text passed in errorMessage.
        Utils.showInfo(this, "Google Play Services Error");
    }

    /**
     * Dispatches on request code: 9900 collects the sent invitation ids, 9990 sets the avatar,
     * 9994 attaches a picked file and 9995 attaches a picked video with a thumbnail. Results other
     * than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9900) {
            if (resultCode == Activity.RESULT_OK) {
                // Every returned invitation id is copied into a list and posted once through
                // FeedManager.postInvitations.
                String[] ids = AppInviteInvitation
                        .getInvitationIds(resultCode, data);
                List<String> idsList = new ArrayList<>();
                int inv = 0;
                for (String id : ids) {
                    idsList.add(id);
                    Log.d(TAG, "onActivityResult: sent invitation " + id);
                    inv++;
                }

                postInvitations(idsList);
            }
        }

        if (requestCode == 9990) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the first selected file is used. It is stored as the last selected avatar,
                // put into the image loader cache under the avatar URL, and saved compressed in
                // the background. The picked file is then shown in mAvatar at 150 by 150 pixels,
                // centre-cropped.
                ArrayList<String> files = data.getStringArrayListExtra("selected_files");

                mAvatarSelectedFile = files.get(0);
                if(mAvatarSelectedFile != null && !mAvatarSelectedFile.equals("")) {
                    mSettings.setLastSelectedAvatar(mAvatarSelectedFile);
                    final Bitmap b = imageLoader.getLocalUrlBitmap(mAvatarSelectedFile);
                    if(b != null){
                        imageLoader.updateCacheBitmap(mSettings.getMyAvatarUrl(), b);
                        new AsyncTask<String, String, String>(){

                            @Override
                            protected void onPostExecute(String result) {

                                File f = new File(mAvatarSelectedFile);
                                Picasso.with(mContext)
                                        .load(f)
                                        .resize(150, 150)
                                        .centerCrop()
                                        .into(mAvatar);

                                super.onPostExecute(result);
                            }

                            @Override
                            protected String doInBackground(String... params) {
                                if(mSettings != null) {
                                    String filename = mSettings.getMyAvatarUrl();

                                    // Saves under the hash of the avatar URL first, and writes the
                                    // copy under the avatar name only when that first save returns
                                    // non-null.
                                    if(imageLoader.saveCompressBitmap(b, String.valueOf(filename.hashCode())) != null){
                                        imageLoader.saveCompressBitmap(b, mSettings.getMyAvatarName());
                                    }
                                }
                                return null;
                            }
                        }.execute();
                    }
                }

            }
        }else if (requestCode == 9994) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> files = data.getStringArrayListExtra("selected_files");
                // An empty selection is ignored. Otherwise the first path becomes the attachment.
                if(!files.isEmpty()) {
                    handleAttachmentPath(files.get(0), null);
                }
            }
        } else if(requestCode == 9995){
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> files = data.getStringArrayListExtra("selected_files");
                if(!files.isEmpty()) {
                    String file = files.get(0);
                    // MINI_KIND asks ThumbnailUtils for a small thumbnail. It returns null when no
                    // frame can be decoded, and handleAttachmentPath then loads the file itself
                    // into the preview.
                    Bitmap thumb = null;
                    if(file != null)
                        thumb = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);

                    handleAttachmentPath(files.get(0), thumb);
                }
            }
        }
    }

    /**
     * Records the path, shows its last path segment and a preview in the cached dialog views, and
     * sets the MIME type from the extension text. The file name and preview are set only when
     * resetAttachment has cached the views. The type is always set.
     */
    private void handleAttachmentPath(String path, Bitmap thumb){
        mAttachedFilePath = path;

        if(attachFilenameTextView != null) {
            attachFilenameTextView.setText("");
            attachFilenameTextView.setVisibility(View.GONE);

            if (attachmentLayout != null) {
                attachmentLayout.setVisibility(View.GONE);
            }
        }


        if(attachFilenameTextView != null) {
            mAttachedFileName = path;
            // The shown name is the last "/" segment. For example "/sdcard/DCIM/a.jpg" shows
            // "a.jpg", while mAttachedFileName keeps the full path.
            String[] fn_tok = mAttachedFileName.split("/");

            String filename = mAttachedFileName;
            if (fn_tok.length > 0) {
                filename = fn_tok[fn_tok.length - 1];
                attachFilenameTextView.setText(filename);
            } else {
                attachFilenameTextView.setText(mAttachedFileName);
            }

            attachFilenameTextView.setVisibility(View.VISIBLE);

            if( mAttachmentImageFileThumb != null) {
                if (thumb != null) {
                    // A video thumbnail is saved under the file name plus ".png". For example
                    // "clip.mp4" gives "clip.mp4.png", and that saved name travels with the post
                    // as the video thumbnail.
                    mAttachedVideoThumbFileName = Utils.saveBitmap(thumb, filename + ".png");
                    mAttachmentImageFileThumb.setImageBitmap(thumb);
                } else {
                    File f = new File(mAttachedFileName);
                    Picasso.with(mContext)
                            .load(f)
                            .into(mAttachmentImageFileThumb);
                }
            }

            if(attachmentLayout != null) {
                attachmentLayout.setVisibility(View.VISIBLE);
            }
        }

        // Detection uses contains(), not the extension alone, so the text can appear anywhere in
        // the path. If ".png" appears, "image/png" wins because it is checked after jpg. A path
        // with none of these markers keeps the type left by the previous attachment or reset.
        if(mAttachedFilePath.contains(".jpg") || mAttachedFilePath.contains(".jpeg") || mAttachedFilePath.contains(".png")){
            if(mAttachedFilePath.contains(".jpg") || mAttachedFilePath.contains(".jpeg")) {
                mAttachedFileType = "image/jpg";
            }

            if(mAttachedFilePath.contains(".png")) {
                mAttachedFileType = "image/png";
            }
        } else if(mAttachedFilePath.contains(".mp4")) {
            mAttachedFileType = "video/mp4";
        } else if(mAttachedFilePath.contains(".mp3")) {
            mAttachedFileType = "audio/mp3";
        }
    }


    @SuppressLint("NewApi")
    protected void showSettings(){
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rootView=vi.inflate(R.layout.notification_layout, null);

        Rect dialogDisplayRectangle = new Rect() ;
        Window window = getWindow() ;
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle) ;
        rootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.8f));

        TextView dialogTitle = ((TextView) rootView.findViewById(R.id.dialog_title));
        dialogTitle.setText(getString(R.string.settings));

        final CheckBox notifCB = (CheckBox) rootView.findViewById(R.id.checkBox1);
        if (notifCB != null) {
            notifCB.setChecked(mSettings.isNotificationEnabled());
            // After saving, the box is set again from the value read back from Settings, so the
            // box always shows what was stored.
            notifCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNotificationEnabled(isChecked);
                    notifCB.setChecked(mSettings.isNotificationEnabled());
                }
            });
        }

        final CheckBox notifNewsBeepCB = (CheckBox) rootView.findViewById(R.id.checkBox2);
        if (notifNewsBeepCB != null) {
            notifNewsBeepCB.setChecked(mSettings.isNewsNotificationBeep());
            notifNewsBeepCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationBeep(isChecked);
                    notifNewsBeepCB.setChecked(mSettings.isNewsNotificationBeep());
                }
            });
        }

        final CheckBox notifNewsVibrateCB = (CheckBox) rootView.findViewById(R.id.checkBox3);
        if (notifNewsVibrateCB != null) {
            notifNewsVibrateCB.setChecked(mSettings.isNewsNotificationVibrate());
            notifNewsVibrateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationVibrate(isChecked);
                    notifNewsVibrateCB.setChecked(mSettings.isNewsNotificationVibrate());
                }
            });
        }

        final CheckBox notifNewsLightCB = (CheckBox) rootView.findViewById(R.id.checkBox4);
        if (notifNewsLightCB != null) {
            notifNewsLightCB.setChecked(mSettings.isNewsNotificationLight());
            notifNewsLightCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationLight(isChecked);
                    notifNewsLightCB.setChecked(mSettings.isNewsNotificationLight());
                }
            });
        }

        final CheckBox notifNewsActiveCB = (CheckBox) rootView.findViewById(R.id.checkBox5);
        if (notifNewsActiveCB != null) {
            notifNewsActiveCB.setChecked(mSettings.isNewsNotificationActive());
            notifNewsActiveCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSettings.saveNewsNotificationActive(isChecked);
                    notifNewsActiveCB.setChecked(mSettings.isNewsNotificationActive());
                }
            });
        }

        final EditText auto_update_min = (EditText) rootView.findViewById(R.id.auto_update_min);
        if(auto_update_min != null){
            auto_update_min.setText("" + Settings.getInstance(this).getFeedUpdateRate());
        }

        Button submitButton = (Button)rootView.findViewById(R.id.buttonSave);
        // Pressing Done runs the same checks as the Save button and closes the dialog. Other
        // editor actions return false so the default handling still happens.
        auto_update_min.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String val = auto_update_min.getText().toString();

                    if (val != null && !val.equals("")) {
                        try {
                            // Rates above 5 are saved as both the feed rate and the user rate, and
                            // rates below 30 show a usage warning. For example 10 is saved and
                            // warns, 3 is not saved but warns, 45 is saved silently, and
                            // non-numeric text is ignored.
                            int int_val = Integer.parseInt(val);
                            if( int_val > 5) {
                                Settings.getInstance(BaseActivity.this).saveFeedUpdateRate(Integer.parseInt(val));
                                Settings.getInstance(BaseActivity.this).saveUserFeedUpdateRate(Integer.parseInt(val));
                            }

                            if (int_val < 30) {
                                Utils.showInfo(mContext, int_val + "min " + mContext.getString(R.string.notification_usage_warning));
                            }
                        } catch (NumberFormatException nfe) {
                        }

                    }
                    mSettingsDialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = auto_update_min.getText().toString();

                if(val != null && !val.equals("")) {
                    try {
                        int int_val = Integer.parseInt(val);
                        if( int_val > 5) {
                            Settings.getInstance(BaseActivity.this).saveFeedUpdateRate(Integer.parseInt(val));
                            Settings.getInstance(BaseActivity.this).saveUserFeedUpdateRate(Integer.parseInt(val));
                        }

                        if (int_val < 30) {
                            Utils.showInfo(mContext, int_val + "min "  + mContext.getString(R.string.notification_usage_warning));
                        }
                    } catch (NumberFormatException nfe){
                    }

                }
                mSettingsDialog.dismiss();
            }
        });

        Button cancelButton = (Button)rootView.findViewById(R.id.btCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingsDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog_Afriquelive);
        builder.setView(rootView);
        mSettingsDialog = builder.create();
        mSettingsDialog.setCancelable(true);
        mSettingsDialog.show();
    }

    public void showUpdateAvailableDialog() {
        // The dialog is shown only when the stored version number is greater than the installed
        // one and Settings allows it. It is posted to the main looper, so this method can be
        // called from any thread.
        int app_version = Utils.getAppVersion(getApplicationContext());
        if (mSettings.getNewAppVersion() > app_version) {

            if (mSettings.shouldShowUpdateDialog()) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(showUpdate);
            }
        }
    }

    public void showRewardInvitationBox() {
        // Posted to the main looper, so this can be called from a background thread.
        if (mSettings.shouldShowRewardDialog()) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(showRewardInvitationBox);
        }
    }

    public void showUserNotificationBox() {
        // Also posted to the main looper. The runnable reads the title and message from Settings
        // when it runs, not when it is posted.
        if (mSettings.hasUserNotification()) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(showUserNotificationBox);
        }
    }


    /**
     * The change is posted to the button's queue, so it can be called from any thread and runs on
     * the UI thread. Without a button the call does nothing.
     */
    public void updatePlayButton(final int res){
        if(buttonPlay != null) {
            buttonPlay.post(new Runnable() {
                @Override
                public void run() {
                    buttonPlay.setIconResource(res);
                }
            });
        }
    }

    /**
     * Loads stream artwork into the logo view through the shared ImageHandler instance.
     */
    private void setPlayLogo(String logoUrl) {
        ImageHandler.getSharedInstance(this).load(logoUrl).into(imageViewLogo);
    }

    /**
     * Replaces the meter view's background with the vumeter animation, starts it, and hides the
     * loading spinner. The running flag is checked before posting but set only inside the
     * runnable.
     */
    public void startVUMeterAnimation(){
        if (imageViewVumeter != null && !mVumeterRunning) {
            imageViewVumeter.post(new Runnable() {
                @Override
                public void run() {
                    imageViewVumeter.setVisibility(View.VISIBLE);
                    imageViewVumeter.setBackgroundResource(R.drawable.vumeter);
                    mVuMeterAnimation = (AnimationDrawable) imageViewVumeter.getBackground();
                    mVuMeterAnimation.start();
                    mVumeterRunning = true;
                    if (loadingRadio != null) {
                        loadingRadio.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Hides the meter, stops its animation and also switches the button back to the play icon.
     * Callers that pass the play icon themselves get the same icon applied again.
     */
    public void stopVUMeterAnimation(){
        if(imageViewVumeter != null){
            imageViewVumeter.post(new Runnable() {
                @Override
                public void run() {
                    imageViewVumeter.setVisibility(View.GONE);
                    mVumeterRunning = false;
                    if(mVuMeterAnimation != null) {
                        mVuMeterAnimation.stop();
                    }
                    updatePlayButton(R.drawable.ic_action_playback_play_white);
                }
            });
        }
    }

    /**
     * The metadata title is shown as HTML in the bitrate view, and null or empty text clears it.
     */
    private void updateMetaText(final String text){
        if(textViewBr != null) {
            textViewBr.post(new Runnable() {
                @Override
                public void run() {
                    textViewBr.setText(Html.fromHtml((text != null && !text.equals(""))?"" + text: ""));
                    Log.d(TAG, "StreamTitle: " + text);
                }
            });
        }
    }

    /**
     * Opens the alarm editor prefilled from Settings. In edit mode the station comes from the
     * saved alarm. Otherwise it comes from aStation, and the method returns without showing the
     * dialog when that station lacks a name or URL.
     */
    public void showAlarmDialog(HashMap<String,String> aStation,final String currentCode, final String currentStationLogo,final boolean edit) {
        alarmDialog = new Dialog(this, R.style.MyAboutDialog);
        alarmDialog.setContentView(R.layout.alarmview);
        alarmDialog.setTitle(getString(R.string.app_name));
        alarmDialog.setCancelable(true);

        final String alarmStationName;
        final String alarmStationUrl;
        final String alarmStationBr;


        // The weekday mask and the time are read once to prefill the dialog. The save listener
        // reads the mask again, so it starts from the stored value.
        int alarmDays = mSettings.getAlarmDays();

        int alarmHour = mSettings.getAlarmHour();
        int alarmMin = mSettings.getAlarmMin();

        TextView alarmTitle = (TextView)alarmDialog.findViewById(R.id.alarmLabel);
        if(alarmTitle != null) {
            if(edit) {
                alarmTitle.setText(R.string.edit_alrm_title);
            } else {
                alarmTitle.setText(R.string.set_alrm_title);
            }
        }

        CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
        if (mSettings.isAlarmEnabled()) {
            cbEnable.setChecked(true);
        }

        CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
        if (mSettings.isAlarmWifiOnly()) {
            cbWifiOnly.setChecked(true);
        }

        CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
        // One bit per checkbox, from Monday 0x40 down to Sunday 0x01. For example a mask of 0x41
        // checks Monday and Sunday only.
        if ((alarmDays & 0x40) == 0x40) {
            cbMo.setChecked(true);
        }

        CheckBox cbTu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
        if ((alarmDays & 0x20) == 0x20) {
            cbTu.setChecked(true);
        }

        CheckBox cbWe = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
        if ((alarmDays & 0x10) == 0x10) {
            cbWe.setChecked(true);
        }

        CheckBox cbTh = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
        if ((alarmDays & 0x08) == 0x08) {
            cbTh.setChecked(true);
        }

        CheckBox cbFr = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
        if ((alarmDays & 0x04) == 0x04) {
            cbFr.setChecked(true);
        }

        CheckBox cbSa = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
        if ((alarmDays & 0x02) == 0x02) {
            cbSa.setChecked(true);
        }

        CheckBox cbSu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);
        if ((alarmDays & 0x01) == 0x01) {
            cbSu.setChecked(true);
        }

        TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
        // 24-hour mode is used so the picker's hour matches HOUR_OF_DAY, which is used when
        // scheduling.
        tp.setIs24HourView(true);
        tp.setCurrentHour(alarmHour);
        tp.setCurrentMinute(alarmMin);

        TextView stationNameTitle = (TextView)alarmDialog.findViewById(R.id.stationName);

        String stationName = null;
        String stationUrl = null;

        // With a station map but edit true, the name set here is overwritten just below by the
        // saved alarm station.
        if(stationNameTitle != null) {
            if(aStation != null){
                stationName = aStation.get("name");
                stationNameTitle.setText(stationName);
            } else {
                stationNameTitle.setText(mSettings.getAlarmStationName());
            }

            if(edit ){
                stationNameTitle.setText(mSettings.getAlarmStationName());
                stationUrl = mSettings.getAlarmStationUrl();
                stationName = mSettings.getAlarmStationName();
            } else {
                stationName = aStation.get("name");
                stationUrl = aStation.get("url");

                if(stationName != null && stationUrl != null) {
                    stationNameTitle.setText(stationName);
                } else {
                    return;
                }
            }
        }

        alarmStationName = stationName;
        alarmStationUrl = stationUrl;
        alarmStationBr = null;

        Button buttonCancel =  (Button) alarmDialog.findViewById(R.id.cancelButton);
        Button buttonSave =  (Button) alarmDialog.findViewById(R.id.saveButton);

        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alarmDialog.dismiss();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, but its views stay attached, so the checkboxes
                // and time picker can still be read below.
                alarmDialog.dismiss();

                int alarmDays = mSettings.getAlarmDays();

                CheckBox cbEnable = (CheckBox) alarmDialog.findViewById(R.id.alarm_checkBox);
                boolean alarmEnable = cbEnable.isChecked();

                CheckBox cbWifiOnly = (CheckBox) alarmDialog.findViewById(R.id.wifi_only_checkBox);
                boolean wifiOnly = cbWifiOnly.isChecked();


                CheckBox cbMo = (CheckBox) alarmDialog.findViewById(R.id.checkBoxMo);
                CheckBox cbTu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTu);
                CheckBox cbWe = (CheckBox) alarmDialog.findViewById(R.id.checkBoxWe);
                CheckBox cbTh = (CheckBox) alarmDialog.findViewById(R.id.checkBoxTh);
                CheckBox cbFr = (CheckBox) alarmDialog.findViewById(R.id.checkBoxFr);
                CheckBox cbSa = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSa);
                CheckBox cbSu = (CheckBox) alarmDialog.findViewById(R.id.checkBoxSu);

                TimePicker tp = (TimePicker) alarmDialog.findViewById(R.id.Alarm_timePicker);
                int hour =tp.getCurrentHour();
                int min = tp.getCurrentMinute();

                // Scheduling happens only when the alarm is enabled and the station name and URL
                // are non-empty. When the alarm is enabled but the station is empty, nothing is
                // scheduled and the stored mask is saved back unchanged.
                if(alarmStationName != null && alarmStationUrl != null && alarmEnable && !alarmStationName.equals("") && !alarmStationUrl.equals("")) {

                    // All seven day alarms are cancelled first, so unticked days do not keep
                    // firing from an earlier save.
                    deleteAllPendingAlarm(alarmStationName, alarmStationUrl, alarmStationBr, currentCode, currentStationLogo);

                    mSettings.saveAlarmStationName(alarmStationName);
                    mSettings.saveAlarmStationUrl(alarmStationUrl);
                    mSettings.saveAlarmStationCountry(currentCode);
                    mSettings.saveAlarmWifiOnly(wifiOnly);
                    mSettings.saveAlarmStationLogoUrl(currentStationLogo);
                    mSettings.saveAlarmHour(hour);
                    mSettings.saveAlarmMin(min);
                    mSettings.saveAlarmEnabled(true);


                    if (cbMo.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Calendar.DAY_OF_WEEK counts from Sunday = 1, so 2 is Monday; the week
                        // used is the current one, or the next when that time has passed.
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("stationCountry", currentCode);
                        // The request code and "alarmDay" are both 2, the value of
                        // Calendar.MONDAY. Each day uses its own Calendar constant, from 1 for
                        // Sunday to 7 for Saturday, as its code, which keeps one PendingIntent per
                        // weekday and lets deleteAllPendingAlarm cancel them by code.
                        intent.putExtra("alarmDay", 2);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 2, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        // The interval is AlarmManager.INTERVAL_DAY, one day, so the
                        // alarm repeats every day after its first trigger and not only on the
                        // weekday chosen. If the chosen weekday and time are already past this
                        // week, the first trigger is moved to the same time next week.
                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x40;
                    } else {
                        alarmDays &= ~0x40;
                    }

                    if (cbTu.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("alarmDay", 3);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 3, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        // Each checked day sets its bit and each unchecked day clears it, so the
                        // saved mask matches the boxes. For example ticking only Tuesday and
                        // Friday gives 0x20 | 0x04 = 0x24, plus any bit outside the seven days
                        // that was already stored.
                        alarmDays |= 0x20;
                    } else {
                        alarmDays &= ~0x20;
                    }


                    if (cbWe.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("alarmDay", 4);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 4, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x10;
                    } else {
                        alarmDays &= ~0x10;
                    }

                    if (cbTh.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);

                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("alarmDay", 5);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 5, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x08;
                    } else {
                        alarmDays &= ~0x08;
                    }

                    if (cbFr.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("alarmDay", 6);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 6, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x04;
                    } else {
                        alarmDays &= ~0x04;
                    }


                    if (cbSa.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);
                        // Saturday's extras come from Settings, which was written just above, so
                        // name, URL and logo match the other days. The bitrate, though, is the
                        // value stored in Settings rather than alarmStationBr.
                        intent.putExtra("stationName", mSettings.getAlarmStationName());
                        intent.putExtra("stationUrl", mSettings.getAlarmStationUrl());
                        intent.putExtra("stationBr", mSettings.getAlarmStationBr());
                        intent.putExtra("stationLogo", mSettings.getAlarmStationLogoUrl());
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("alarmDay", 7);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 7, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x02;
                    } else {
                        alarmDays &= ~0x02;
                    }


                    if (cbSu.isChecked()) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            calendar.add(Calendar.WEEK_OF_YEAR, 1);
                        }

                        Intent intent = new Intent(mContext, AlarmReceiver.class);

                        intent.putExtra("stationName", alarmStationName);
                        intent.putExtra("stationUrl", alarmStationUrl);
                        intent.putExtra("stationBr", alarmStationBr);
                        intent.putExtra("stationCountry", currentCode);
                        intent.putExtra("stationLogo", currentStationLogo);
                        intent.putExtra("alarmDay", 1);

                        PendingIntent peIntent = PendingIntent.getBroadcast(mContext, 1, intent, 0);

                        AlarmManager am = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);

                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                                peIntent);

                        alarmDays |= 0x01;
                    } else {
                        alarmDays &= ~0x01;
                    }
                    // Shown only on the enabled path, after every checked day has been scheduled.
                    Utils.showInfo(mContext, "Alarm saved");
                }

                // The mask is saved whether or not anything was scheduled.
                mSettings.saveAlarmDays(alarmDays);

                // Disabling cancels all day alarms, clears the saved station and sets the mask to
                // 0xFC. That value has bits 0x40 through 0x04 set, so the next dialog opens with
                // Monday to Friday ticked and the weekend unticked.
                if(!alarmEnable){
                    deleteAllPendingAlarm(alarmStationName, alarmStationUrl, alarmStationBr, currentCode, currentStationLogo);
                    mSettings.saveAlarmEnabled(false);
                    mSettings.saveAlarmStationName("");
                    mSettings.saveAlarmStationUrl("");
                    mSettings.saveAlarmStationBr("");
                    mSettings.saveAlarmStationCountry("");
                    mSettings.saveAlarmStationLogoUrl("");
                    mSettings.saveAlarmDays(0xFC);
                }
            }
        });

        alarmDialog.show();
    }

    /**
     * A null or empty bundle produces a message without a payload. Subscribers in every registered
     * activity receive the event.
     */
    public void postEvent(int msg_id, Bundle b) {
        if (b != null && !b.isEmpty()) {
            EventBus.getDefault().post(new Messages(msg_id, b));
        } else {
            EventBus.getDefault().post(new Messages(msg_id));
        }
    }

    public void postEvent(int msg_id) {
        postEvent(msg_id, null);
    }

    /**
     * EventBus delivers this on the main thread, and only while the activity is registered, which
     * is between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null) {
            handleMessage(event.getId(), event.getPayload());
        }
    }

    /**
     * Dispatches straight into msgHandler on the calling thread rather than queueing it. The id
     * goes into the data under "MSG_ID", which msgHandler's switch reads, and the payload under
     * "PAYLOAD".
     */
    protected void handleMessage(int m_id, Bundle b) {
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        Bundle data = new Bundle();
        data.putInt("MSG_ID", m_id);
        if (b != null) {
            data.putBundle("PAYLOAD", b);
        }
        msg.setData(data);
        msgHandler.handleMessage(msg);
    }

    /**
     * Cancels the alarm for each weekday request code from 1 to 7. AlarmManager matches the
     * PendingIntent by request code and Intent.filterEquals, which ignores extras, so the station
     * values here do not need to match the ones that were scheduled.
     */
    private void deleteAllPendingAlarm(String alarmStationName, String alarmStationUrl,String alarmStationBr, String station_code, String station_logo){
        Intent intent = new Intent(this, AlarmReceiver.class);

        intent.putExtra("stationName", alarmStationName);
        intent.putExtra("stationUrl", alarmStationUrl);
        intent.putExtra("stationBr", alarmStationBr);
        intent.putExtra("stationCountry", station_code);
        intent.putExtra("stationLogo", station_logo);

        // Each day has its own try, so a failure on one code does not stop the others from being
        // cancelled.
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 2);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 2, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 3);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 3, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 4);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 4, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 5);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 5, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 6);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 6, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 7);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 7, intent, 0));
        } catch (Exception e){

        }

        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            intent.putExtra("alarmDay", 1);
            alarmManager.cancel(PendingIntent.getBroadcast(this, 1, intent, 0));
        } catch (Exception e){

        }


    }
    protected void startUpdateService(){
        // Starts UpdateService with no extras. Repeated calls deliver another start request to the
        // running service.
        Intent i = new Intent(this, UpdateService.class);
        startService(i);
    }

    protected void startUploadService(){
        // Starts UploadService with no extras.
        Intent i = new Intent(this, UploadService.class);
        startService(i);
    }
}
