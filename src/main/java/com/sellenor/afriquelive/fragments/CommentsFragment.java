/*
 * Shows one topic's comments in a vertical RecyclerView. The 702 load reads code and topic from
 * the param2 bundle, may show the add button, clears the list, and asks FeedManager for comments
 * using the stored user email. onPullComments hides the loading box, loadData swaps the list into
 * the adapter, and the topic is queued with FeedUpdateService. The 703 update pulls again without
 * clearing the list or showing the spinner. Avatar clicks open ProfileActivity either for the
 * comment's author or for the current user.
 */
package com.sellenor.afriquelive.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsFragment extends BaseFragment {
    FloatingActionButton mAddButton;
    LinearLayoutManager mLayoutManager;
    /**
     * This field hides BaseFragment.mListLayout. The base field points at R.id.List, while this
     * one, set in initViews, points at R.id.list, and it is the one this class uses.
     */
    RecyclerView mListLayout;
    RecyclerView.Adapter mCommentRAdapter;
    String mRoom = "radio_general";
    /**
     * Starts empty and is replaced from saved state or from the load and update payloads.
     */
    String mTopic = "";

    List<Map<String, String>> mCommentsList;

    /**
     * Title and icon are set on the fragment and also stored as param1_int and param2_int, so
     * BaseFragment.onCreate restores them after the fragment is recreated. param2 becomes mBundle,
     * the payload of the 702 load.
     */
    public static CommentsFragment newInstance(int title, int res, Bundle param2) {
        CommentsFragment fragment = new CommentsFragment();
        Bundle args = new Bundle();
        fragment.setTitle(title);
        fragment.setTitleIcon(res);
        args.putInt("param1_int", title);
        args.putInt("param2_int", res);
        args.putBundle("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Keeps this instance, with its adapter and list, across configuration changes.
        setRetainInstance(true);
        // The topic is taken from saved state only when it contains a param2 bundle that has a
        // topic.
        if(icicle != null && icicle.containsKey("param2")){
            Bundle param2 = icicle.getBundle("param2");
            if(param2.containsKey("topic")){
                mTopic = param2.getString("topic");
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come before super.onCreateView, which inflates getRootLayout().
        setRootLayout(R.layout.fragment_comments);
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void initViews() {
        // The super call runs first so mLoadingBox and mSubtitle are set before this class's own
        // views are set up.
        super.initViews();
        mAddButton = (FloatingActionButton)mainView.findViewById(R.id.addButton);
        mListLayout = (RecyclerView)mainView.findViewById(R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mContext));
        mListLayout.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mListLayout.setLayoutManager(mLayoutManager);

    }

    @Override
    protected void loadFragment(Bundle b) {
        mCode = b.getString("code");
        mTopic = b.getString("topic");
        // The button appears whenever the withButton key is present, whatever its value. Otherwise
        // its visibility stays as the layout sets it.
        if(b.containsKey("withButton") && mAddButton != null){
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the host activity is a BaseActivity. mTopic is read when the click
                    // happens, not when the listener is created.
                    BaseActivity bActvity = (BaseActivity)getActivity();
                    bActvity.openMessageDialog(mTopic, null);
                }
            });
        }
        Settings s = Settings.getInstance(getActivity());
        String email = s.getUserEmail();
        // With no stored email, only an info message is shown and no pull starts, so the loading
        // box is not shown either.
        if(email == null){
            Utils.showInfo(mContext, mContext.getString(R.string.request_failed));
        }else{
            loadComments(mCode, mTopic, email);
        }

    }


    protected void updateFragment(Bundle b) {
        mCode = b.getString("code");
        mTopic = b.getString("topic");

        Settings s = Settings.getInstance(getActivity());
        String email = s.getUserEmail();
        // Without an email the update does nothing. With one, the current list stays on screen
        // until new data arrives.
        if(email != null) {
            reloadComments(mCode, mTopic, email);
        }
    }

    private void loadUserProfile(UserComment ucomm) {
        Intent i = new Intent(mContext, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Builds a UserComment from Settings and marks it with myProfile set to true, so
     * ProfileActivity can tell it apart from another user's profile.
     */
    private void loadMyUserProfile() {
        UserComment ucomm = new UserComment();
        ucomm.setName(mSettings.getUserNickname());
        ucomm.setFeeduser(mSettings.getUserEmail());
        Intent i = new Intent(mContext, ProfileActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("UserComment", ucomm);
        bundle.putString("code", mCode);
        bundle.putBoolean("myProfile", true );
        i.putExtras(bundle);
        startActivity(i);
    }


    /**
     * A UserComment tag opens that author's profile. Any other tag, including null, opens the
     * current user's profile. The adapter receives this listener for both of its click slots.
     */
    View.OnClickListener mOtherAvatarlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() instanceof UserComment){
                UserComment ucomm = (UserComment) v.getTag();
                loadUserProfile(ucomm);
            }else{
                loadMyUserProfile();
            }
        }
    };


    /**
     * The adapter is cleared and the spinner shown before the request. The result arrives in
     * mRemoteOperationListener.onPullComments.
     */
    private void loadComments(String code, String topic, String email){
        if(mCommentRAdapter != null){
            ((CommentRecyclerAdapter)mCommentRAdapter).clear();
        }
        showLoadingBox();
        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    private void reloadComments(String code, String topic, String email){
        mFeedMan.pullGeneralComments(code, topic, email, mRemoteOperationListener);
    }

    /**
     * Null or empty data only hides the loading box and leaves the list unchanged. The topic is
     * queued only when a FeedUpdateService instance exists.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
        @Override
        public void onPullComments(Map<?, ?> data) {
            hideLoadingBox();
            if(data != null && !data.isEmpty()){
                loadData(data);
                Bundle b = new Bundle();
                b.putString("code", mCode);
                b.putString("topic", mTopic);
                if(FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().queueTopic(b);
                }
            }

        }

    };

    /**
     * Returns null for a null or empty list. loadData always passes at least one entry.
     */
    private CommentRecyclerAdapter loadCommentOnRecyclerList(List<Map<String, String>> data){
        CommentRecyclerAdapter commentAdapter = null;
        if(data != null && !data.isEmpty()) {
            commentAdapter = new CommentRecyclerAdapter(mContext, data, mOtherAvatarlistener, mOtherAvatarlistener);
        }
        return commentAdapter;
    }

    /**
     * Inserts at index 0 of the shared list. Off the main thread the list changes but the adapter
     * is not notified.
     */
    public void prependData(Map<String, String> data){
        if(mCommentsList != null && data != null){
            mCommentsList.add(0, data);
        }
        if(mCommentRAdapter != null && Looper.myLooper() == Looper.getMainLooper()) {
            ((RecyclerView.Adapter) mCommentRAdapter).notifyDataSetChanged();
        }
    }
    public void loadData(Map<?,?> data){
        List<Map<String, String>> comments = null;
        if(data != null && data.containsKey("COMMENTS")){
            try {
                // An empty or null COMMENTS value is replaced by a list with one placeholder map,
                // so an adapter is still built. Only a value that is not a List makes this cast
                // fail; comments then stays null and the screen is left as it was.
                comments = (List<Map<String, String>>) data.get("COMMENTS");
                if(comments == null || comments.isEmpty()){
                    comments = new ArrayList<Map<String,String>>();
                    Map<String, String> entry = new HashMap<String, String>();
                    entry.put("", "");
                    comments.add(entry);
                }
            } catch (ClassCastException e) {
            }

        }

        if(comments != null && !comments.isEmpty()) {
            mCommentsList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
            // Wraps the same list object that came from the pull, so the adapter and prependData
            // work on that list.
            mCommentsList = Collections.synchronizedList(comments);
            // The first load creates the adapter and attaches it. Later loads hand the new list to
            // the same adapter and attach it again only if the RecyclerView holds another one.
            if (mCommentRAdapter == null) {
                mCommentRAdapter = loadCommentOnRecyclerList(mCommentsList);
                if (mListLayout != null) {
                    mListLayout.setAdapter(mCommentRAdapter);
                }
            }else{
                ((CommentRecyclerAdapter)mCommentRAdapter).setData(mCommentsList);
                if (mListLayout != null && mListLayout.getAdapter() != mCommentRAdapter) {
                    mListLayout.setAdapter(mCommentRAdapter);
                }
            }

            // notifyDataSetChanged is called only on the main thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {

                ((RecyclerView.Adapter) mCommentRAdapter).notifyDataSetChanged();

            }
            if(mListLayout != null) {
                // Returns the view to the first entry after every load.
                mListLayout.scrollToPosition(0);
            }

        }
    }



}
