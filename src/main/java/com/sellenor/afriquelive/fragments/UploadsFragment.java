/*
 * Shows a user's uploaded media in a three-column grid. loadFragment reads the country code and a
 * UserComment from the bundle. It then asks the feed manager for the user's own media when
 * "myProfile" is present, or for public media otherwise, passing a room key derived from the user.
 * Results arrive in onPullComments, and the MESSAGES list is placed in a MediaAdapter.
 */
package com.sellenor.afriquelive.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenor.afriquelive.adapters.MediaAdapter;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;

import java.util.List;
import java.util.Map;

public class UploadsFragment extends BaseFragment {

    RecyclerView.Adapter mAdapter;
    /**
     * Declared here, so it hides the inherited field of the same name. This class sets and reads
     * only this one, in initViews and loadData.
     */
    RecyclerView mListLayout;

    public UploadsFragment() {
    }

    public static UploadsFragment newInstance(int title, int res, Bundle param2) {
        UploadsFragment fragment = new UploadsFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootLayout(R.layout.fragment_uploads);
        return super.onCreateView(inflater,container,savedInstanceState);
    }

        @Override
    public void initViews() {
        super.initViews();
        mListLayout = (RecyclerView) mainView.findViewById(R.id.list);
        mListLayout.addItemDecoration(new MarginDecoration(mContext));

        RecyclerView.LayoutManager layoutManager
                = new GridLayoutManager(mActivity,3);
        mListLayout.setLayoutManager(layoutManager);
    }

    @Override
    protected void loadFragment(Bundle b) {
        mCode = b.getString("code");
        mUComment = (UserComment) b.getSerializable("UserComment");
        // Without a UserComment, an error notice is shown and no request is made.
        if(mUComment==null)
            Utils.showInfo(mContext,mContext.getString(R.string.request_failed));
        else{
            // Only the presence of the key matters; its value is not read.
            if(b.containsKey("myProfile"))
                loadMyUploads(mUComment.getFeeduser(),mCode);
            else
                loadPublicUploads(mUComment.getFeeduser(),mCode);
        }
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Receives the uploaded media pulled from the server.
     */
    OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl(){

        @Override
        public void onPullComments(Map<?, ?> data) {
            hideLoadingBox();
            if (data != null && !data.isEmpty())
                loadData(data);
        }
    };
//-------------------------------------------------------------------------------------------------
    private void loadMyUploads(String email, String code){
        showLoadingBox();
        // The room key is derived from the feed user, which is passed in as the email.
        String roomCode = getRoomKey(email);
        mFeedMan.get_my_medias(code, email,null,roomCode, mRemoteOperationListener);
    }
    private void loadPublicUploads(String email, String code){
        showLoadingBox();
        String roomCode = getRoomKey(email);
        mFeedMan.get_public_medias(code, email,null,roomCode, mRemoteOperationListener);
    }

    private void loadData(Map<?, ?> data) {
        // Only responses carrying MESSAGES update the grid.
        if (data == null || data.containsKey("MESSAGES")) {
            List<Map<String,String>> list = (List<Map<String,String>>)data.get("MESSAGES");
            mAdapter = loadCommentOnRecyclerList(list);
            mListLayout.setAdapter(mAdapter);
        }
    }

//-------------------------------------------------------------------------------------------------
    private MediaAdapter loadCommentOnRecyclerList(List<Map<String,String>> data){
        // A null or empty list gives a null adapter, which leaves the grid empty when it is set.
        return (data == null || data.isEmpty())? null : new MediaAdapter(mContext, data, null, null);
    }
}
