/*
 * Shows the comments area for one country. The country code comes from settings, then from saved
 * state or intent extras, and the current topic ("room") is the last topic settings hold for that
 * code. getTopics either loads the fragments straight away or first pulls the topic list from the
 * server, when a share intent arrived or no topic is known. Loading adds a TopicFragment and a
 * one-page ViewPager holding a CommentsFragment. Room notifications go through msgHandler and
 * reload that fragment only for the open room. Shared images or videos go through a topic picker,
 * then a message dialog. An interstitial ad is requested about four seconds after creation.
 */
package com.sellenor.afriquelive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.BaseFragment;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.TopicFragment;
import com.sellenor.afriquelive.interfaces.OnRemoteOperationListenerImpl;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.TagGroup;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class CommentsActivity extends BaseActivity {
	
  private static final String TAG = CommentsActivity.class.getName();
  
	/**
	 * Maps a tab position to a spannable whose first character carries an ImageSpan; setUpTabStrip
	 * dims or brightens these icons.
	 */
	Map<Integer, SpannableStringBuilder> mTabsIcon = new HashMap<Integer, SpannableStringBuilder>();

	UserComment mUComment = null;
	
  /**
   * Set in onCreate and cleared in onDestroy, so other code gets null when no activity is alive.
   */
  public static CommentsActivity instance = null;
  
  Toolbar toolbar;
  
  FloatingActionButton mAddMessageButton;
  
	private InterstitialAd interstitialAd;
	
	View mSepLineTop; 
	
	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;
	
	/**
	 * The profile menu is inflated only while this is true.
	 */
	boolean mMyProfile = false;
	
	RelativeLayout mLoadingBox;
	
	/**
	 * Both views are null-checked, so calling this before they are found has no effect.
	 */
	protected void showLoadingBox(){
		if(mSepLineTop!=null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#ff99ac18"));
		if(mLoadingBox!=null)
			mLoadingBox.setVisibility(View.VISIBLE);
	}
	
	protected void hideLoadingBox(){
		if(mLoadingBox!=null)
			mLoadingBox.setVisibility(View.GONE);
		if(mSepLineTop!=null)
			mSepLineTop.setBackgroundColor(Color.parseColor("#161616"));
	}
	    
  /**
   * Both profile replies only hide the loading box; an empty or null reply returns early.
   */
  OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
    public void onGetProfile(Map<?, ?> data) {
      hideLoadingBox();
      if (null == data || (data != null && data.isEmpty())) {
        return;
      }
    }

    public void onGetPublicProfile(Map<?, ?> data) {
      hideLoadingBox();
      if (null == data || (data != null && data.isEmpty())) {
        return;
      }
    }
  };

	/**
	 * Message 1501 is posted by onCreate and triggers a non-forced interstitial load.
	 */
	Handler msgAdsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1501:
				loadAdsInt(false);
				break;
			default:
				break;
			}
		}
	};
	
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The id is read from the data bundle's MSG_ID, not from msg.what, so senders must put
			// it there.
			int msg_id = msg.getData().getInt("MSG_ID");

			switch (msg_id) {
			case 1000: // This is called when a message is
											// received.
				Bundle b = msg.getData().getBundle("PAYLOAD");
				// A missing PAYLOAD bundle or ROOM string ends handling without a reload.
				if (b == null) {
				  break;
				}
				
				String room = b.getString("ROOM");
				if (room == null) {
				  break;
				}
				
				// The room is checked again here because the last topic can change between
				// notifyRoom posting the message and this handler running.
				if (room.equals(CommentsActivity.this.getRoom())) {
					reloadTopic(room);
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		// init looks views up, so it has to run after setContentView.
		init();
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		
		instance = this;		
		// Default code; saved state or an intent extra named "code" overrides it below.
		mCode = Settings.getInstance(this).getLastSelectedCode();
		
		// A restored instance does not read the intent again, so mSendIntent stays null and
		// getTopics treats the visit as plain viewing rather than a share.
		if(savedInstanceState!=null){
			mActivityBundle = savedInstanceState;
			if(mActivityBundle!=null && mActivityBundle.containsKey("code"))
				mCode = mActivityBundle.getString("code");
		}else{
			mSendIntent = getIntent();
			if(mSendIntent!=null){
				mAction = getIntent().getAction();
				mType = getIntent().getType();
			}
			Bundle extras = getIntent().getExtras();
			if(extras!=null){
				mActivityBundle = extras;
				if(mActivityBundle!=null && mActivityBundle.containsKey("code"))
					mCode = mActivityBundle.getString("code");
			}
		}
		
		String country_name = Settings.getInstance(this).getCountryName(mCode);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		
		// The comments_area string gets the country name wrapped in <strong>, and Html.fromHtml
		// renders it bold.
		mTitle.setText(Html.fromHtml(String.format(getString(R.string.comments_area), "<strong>"+country_name+"</strong>")));
    
		// Guarantees the bundle passed to the fragments has both "topic" and "code", keeping any
		// values that came from the intent.
		if(mActivityBundle==null)
			mActivityBundle = new Bundle();
		if(mActivityBundle!=null){
			if(!mActivityBundle.containsKey("topic"))
				mActivityBundle.putString("topic", getRoom());
			if(!mActivityBundle.containsKey("code"))
				mActivityBundle.putString("code", mCode);			
		}
		
    // Start the upload service if it wasnt.
    if (null == UploadService.getUploadService()) {
      // The service is started only when getUploadService reports none running.
      startUploadService();
    }
    
		// If topic list from intent is empty, try the last selected topic then
    // fetc the list.
		getTopics(mActivityBundle);
    
		// Due at uptime plus 4000 ms, so about four seconds after creation the ads handler calls
		// loadAdsInt(false).
		msgAdsHandler.sendEmptyMessageAtTime(1501, SystemClock.uptimeMillis() + 4000); 
		
	}	
	
	String mAction = null;
	String mType = null;
	String mSendMimeType = null;
	Intent mSendIntent = null;
	Bundle mActivityBundle = null;
	
	List<BaseFragment> mFragments; 
	
  /**
   * Static, so the list outlives this activity; a later instance that finds it non-empty can skip
   * the server pull when handling a share.
   */
  static List<Map<String, ?>> mTopicList = null;
	  
	/**
	 * Records the media kind for the later message dialog; with known topics the user picks one,
	 * otherwise the fragments load with the current bundle.
	 */
	void handleSendImage() {
	    mSendMimeType = "image";
	    if(mTopicList!=null && !mTopicList.isEmpty()){
	    	showAllTopicsDialog(mTopicList);
			return;
	    }else{
	    	loadFragments(mActivityBundle);
	    }
	}
	  
	/**
	 * Same flow as handleSendImage, with the media kind set to "video".
	 */
	void handleSendVideo() {
	    mSendMimeType = "video";
	    if(mTopicList!=null && !mTopicList.isEmpty()){
	    	showAllTopicsDialog(mTopicList);
			return;
	    }else{
	    	loadFragments(mActivityBundle);
	    }
	}
	  
	public void onResume() {
		super.onResume();
	}
	
  @Override
  public void setTitle(CharSequence title) {
  }
  
  @Override
  protected Handler getMsgHandler() {
    return msgHandler;
  }
    
  protected void init() {
    mViewPager = (ViewPager) findViewById(R.id.pager);
    mLoadingBox = ((RelativeLayout) findViewById(R.id.loadingBox));

    mAddMessageButton = (FloatingActionButton) findViewById(R.id.addMessage);
    mAddMessageButton.setOnClickListener(new View.OnClickListener() {  
      @Override
      public void onClick(View v) {
        // The add button always targets the last topic saved for the current code.
        String topic = Settings.getInstance(mContext).getLastTopic(mCode);
        openMessageDialog(topic, null);
      }
    });
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    instance = null;  
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
    
	/**
	 * Does nothing when the show_ads resource is false; otherwise it requests an ad only when
	 * settings say one is due or force is set, and force also resets that setting.
	 */
	public void loadAdsInt(boolean force){
	  if(!CommentsActivity.this.getResources().getBoolean(R.bool.show_ads)) 
	    return;
	  
	  if(mSettings.shouldShowNewsInterstitialAds() || force){
	    
	    if(force)
	      mSettings.resetShowNewsInterstitialAds();	    
	    
	    String ID = CommentsActivity.this.getString(R.string.int_unit_id);

	    interstitialAd = new InterstitialAd(CommentsActivity.this);	      
	    interstitialAd.setAdUnitId(ID);
	    interstitialAd.setAdListener(new AdListener() {		
	      public void onAdLoaded() {
	        Log.d(TAG, "onAdLoaded");
	        // Show the ad when it's done loading.
	        if (interstitialAd.isLoaded()) {
	          interstitialAd.show();
	        } else {
	          Log.d(TAG, "Interstitial ad was not ready to be shown.");          
	        }
	      }
	      
	      @Override
	      public void onAdFailedToLoad(int errorCode) {
	      }
	    }); 
	    // Any exception while building or loading the request is swallowed, so a failure just
	    // means no ad.
	    try {				  
	      AdRequest adRequest_int = new AdRequest.Builder()
	          .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	          .addTestDevice("DFC48F317DEF1007D15CBF2B0D35EBE3")
	          .addTestDevice("8F6882B83D1B642B4C9D2C45B72D3E75")
	          .addTestDevice("08DB7E0E7FB0E011A06FA00C755A750C").build();
	      interstitialAd.loadAd(adRequest_int);
	    } catch (Exception e) {
	    }
	  }
	}
 
  public static CommentsActivity getInstance() {
    return instance;
  }
 
  /**
   * The room is not stored here; it is recomputed from settings each time, so changing the last
   * topic changes the room.
   */
  public String getRoom() {
    return Settings.getInstance(mContext).getLastTopic(mCode);
  }
  
  public Handler getMessageHandler() {
    return msgHandler;
  }
  
  /**
   * Can be called from other threads: the payload is wrapped with MSG_ID 1000 and posted to
   * msgHandler, which runs on the thread that created it. Rooms other than the current one are
   * dropped.
   */
  public void notifyRoom(String room, Bundle b) {
    if (room == null || !room.equals(this.getRoom())) {
      return;  
    }
    
    Handler msgHandler = CommentsActivity.this.getMessageHandler();
    Message msg = msgHandler.obtainMessage();
    Bundle local_b = new Bundle();
    local_b.putInt("MSG_ID", 1000);
    local_b.putBundle("PAYLOAD", b);
    msg.setData(local_b);
    msgHandler.sendMessage(msg);
    
  }
  
  /**
   * Saves the topic as the last one for this code, then sends 702 to the comments fragment. The
   * adapter is refreshed only on the main thread, which also updates the page title because
   * getPageTitle reads the last topic.
   */
  public void loadTopic(String topic) {
    Bundle b = new Bundle();
    b.putString("code", mCode);
    b.putString("topic", topic);
    Settings.getInstance(CommentsActivity.this).setLastTopic(mCode, topic);
    if (mCommentsFragment != null) {
      mCommentsFragment.sendMessage(702, b);
      if(Looper.myLooper() == Looper.getMainLooper())
        mAdapter.notifyDataSetChanged();        
    }
  }
    
  /**
   * Like loadTopic but sends 703 and leaves the saved last topic unchanged.
   */
  public void reloadTopic(String topic) {
    Bundle b = new Bundle();
    b.putString("code", mCode);
    b.putString("topic", topic);
    if (mCommentsFragment != null) {
      mCommentsFragment.sendMessage(703, b);
      if(Looper.myLooper() == Looper.getMainLooper())
        mAdapter.notifyDataSetChanged();        
    }
  }
  
  /**
   * Chooses among three paths. With a cached topic list and a share intent, it forks to the video
   * or image handler, then loads fragments. With a share intent but no cache, or no saved topic,
   * it pulls topics from the server first. Otherwise it loads fragments at once. For example, a
   * first visit with an empty last topic pulls the list, saves the first named topic and opens it.
   */
  private void getTopics(Bundle b) {
    if (mTopicList != null && !mTopicList.isEmpty() 
        && mSendIntent != null && mAction != null && mType != null) {
      if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
        // Fork
        if (mType.startsWith("video/"))
          handleSendVideo();
        else if (mType.startsWith("image/"))
          handleSendImage();
        // Runs even when the type is neither video nor image, so the comments still load.
        loadFragments(b);
      }
    } else {    
      String lastTopic = this.getRoom(); 
      
      if ((mSendIntent != null && mAction != null && mType != null) || (lastTopic == null || lastTopic.equals(""))) {
        Settings s = Settings.getInstance(this);
        String email = s.getUserEmail();
        OnRemoteOperationListenerImpl mRemoteOperationListener = new OnRemoteOperationListenerImpl() {
          public void onPullTopics(Map<?, ?> data) {
            hideLoadingBox();
            if (null == data || (data != null && data.isEmpty())) {
              return;
            }
            
            if (data.containsKey("TOPICS")) {
              // The reply replaces the static topic list.
              mTopicList = (List<Map<String, ?>>) data.get("TOPICS");          
              
              // Plain viewing: the first entry with a non-empty name becomes the last topic and is
              // opened; when no entry has a name, nothing is loaded.
              if (mSendIntent == null || mAction == null || mType == null) {
                // Load fragments for user viewing purpose...
                for (Map<String, ?> map : mTopicList) {
                  String first_topic = (String) map.get("name");
                  if(first_topic!=null && !first_topic.equals("")){
                    Settings.getInstance(mContext).setLastTopic(mCode,first_topic);
                    // The caller's bundle may hold an empty topic; the fragments open this one.
                    b.putString("topic", first_topic);
                    loadFragments(b);
                    break;
                  }          
                }
                
                return;
              }
              
              // Force load the fragment
              loadFragments(b);
              
              // For shares, the fragments are already loaded before the picker opens, so the
              // chosen topic can be reloaded into them.
              if (Intent.ACTION_SEND.equals(mAction) && mType != null) {
                // Fork
                if (mType.startsWith("video/"))
                  handleSendVideo();
                else if (mType.startsWith("image/"))
                  handleSendImage();
              }
            }
          }
        };
        // Shown before the request; the pull listener hides it when the reply arrives.
        showLoadingBox();
        mFeedMan.pullTopics(mCode, email, mRemoteOperationListener);
      } else {
        loadFragments(b);
      }
    }
  }
  
  TopicAdapter mAdapter = null;
  
    /**
     * Adds a TopicFragment to profil_container and builds a one-page pager for the
     * CommentsFragment, both from the same bundle. An IllegalStateException from the commit is
     * swallowed, so the pager is still set up.
     */
    protected void loadFragments(Bundle b) {
    
    /// Load the topic fragment.
    
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    try {
      ft.add(R.id.profil_container,  TopicFragment.newInstance(R.string.comments, R.drawable.ic_action_home, b)); 
      ft.commit();
    } catch (IllegalStateException e) {
      
    }
  
    mFragments = new ArrayList<BaseFragment>();    
    // Kept in a field so loadTopic and reloadTopic can send it messages; before this runs, those
    // calls do nothing.
    mCommentsFragment = CommentsFragment.newInstance(R.string.comments, R.drawable.ic_action_home, b);
    mFragments.add(mCommentsFragment);
    
    mAdapter = new TopicAdapter(getSupportFragmentManager(), mFragments);
    mViewPager = ((ViewPager) findViewById(R.id.pager));
    mViewPager.setAdapter(mAdapter);
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      
      public void onPageScrollStateChanged(int pos) {
        
      }
      
      public void onPageSelected(int pos) {
        // Each page change refreshes the tab icon alphas.
        setUpTabStrip(pos);
        
        String title = CommentsActivity.this.getString((mFragments.get(pos)).getTitle());
      }
      
      public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
        
      }
    });
    
    // The first page starts out selected.
    setUpTabStrip(0);
  }
  
  int mIntSelPos = 0;
  
  /**
   * The selected tab gets alpha 255 and the others 64, about a quarter of full opacity. Every
   * spannable in mTabsIcon must carry an ImageSpan at index 0, otherwise spans[0] throws.
   */
  public void setUpTabStrip (int pos) {
    Iterator<Integer> it = mTabsIcon.keySet().iterator();
    while (it.hasNext()) {
      Integer i = (Integer)it.next();
      SpannableStringBuilder sb = mTabsIcon.get(i);
      ImageSpan[] spans = sb.getSpans(0, 1, ImageSpan.class);
      Drawable drawable = spans[0].getDrawable();
      if (i.intValue() == pos) {
        mIntSelPos = i.intValue();
        // selected
        drawable.setAlpha(255);
        continue;
      }
      drawable.setAlpha(64);
    }
  }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		if(mMyProfile)
			getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
    
    // Handled items still pass to the superclass, whose result is returned.
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
              break;
      case R.id.action_profile:
        editProfile();
        break;
    }
    return super.onOptionsItemSelected(item);
  }
	
	private Dialog mTopicsDialog;
	
	/**
	 * Displays all existing topics if user has given a media file to share...
	 */
	private void showAllTopicsDialog(List<Map<String, ?>> topics){		
		// Replaced further down by the dialog the builder creates.
		mTopicsDialog = new Dialog(CommentsActivity.this);
	    
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View rootView = inflater.inflate(R.layout.topics_dialog, null);	
	    
	    Rect dialogDisplayRectangle = new Rect(); 
		Window window = getWindow();
		// The picker's minimum width is 80% of the visible frame; for a 1080 px wide frame that is
		// 864 px.
		window.getDecorView().getWindowVisibleDisplayFrame(dialogDisplayRectangle);
		
		//set width
		rootView.setMinimumWidth((int)(dialogDisplayRectangle.width() * 0.8f));
	   
	    AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this, R.style.Dialog_Afriquelive);
	    builder.setView(rootView);	    
	    
	    // Topic names become tags in list order; an entry with no name yields a null tag.
	    String[] tags = new String[topics.size()];
	    int i = 0;
	    for (Map<String, ?> map : topics) {
			String name = (String)map.get("name");
			tags[i] =  name;
			i++;
		}
	    
	    TagGroup tagGroup = (TagGroup) rootView.findViewById(R.id.tag_group);
	    tagGroup.setTags(tags);
	    tagGroup.setOnTagClickListener(mTagClickListener);
	    
	    mTopicsDialog = builder.create();
	    mTopicsDialog.setCancelable(true);
	    mTopicsDialog.show();		
	}
	
	/**
	 * Only reached from the share flow, since it reads the stream extra from mSendIntent. It saves
	 * the tag as the last topic, turns the shared Uri into a file path, opens the message dialog
	 * with the media kind, reloads the comments for that topic and closes the picker.
	 */
	private TagGroup.OnTagClickListener mTagClickListener = new TagGroup.OnTagClickListener() {
	    @Override
	    public void onTagClick(String tag) {
	    	Settings.getInstance(mContext).setLastTopic(mCode, tag);
	    	Uri imageUri = (Uri)mSendIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			String path = Utils.getRealPathFromURI(mContext, imageUri);			
			showMessageDialog(tag, path, mSendMimeType); // open message dialog
			
			if(mActivityBundle!=null)
				mActivityBundle.putString("topic", tag);
			reloadTopic(tag);
			if(mTopicsDialog!=null)
				mTopicsDialog.dismiss();
	    }
	};

  /**
   * Dispatches at once on the calling thread with msg.what set; because msgHandler switches on the
   * bundle's MSG_ID, b must carry that key for anything to happen.
   */
  @Override
  protected void handleMessage(int m_id, Bundle b) {
    Message msg = msgHandler.obtainMessage();
    msg.what = m_id;
    msg.setData(b);
    msgHandler.handleMessage(msg); // Assume it's called on the main thread.
  }
  
  /**
   * Pages are the given fragment list. Every page title is the current last topic, so titles
   * follow loadTopic.
   */
  class TopicAdapter extends FragmentPagerAdapter {
    private List<BaseFragment> mFragments;
    
    public TopicAdapter(FragmentManager fm, List<BaseFragment> fragments) {
      super(fm);
      this.mFragments = fragments;
    }
    
    @Override
    public Fragment getItem(int position) {
      BaseFragment f = mFragments.get(position);
      return f;
    }

    @Override
    public int getCount() {
      return this.mFragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
      String title = Settings.getInstance(mContext).getLastTopic(mCode);
      return title;
    }
  }

}
