/*
 * A base fragment for the app's screens. onCreate reads the title, icon and "param2" bundle from
 * the arguments and registers with EventBus. onCreateView inflates whatever getRootLayout returns,
 * runs initViews, and then posts message 702 to its own Handler. That message later calls
 * loadFragment with mBundle, and message 703 calls updateFragment. EventBus Messages events are
 * delivered on the main thread and passed to handleMessage, which subclasses override. The
 * loading-box helpers switch one RelativeLayout between showing a spinner and showing a text
 * message.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListener;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseFragment extends Fragment implements OnRemoteOperationListener {

    protected RecyclerView mListLayout;
    protected RecyclerView.Adapter mAdapter;
    protected String mCode;
    protected Map<String, Object> mUserData;
    protected Bundle mBundle;
    protected FeedManager mFeedMan;

    LinearLayoutManager mLayoutManager;

    public void setRootLayout(int rootLayout) {
        mRootLayout = rootLayout;
    }

    public int getRootLayout() {
        return mRootLayout;
    }

    protected View mainView = null;
    /**
     * This field is static, so every BaseFragment instance shares one value: each onCreateView
     * sets it and any onDestroy clears it.
     */
    static FragmentActivity mActivity;
    protected Context mContext;

    protected Settings mSettings;

    protected TextView mSubtitle;

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int mTitle) {
        this.mTitle = mTitle;
    }

    public int getTitleIcon() {
        return mTitleIcon;
    }

    public void setTitleIcon(int mTitleIcon) {
        this.mTitleIcon = mTitleIcon;
    }

    /**
     * These are defaults used when the arguments carry no param1_int or param2_int. Subclasses
     * change mRootLayout through setRootLayout before calling super.onCreateView.
     */
    int mTitle = R.string.title_my_profile;
    int mTitleIcon = R.drawable.ic_action_home;
    int mRootLayout = R.layout.fragment_base;

    @Override
    public void onDestroy() {
        mActivity = null;
        // This matches the register call in onCreate, so the fragment stops receiving Messages
        // events once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    UserComment mUComment = null;

    public BaseFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument keys are param1 (a string), param1_int (a title resource), param2_int (an
        // icon resource) and param2 (a Bundle that later becomes the 702 payload).
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            if(getArguments().containsKey("param1_int")) {
                mTitle = getArguments().getInt("param1_int");
            }
            if(getArguments().containsKey("param2_int")) {
                mTitleIcon = getArguments().getInt("param2_int");
            }
            mBundle = getArguments().getBundle("param2");
            if(mBundle != null) {
               // This is an unchecked cast. The map is expected to have been stored as a
               // Serializable under user_data.
               mUserData = (Map<String, Object>) mBundle.getSerializable("user_data");
            }
        }
        // Registration happens after the arguments are read, so handleMessage overrides can
        // already use mBundle when events arrive.
        EventBus.getDefault().register(this);
    }

    /**
     * Bus management
     */
    @Subscribe(threadMode= ThreadMode.MAIN)
    public void processEvent(Messages event){
        if(event != null){
            // The handler receives the payload bundle, not the outer one, together with the event
            // id.
            handleMessage(event.getId(), event.getPayload());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mActivity = getActivity();
        mContext = getActivity();
        // The root layout must be inflated before initViews, because initViews looks up its views
        // in mainView.
        mainView = inflater.inflate(getRootLayout(), container, false);

        mSettings = Settings.getInstance(mActivity);
        mFeedMan = new FeedManager(mActivity);
        mVu = new ViewUtilities();

        // Views and helpers are ready at this point. The 702 message below goes through
        // msgHandler, so loadFragment runs only after onCreateView has returned.
        initViews();
        // 702: load fragment
        sendMessage(702, mBundle);

        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Does nothing by default. Subclasses handle their own ids and pass any other id to this
     * method.
     */
    protected void handleMessage(int m_id, Bundle b) {

    }
    /**
     * A findViewById result is null when the layout lacks that id. The loading-box helpers check
     * for null, but subclasses that use mListLayout or mSubtitle directly do not.
     */
    protected void initViews(){
        mListLayout = (RecyclerView)mainView.findViewById(R.id.List);
        mLoadingBox = (RelativeLayout)mainView.findViewById(R.id.loadingBox);
        mSubtitle = (TextView)mainView.findViewById(R.id.subTitle);
    }


    protected void loadFragment(Bundle b){}

    protected void updateFragment(Bundle b){}

    @Override
    public void onPullTopics(Map<?, ?> data) {

    }

    LayoutInflater mInflater;

    @Override
    public void onGetProfile(Map<?, ?> data) {

    }

    @Override
    public void onGetPublicProfile(Map<?, ?> data) {

    }

    @Override
    public void onPullComments(Map<?, ?> data) {

    }


    /**
     * Returns null when either key is null or empty. Otherwise it adds the two hashCodes, with int
     * overflow wrapping, takes the absolute value and hashes its decimal text. Because addition is
     * symmetric, both users get the same room key. For example, "a" (97) and "b" (98) give SHA-1
     * of "195".
     */
    String getRoomKey(String withUser){
        String user_key = mSettings.getUserKey();
        String room_key = null;
        if(withUser == null || withUser.equals("")
                || user_key == null || user_key.equals("")){

        }else{
            int room_code = Math.abs(user_key.hashCode() + withUser.hashCode());
            room_key = Utils.getSHA1(""+room_code);
        }
        return room_key;
    }
    private String mParam1 ;

    ViewUtilities mVu;
    public void refresh(){

    }
    public void reload(){

    }

    /**
     * Depends on mContext, so it works only after onCreateView.
     */
    protected int dim2Px(int res){
        return Utils.dim2Px(mContext, res);
    }

    /**
     * Shows the spinner and hides the empty-text view inside the same box. Does nothing if the
     * layout has no loadingBox.
     */
    protected void showLoadingBox(){
        if(mLoadingBox != null){
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar1 = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar1);
            if(progressBar1 != null)
                progressBar1.setVisibility(View.VISIBLE);
            TextView emptyText = (TextView)mLoadingBox.findViewById(R.id.emptyText);
            if(emptyText != null){
                emptyText.setVisibility(View.GONE);
            }

        }
    }

    protected void hideLoadingBox(){
        if(mLoadingBox != null){
            mLoadingBox.setVisibility(View.GONE);

        }
    }

    /**
     * The reverse of showLoadingBox: hides the spinner and shows the given string resource as
     * text.
     */
    protected void showMsgBox(int resid){
        if(mLoadingBox != null){
            mLoadingBox.setVisibility(View.VISIBLE);
            ProgressBar progressBar1 = (ProgressBar)mLoadingBox.findViewById(R.id.progressBar1);
            if(progressBar1 != null)
                progressBar1.setVisibility(View.GONE);
            TextView emptyText = (TextView)mLoadingBox.findViewById(R.id.emptyText);
            if(emptyText != null){
                emptyText.setText(resid);
                emptyText.setVisibility(View.VISIBLE);
            }

        }
    }

    RelativeLayout mLoadingBox;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment. Ids other than
     * 702 and 703 are ignored, and the payload is null when the sender passed none.
     */
    protected Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int msg_id = msg.getData().getInt("MSG_ID");
            Bundle payload = msg.getData().getBundle("PAYLOAD");
            switch (msg_id){
                case 702 : {
                    loadFragment(payload);
                } break;
                case 703 : {
                    updateFragment(payload);
                } break;
            }
        }
    };

    /**
     * The PAYLOAD key is left out when payload is null, so loadFragment or updateFragment then
     * receives null.
     */
    public void sendMessage(int id, Bundle payload){
        Message msg = msgHandler.obtainMessage();
        Bundle local_b = new Bundle();
        local_b.putInt("MSG_ID", id);
        if(payload != null){
            local_b.putBundle("PAYLOAD", payload);
        }
        msg.setData(local_b);
        msgHandler.sendMessage(msg);
    }
}
