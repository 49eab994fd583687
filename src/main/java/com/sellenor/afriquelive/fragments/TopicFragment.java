/*
 * Requests the topic list for a country code and the user's stored email, then shows the topic
 * names as tags, capped at seven plus a "see more" tag. Tapping a topic asks the host
 * CommentsActivity to load it. Tapping "see more" opens a dialog with every topic name, using the
 * same click listener. When no last topic is stored for the code, the first tag is loaded right
 * away.
 */
package com.sellenor.afriquelive.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopicFragment extends BaseFragment{

    private TagGroup mTopicTagGroup;
    /**
     * Replaced in onCreate when the saved param2 bundle holds both "room" and "topic".
     */
    String mTopic = "news";
    private Dialog mTopicsDialog;

    // just So i can reuse mTopicList
    List<Map<String,?>> mTopicList;
    /**
     * Labels currently shown in the main tag group, including "see more" when it was added.
     */
    String[] tags = null;

    public TopicFragment() {
    }


    public static TopicFragment newInstance(int title, int res, Bundle param2) {
        TopicFragment fragment = new TopicFragment();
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
        // The fragment instance is kept across configuration changes, so fields such as mTopicList
        // survive them.
        setRetainInstance(true);
        if(icicle!=null){
            // Only the saved state is checked here; the arguments set by newInstance are not read.
            if(icicle.containsKey("param2")){
                Bundle b = icicle.getBundle("param2");
                if(b.containsKey("room")&&b.containsKey("topic"))
                    mTopic = b.getString("topic");

            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_comments_topic);
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void initViews() {
        super.initViews();
        mTopicTagGroup = (TagGroup)mainView. findViewById(R.id.tag_group);
    }
    @Override
    protected void loadFragment(Bundle b) {
        mCode = b.getString("code");
        String email = Settings.getInstance(getActivity()).getUserEmail();
        // Without a stored email, an error notice is shown and no request is made.
        if(email==null)
            Utils.showInfo(mContext,mContext.getString(R.string.request_failed));
        else
            loadTopics(mCode,email);
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Receives the topics pulled from the server.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){

        @Override
        public void onPullTopics(Map<?, ?> data) {
            hideLoadingBox();
            // The loading box is hidden even when the response is empty; an empty or null map
            // changes nothing else.
            if (data != null && !data.isEmpty()) {
                if(mTopicTagGroup!=null)
                    mTopicTagGroup.setOnTagClickListener(mTagClickListener);
                loadData(data);
            }
        }

    };

    private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
        @Override
        public void onTagClick(String tag) {
            // The tag is matched against the localized "see more" text, so a topic with exactly
            // that name would open the dialog.
            if(tag.equals(mContext.getString(R.string.see_more)))
                showAllTopicsDialog(mTopicList);
            else {
                // Closes the all-topics dialog, if one was shown, before the host loads the topic.
                // The host must be a CommentsActivity.
                if(mTopicsDialog!=null)
                    mTopicsDialog.dismiss();
                ((CommentsActivity) getActivity()).loadTopic(tag);
            }
        }
    };

//-------------------------------------------------------------------------------------------------

    private void loadTopics(String code, String email) {
        showLoadingBox();
        mFeedMan.pullTopics(code, email, mRemoteOperationListener);
    }

    private void loadData(Map<?, ?> data) {
        // Only responses that contain TOPICS are shown. Each topic map supplies its label from the
        // "name" key.
        if (data == null || data.containsKey("TOPICS")) {
            mTopicList = (List<Map<String, ?>>) data.get("TOPICS");
            List<String> topList = new ArrayList<>();
            int i = 0, max = 7;
            boolean add_more = false;

            // Stops after the 7th name. If there are more than 7 topics, "see more" is appended.
            for (Map<String, ?> map : mTopicList) {
                topList.add((String) map.get("name"));
                // Example: 10 topics give 7 names plus "see more", 8 tags in all. Exactly 7 topics
                // give 7 tags and no "see more".
                if (++i >= max && mTopicList.size() > max) {
                    add_more = true;
                    break;
                }
            }
            if(add_more){
                topList.add(mContext.getString(R.string.see_more));
            }
            tags = topList.toArray(new String[]{});

            if (tags != null && tags.length > 0) {
                mTopicTagGroup.setTags(tags);
                mTopicTagGroup.setOnTagClickListener(mTagClickListener);
            }

            // With no stored last topic for this code, the first tag is opened. That tag can be
            // "see more" only when there are more than 7 topics, because it always comes last.
            String last_topic = Settings.getInstance(getActivity()).getLastTopic(mCode);
            if((last_topic==null||last_topic.equals("")) && tags.length > 0){
                ((CommentsActivity) getActivity()).loadTopic(tags[0]);
            }
        }
    }
//-------------------------------------------------------------------------------------------------
    private void showAllTopicsDialog(List<Map<String,?>> topics){
        mTopicsDialog = new Dialog(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.topics_dialog,null);
        Rect dialogDisplayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
        // The dialog is at least 80% as wide as the visible window. Example: a 1080 px frame gives
        // a minimum width of 864 px.
        rootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.8f));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Dialog_Afriquelive);

        builder.setView(rootView);
        String[] tags = new String[topics.size()];
        TagGroup mTopicTags = (TagGroup)rootView. findViewById(R.id.tag_group);
        int i = 0;
        // Lists every topic, not only the first seven. Because the dialog shares
        // mTagClickListener, picking one dismisses it through mTopicsDialog.
        for(Map<String, ?> map : topics){
            tags[i++] = (String) map.get("name");
        }
        mTopicTags.setTags(tags);
        mTopicTags.setOnTagClickListener(mTagClickListener);
        mTopicsDialog = builder.create();
        mTopicsDialog.setCancelable(true);
        mTopicsDialog.show();
    }
//-------------------------------------------------------------------------------------------------

}
