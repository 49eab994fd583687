/*
 * Shows a vertical, swipe-refreshable list of articles for one country code and category, or the
 * read-articles history when the category equals the localized history string. onCreateView calls
 * launchCategory, which posts message 701 to msgHandler; the handler wakes CategoryLauncherThread,
 * which loads localeFeedGroups from Settings off the UI thread and then runs loadLocaleChannels on
 * the UI thread to build an ArticleAdapter. Refreshes go through doUpdate and launchFeedLecture,
 * which queue a feed with FeedUpdateService. EventBus events enter msgHandler, and IDs 503, 504
 * and 514 rebuild the list through ReloadArticlesAfterDownload. localeFeedGroups and mAdapter are
 * written by worker threads and read on the UI thread, and a null mAdapter means the next load
 * rebuilds the list instead of just notifying it.
 */
package com.sellenor.afriquelive.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.sellenor.afriquelive.BaseActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.HistoryActivity;
import com.sellenor.afriquelive.ShuffleActivity;
import com.sellenor.afriquelive.adapters.ArticleAdapter;
import com.sellenor.afriquelive.config.Config;
import com.sellenor.afriquelive.config.Messages;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.models.CountryFeed;
import com.sellenor.afriquelive.net.FeedReader;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.uiutils.CustomTabs;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.afriquelive.uiutils.lib.ImageLoader;
import com.sellenor.afriquelive.utils.MarginDecoration;
import com.sellenor.afriquelive.utils.Utils;
import com.sellenor.camnews.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The instance is retained across configuration changes, so rootView, mListLayout and the launcher
 * thread survive and are reused when onCreateView runs again on a new activity.
 */
public class VertChannelsFragment extends Fragment {
    private static final String TAG = VertChannelsFragment.class.getName();

    RecyclerView mListLayout;
    ArticleAdapter mAdapter;
    FeedReader mFeedReader;
    CategoryLauncherThread mCategoryLauncherThread;

    private View rootView;
    /**
     * Replaced by the fragment arguments in onCreate. The value "home" (any case) selects the
     * grouped home layout, and the localized history string switches on history mode.
     */
    private String mCategory = "news";
    private String mCode = Config.LOCAL_CODE.toLowerCase();
    private String mName = null;
    private Context mContext;
    /**
     * Set when mCategory equals the localized history string. It picks the history layout, hides
     * the tag bar, stops swipe refresh from updating and makes loads read the already-read
     * articles.
     */
    private boolean isHistory = false;

    /**
     * Channel list read by the last launchFeedLecture call, either the home board feeds or the
     * channels of the current category.
     */
    List<HashMap<String, Object>> mFeedList = null;
    LayoutInflater mInflater = null;
    ViewGroup mContainer = null;
    Settings mSettings = null;
    CountryFeed selectedSectionMenuFeed = null;

    String currentListCategory = null;
    List<String> ChannelInDownload = Collections.synchronizedList(new ArrayList<String>());
    boolean hideSeparator = false;
    boolean uploading = false;
    AtomicBoolean refreshArticlesList = new AtomicBoolean(false);
    AtomicBoolean SndrefreshArticlesList = new AtomicBoolean(false);
    List<HashMap<String, Object>> categoriesOnBoard = null;
    View headerViewRoot = null;
    ImageLoader mImageLoader = null;

    int mLaunchCount = 0;
    String mSearch = null;
    AtomicInteger mReadFeedCount = new AtomicInteger(0);
    HashMap<String, List<HashMap<String, String>>> feedDb = new HashMap<>();
    List<HashMap<String, Object>> feedSectionViewOrder = new ArrayList<>();
    LinkedHashMap<String, LinearLayout> feedSectionViewList = new LinkedHashMap<>();
    HashMap<String, RelativeLayout> boardListView = new HashMap<>();

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each group map holds a "feeds" key whose value is a list of article maps. The list is saved
     * in the instance state when non-empty, and CategoryLauncherThread reuses it instead of
     * querying Settings again.
     */
    List<HashMap<String, Object>> localeFeedGroups = null;

    /**
     * Only ever set to true in this class, once the menu has been shown. After that, every
     * onResume refreshes the current adapter.
     */
    boolean isVisible = false;
    List<HashMap<String, String>> mArticlesList = null;
    SimpleAdapter mListViewAdapter = null;
    ImageView imBuffer = null;
    View markerView = null;

    /**
     * Sends popup submenu clicks through onOptionsItemSelected, so items in the section submenu
     * are handled by the same switch as action bar items.
     */
    PopupMenu.OnMenuItemClickListener subMenuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(android.view.MenuItem menuItem) {
            onOptionsItemSelected(menuItem);
            return true;
        }
    };

    /**
     * {@link ArticleAdapter.ArticleClickListener} interface.
     */
    ArticleAdapter.ArticleClickListener ArticleListener =
            new ArticleAdapter.ArticleClickListener() {

                // Opens an article: it copies every field of the feed map into an intent for
                // FeedViewActivity. Articles with a short or missing description go to a custom
                // tab instead.
                @Override
                public void onClick(Map<String, String> feed) {

                    String desc = feed.get("description");
                    String link = feed.get("link");
                    String cat = feed.get("category");

                    Intent i = new Intent(getActivity(), FeedViewActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("id", feed.get("id"));
                    i.putExtra("title", feed.get("title"));
                    i.putExtra("category", mCategory);
                    // The article's own category overrides the fragment category when present. For
                    // example, on the home list an article tagged "sports" is opened with category
                    // "sports" rather than "home".
                    if (cat != null && !cat.equals("")) {
                        i.putExtra("category", cat);
                    }
                    i.putExtra("maintitle", feed.get("maintitle"));
                    i.putExtra("code", mCode);
                    i.putExtra("pubdate", feed.get("pubdate"));
                    i.putExtra("link", feed.get("link"));
                    i.putExtra("logo", feed.get("logo"));
                    i.putExtra("image", feed.get("image"));
                    i.putExtra("favicon", feed.get("favicon"));
                    i.putExtra("description", feed.get("description"));
                    i.putExtra("subtitle", feed.get("subtitle"));
                    i.putExtra("encoding", feed.get("encoding"));
                    i.putExtra("seek", feed.get("seek"));
                    i.putExtra("DieOnDestroy", true);
                    if (feed.containsKey("media"))
                        i.putExtra("media", feed.get("media"));

                    // A description of 90 characters or fewer (or none) on API 15 or higher opens
                    // the link in a custom tab and returns. If openTab throws, nothing is shown.
                    // For example, 60 characters opens a tab, while 200 characters starts
                    // FeedViewActivity.
                    if (desc == null || desc.length() <= 90) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            try {
                                CustomTabs.openTab(mContext, link);
                            } catch (Exception e) {
                            }
                            return;
                        }
                    }
                    startActivity(i);
                    (getActivity()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }

            };
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. The command ID is read from the "MSG_ID" bundle entry, not from
     * msg.what.
     */
    final Handler msgHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {

            int msg_id = msg.getData().getInt("MSG_ID");
            String cat = msg.getData().getString("category");

            // A message naming a category is handled only if that category matches the fragment's
            // own, ignoring case. For example, "Sports" is handled by a "sports" fragment and
            // ignored by a "news" one. Messages from sendMessage carry no category and always
            // pass.
            if (mCategory == null || cat == null || cat.toLowerCase().equals(mCategory.toLowerCase())) {
                switch (msg_id) {
                    // Initial refresh and the feed-category launch request (508) both just restart
                    // the launcher thread through launchCategory.
                    case 509: {
                        Log.d(TAG, "MSG_REFRESH_LIST_INITIAL");
                        launchCategory();
                        break;
                    }
                    // 503 comes from search submit or collapse. It and 514 (like 504 below)
                    // rebuild the list from Settings with the current mSearch filter.
                    case 503:
                    case 514: {
                        Log.d(TAG, "MSG_REFRESH_LIST");
                        ReloadArticlesAfterDownload();
                        break;
                    }
                    case 506: {
                        Log.d(TAG, "msgHandler: MSG_LOAD_LOCAL_GROUP");
                        loadLocaleChannels(false);
                        break;
                    }
                    case 508: {
                        Log.d(TAG, "msgHandler: MSG_LAUNCH_FEED_CATEGORY");
                        launchCategory();
                        break;
                    }
                    // Both feed IDs pass the whole bundle to the update service queue. If the
                    // service instance is not running, the request is dropped.
                    case 202: {
                        if (FeedUpdateService.getInstance() != null) {
                            FeedUpdateService.getInstance().queueFeed(msg.getData());
                        }
                        break;
                    }
                    case 203: {
                        if (FeedUpdateService.getInstance() != null) {
                            FeedUpdateService.getInstance().queueFeed(msg.getData());
                        }
                        break;
                    }
                    case 504: {
                        ReloadArticlesAfterDownload();
                        break;
                    }
                    case 515:
                    case 516:
                        hideFeedLoadingProgressBar();
                        break;

                    // Needs mCategoryLauncherThread, which onCreateView creates before its first
                    // launchCategory call.
                    case 701: {
                        Log.d(TAG, "msgHandler: MSG_LAUNCH_CATEGORY: Code: " + mCode + " category: " + mCategory);
                        mCategoryLauncherThread.startUpdate();
                        break;
                    }
                    // Only the history list reloads on this ID. Other categories ignore it.
                    case 513: {
                        if (isHistory) {
                            launchCategory();
                        }
                        break;
                    }
                    case 518: {
                        showFeedLoadingProgressBar();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };
    View headerView = null;
    private TagView tagView;
    FrameLayout tagviewRoot;
    ImageView imTagToogle;

    /**
     * A non-empty "channel_category" argument wins over "feed_category". History mode is decided
     * here and again in onCreateView because the category can change from the saved state. If
     * EventBus registration fails, the error is swallowed and this fragment receives no events.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Log.d(TAG, "onCreate");
        if (getArguments() != null) {
            mCategory = getArguments().getString("feed_category");
            if (getArguments().containsKey("channel_category") && getArguments().getString("channel_category") != null
                    && !getArguments().getString("channel_category").equals("")) {
                mCategory = getArguments().getString("channel_category");
            }
            if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history)))
                isHistory = true;
            mCode = getArguments().getString("feed_code");
            mName = getArguments().getString("feed_name");
        }
        if (savedInstanceState != null) {
            // Restoring the groups lets CategoryLauncherThread skip the Settings query, because it
            // reloads only when the list is null or empty.
            localeFeedGroups = (List<HashMap<String, Object>>) savedInstanceState.getSerializable("localeFeedGroups");
        }
        try {
            EventBus.getDefault().register(this);
        } catch (Exception e) {
        }

        mSettings = Settings.getInstance(getActivity());
        mFeedReader = new FeedReader(getActivity());
        sendTracker();
    }

    /**
     * Saved state overrides the category and code from onCreate. The view is inflated only once
     * per retained instance. initViews must run before initTagGroup, which needs the tag views.
     * The launcher thread must exist before launchCategory, whose 701 message is handled later
     * through the handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the content view for this fragment
        Log.d(TAG, "onCreateView: PRE ");
        mInflater = inflater;
        mContainer = container;
        mContext = getActivity();

        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getString("feed_category");
            mCode = savedInstanceState.getString("feed_code");
        }
        if (mCategory != null && mCategory.equals(getActivity().getString(R.string.history))) {
            isHistory = true;
        }
        // History mode uses its own layout. That layout may lack the tag views, which initTagGroup
        // checks before use.
        if (rootView == null) {
            if (!isHistory)
                rootView = inflater.inflate(R.layout.vert_channels_fragment, container, false);
            else
                rootView = inflater.inflate(R.layout.history_channels_fragment, container, false);
            initViews();
        }
        // Only one launcher thread is started per fragment instance. It keeps running until
        // onDestroy interrupts it.
        if (mCategoryLauncherThread == null) {
            mCategoryLauncherThread = new CategoryLauncherThread();
            mCategoryLauncherThread.start();
        }
        setHasOptionsMenu(true);
        initTagGroup(false);
        launchCategory();
        Log.d(TAG, "onCreateView: POST ");
        return rootView;
    }

    /**
     * Interrupting the launcher thread ends its loop, either through the InterruptedException
     * thrown from wait or through its interrupted check.
     */
    @Override
    public void onDestroy() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        if (mCategoryLauncherThread != null) {
            mCategoryLauncherThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Builds a new tracker on each call and sends one event whose category, label and action are
     * the feed category, feed name and country code.
     */
    private void sendTracker() {
        Tracker tracker = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mCategory)
                .setLabel(mName)
                .setAction(mCode)
                .build());
    }

    /**
     * Rebuilds the category chips for mCode. With max true the longer active-category list is
     * used, otherwise the shorter one, and the toggle button switches between the two. Clicking a
     * chip asks FragmentsController for the fragment named by the chip text.
     */
    private void initTagGroup(boolean max) {
        //TagView
        if (tagView != null && tagviewRoot != null) {
            if (isHistory)
                tagviewRoot.setVisibility(View.GONE);
            tagView.removeAllTags();
            tagView.setOnTagClickListener(new OnTagClickListener() {
                @Override
                public void onTagClick(int position, Tag tag) {
                    FragmentsController.getInstance().getFragment(tag.text);
                }
            });

            imTagToogle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle state is the drawable ID stored as the view tag. initViews seeds
                    // it with ic_action_more so that this Integer cast has a value on the first
                    // click.
                    if ((Integer) imTagToogle.getTag() == R.drawable.ic_action_more) {
                        initTagGroup(true);
                        imTagToogle.setTag(R.drawable.ic_action_less);
                        imTagToogle.setImageResource(R.drawable.ic_action_less);
                    } else {
                        initTagGroup(false);
                        imTagToogle.setTag(R.drawable.ic_action_more);
                        imTagToogle.setImageResource(R.drawable.ic_action_more);
                    }
                }
            });

            List<String> mCategoryList = new ArrayList<>();
            if (max)
                mCategoryList = Settings.getInstance(mContext).getMaxCountryActiveCategoriesForMenu(mCode);
            else
                mCategoryList = Settings.getInstance(mContext).getMinCountryActiveCategoriesForMenu(mCode);
            String[] tags = mCategoryList.toArray(new String[0]);
            String myCat = mCategory;
            // Swaps the category key for its localized label so that it can match the chip text,
            // which is shown in the user's language. If the lookup fails, the raw category is
            // kept.
            if (Config.CATEGORY_STRING_RESOURCES.containsKey(myCat.toLowerCase())) {
                try {
                    myCat = mContext.getString(Config.CATEGORY_STRING_RESOURCES.get(myCat));
                } catch (Exception e) {
                }
            }
            if (myCat == null)
                myCat = mCategory;
            for (int i = 0; i < tags.length; i++) {
                Tag tag = new Tag(tags[i]);
                int prio_color = ResourcesCompat.getColor(getResources(), R.color.priorityColor, null);
                tag.tagTextColor = prio_color;
                tag.layoutColor = Color.WHITE;
                tag.layoutBorderColor = prio_color;
                tag.layoutBorderSize = 1f;
                tag.tagTextSize = 12f;
                // The current category's chip is highlighted by inverting its colors: white text
                // on the priority color. The match ignores case.
                if (myCat.toLowerCase().equals(tags[i].toLowerCase())) {
                    tag.tagTextColor = Color.WHITE;
                    tag.layoutColor = prio_color;
                }
                // Chips whose text equals the "less" string get slightly larger text than the
                // others (13 instead of 12).
                if (tags[i].equals(mContext.getString(R.string.less)) || tags[i].equals(mContext.getString(R.string.less)))
                    tag.tagTextSize = 13f;
                tagView.addTag(tag);
            }
        }
    }

    /**
     * Binds the views and sets up the article list.
     */
    protected void initViews() {

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.priorityColor,
                R.color.priorityColorAlterate,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        tagviewRoot = rootView.findViewById(R.id.tagviewRoot);
        tagView = rootView.findViewById(R.id.tagview);
        imTagToogle = rootView.findViewById(R.id.tagsToggle);
        if (imTagToogle != null) {
            imTagToogle.setTag(R.drawable.ic_action_more);
        }

        if (mListLayout == null) {

            mListLayout = rootView.findViewById(R.id.List);
            mListLayout.addItemDecoration(new MarginDecoration(getActivity()));
            mListLayout.setHasFixedSize(false);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mListLayout.setLayoutManager(layoutManager);

            // The spinner is cleared at once. Outside history, doUpdate then runs in the
            // background, and launchFeedLecture shows the spinner again if it queues a feed.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (isHistory) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        mSwipeRefreshLayout.setRefreshing(false);
                        doUpdate(false);
                    }
                }
            });
        }
    }

    /**
     * No menu is inflated in history mode, so the search item lookup can return null and the
     * search setup is skipped.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (!isHistory)
            inflater.inflate(R.menu.vert_channel_list_menu, menu);
        //Search
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem != null) {
            try {
                final SearchManager searchManager = (SearchManager) getActivity()
                        .getSystemService(Context.SEARCH_SERVICE);

                final SearchView searchView = (SearchView) menuItem.getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String key) {
                        // Only queries of at least three characters are applied: they are stored
                        // in mSearch and trigger a 503 reload. Returning false leaves the
                        // SearchView's default submit handling in place.
                        if (key != null && !key.equals("") && key.length() >= 3) {
                            mSearch = key;
                            sendMessage(503);
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // we don't care
                        return false;
                    }
                });
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Collapsing the search action, or closing the search view on older APIs, clears
                // mSearch and reloads the unfiltered list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            mSearch = null;
                            sendMessage(503);
                            return true;
                        }
                    });
                } else {
                    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                        @Override
                        public boolean onClose() {
                            mSearch = null;
                            sendMessage(503);
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
            } catch (NoSuchMethodError e) {
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Items that are not handled, action_submenu and action_reload return false, so the activity
     * may also see them. The terms, privacy and invitation items require the host to be a
     * BaseActivity. The first two swallow a failed cast, but the invitation item does not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_terms:
                try {
                    ((BaseActivity) getActivity()).openTerms();
                } catch (Exception e) {
                }
                return true;
            case R.id.action_privacy:
                try {
                    ((BaseActivity) getActivity()).openPrivacy();
                } catch (Exception e) {
                }
                return true;
            case R.id.action_share:
                ViewUtilities.shareGeneric(getActivity(), getString(R.string.market_link),
                        getString(R.string.share_app_store_text) + " -" +
                                getString(R.string.app_name) + "- " + getString(R.string.for_android),
                        getString(R.string.share_app_text));
                return true;
            case R.id.action_settings:
                launchSettings();
                return true;
            case R.id.action_history:
                launchHistory();
                return true;
            // Opens the shuffle screen with this fragment's category and code as extras.
            case R.id.ic_action_shuffle_dark: {
                Bundle b = new Bundle();
                b.putString("feed_category", this.getFeedCategory());
                b.putString("feed_code", this.getFeedCode());
                Intent intent = new Intent();
                intent.setClass(getActivity(), ShuffleActivity.class);
                intent.putExtras(b);
                startActivity(intent);
                (getActivity()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            }
            case R.id.action_mst_recent: {
                getMostRecent();
                return true;
            }
            case R.id.action_submenu:
                submenu(getActivity().findViewById(R.id.action_submenu));
                return false;
            case R.id.action_search: {
                return true;
            }
            case R.id.action_update: {
                doUpdate(true);
                return true;
            }
            case R.id.action_reload:
                return false;
            case R.id.action_invitation:
                ((BaseActivity) getActivity()).sendInvitationActivity();
                break;
        }
        return false;
    }

    /**
     * Asks the running update service to refresh every feed of mCode. If the service is not
     * running, nothing happens and no notice is shown.
     */
    private void getMostRecent() {
        if (FeedUpdateService.getInstance() != null) {
            FeedUpdateService.getInstance().doUpdate(mCode);
            Utils.showInfo(mContext, R.string.looking_for_recent_news);
        }
    }

    private void submenu(View v) {
        ViewUtilities.showSectionMenu(getActivity(), v, R.menu.vert_channels_submenu, subMenuItemListener);
    }

    private void launchSettings() {

    }

    /**
     * Always uses Config.LOCAL_CODE rather than mCode. The category is the history string, the
     * same value that puts this fragment into history mode.
     */
    private void launchHistory() {
        Bundle b = new Bundle();
        b.putString("feed_code", Config.LOCAL_CODE);
        b.putString("feed_category", this.getString(R.string.history));
        Intent intent = new Intent();
        intent.setClass(getActivity(), HistoryActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        (getActivity()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    String getFeedCode() {
        return mCode;
    }

    String getFeedCategory() {
        return mCategory;
    }

    /**
     * Show progressBar
     */
    private void showFeedLoadingProgressBar() {
        if (getActivity() != null) {
            (getActivity()).runOnUiThread(new Runnable() {
                public void run() {
                    if (!mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Hide progressBar
     */
    private void hideFeedLoadingProgressBar() {
        if (getActivity() != null) {
            (getActivity()).runOnUiThread(new Runnable() {
                public void run() {
                    if (mSwipeRefreshLayout.isRefreshing())
                        mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Posts asynchronously with only "MSG_ID" set. With no "category" entry, the handler's
     * category filter lets it through.
     */
    public void sendMessage(int message) {
        Message msg = msgHandler.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("MSG_ID", message);
        msg.setData(b);
        msgHandler.sendMessage(msg);
    }

    /**
     * Does no loading itself. Message 701 makes the handler wake the launcher thread on a later
     * pass of the looper.
     */
    public void launchCategory() {
        Log.d(TAG, "launchCategory Code: " + mCode + " category: " + mCategory);
        sendMessage(701);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            isVisible = true;
        }
    }

    /**
     * The synchronized modifier guards only the creation of the worker thread; the query itself
     * runs unsynchronized on that thread. mAdapter is cleared so loadLocaleChannels builds a new
     * adapter instead of only notifying the old one.
     */
    private synchronized void ReloadArticlesAfterDownload() {
        Log.d(TAG, "ReloadArticlesAfterDownload");
        Thread thread = new Thread() {

            private void doInBackground() {
                if (isHistory) {
                    localeFeedGroups = mSettings.getVerticalChannelsReadFromCategory(mCode);
                    mAdapter = null;
                } else if (mCategory.equalsIgnoreCase("home")) {
                    // On the home list the search term is used once and then cleared. Other
                    // categories keep filtering by mSearch until the search view collapses.
                    localeFeedGroups = mSettings.getAllHomeFeedGroupWithRelated(mCode, mSearch);
                    mAdapter = null;
                    mSearch = null;
                } else {
                    localeFeedGroups = mSettings.getVerticalChannelsFromCategory(mCode, mCategory.toLowerCase(), null, mSearch);
                    mAdapter = null;
                }
            }

            private void onPostExecute() {
                if (getActivity() != null) {
                    (getActivity()).runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "ReloadArticlesAfterDownload: Load in list");
                            loadLocaleChannels(false);
                        }
                    });
                }
            }

            // Queries on the worker thread first, then posts the adapter rebuild to the UI thread.
            public void run() {
                doInBackground();
                onPostExecute();
            }
        };
        thread.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Once the menu has been visible, resuming refreshes the list and picks up the current
     * Settings instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible) {
            mSettings = Settings.getInstance(getActivity());
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "onHiddenChanged hidden:" + hidden);
    }

    /**
     * Groups are saved only when non-empty, so an empty list is reloaded after restoration. The
     * code, category and name are saved so onCreateView can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (localeFeedGroups != null && !localeFeedGroups.isEmpty())
            outState.putSerializable("localeFeedGroups", (Serializable) localeFeedGroups);

        outState.putString("feed_code", this.mCode);
        outState.putString("feed_category", this.mCategory);
        outState.putString("feed_name", this.mName);
    }

    /**
     * If an adapter exists, only notifies it. Otherwise builds a flat list from localeFeedGroups.
     * If the groups are null or empty and no adapter exists, the list is left unchanged. A plain
     * category concatenates every group's feeds in order. Home and history regroup the articles by
     * their own "category" value, in first-seen order.
     */
    private void loadLocaleChannels(boolean doUpdateIfEmpty) {
        boolean emptyfound = false;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        } else if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
            Log.d(TAG, " ***************** loadLocaleChannels ****************");
            List<HashMap<String, String>> articleList = new ArrayList<>();

            Map<String, List<HashMap<String, String>>> articlesByCategory = new LinkedHashMap<>();

            for (HashMap<String, Object> map : localeFeedGroups) {
                List<HashMap<String, String>> feeds = (List<HashMap<String, String>>) map.get("feeds");
                if (!mCategory.equalsIgnoreCase("home") && !isHistory) {
                    articleList.addAll(feeds);
                    // emptyfound is overwritten for each group, so only the last group's feeds
                    // decide whether a forced update is requested.
                    if (feeds.isEmpty())
                        emptyfound = true;
                    else
                        emptyfound = false;
                } else {
                    for (int i = 0; i < feeds.size(); i++) {
                        HashMap<String, String> entry = feeds.get(i);
                        String cat = entry.get("category");
                        if (articlesByCategory.containsKey(cat)) {
                            articlesByCategory.get(cat).add(entry);
                        } else {
                            List<HashMap<String, String>> list = new ArrayList<>();
                            list.add(entry);
                            articlesByCategory.put(cat, list);
                        }
                    }
                }
            }

            // For home, each category contributes at most 15 articles; history keeps them all. For
            // example, home categories of 20, 5 and 15 articles give 15 + 5 + 15 = 35 entries.
            for (String key : articlesByCategory.keySet()) {
                List<HashMap<String, String>> list = articlesByCategory.get(key);
                int size = Math.min(list.size(), 15);
                if (isHistory)
                    size = list.size();
                for (int i = 0; i < size; i++) {
                    HashMap<String, String> entry = list.get(i);
                    if (i == 0) {
                        HashMap<String, String> separator = new HashMap<>();
                        separator.put("separator", Utils.capitalizeFirst(key));
                    }
                    articleList.add(entry);
                }
            }


            // Category lists always get a "footer" entry after the ads are placed. Home uses the
            // home_feed_card layout and no footer. History gets a footer only when it has
            // articles.
            if (!mCategory.equalsIgnoreCase("home") && !isHistory) {
                Log.d(TAG, "Load " + mCategory + ": articleList: " + articleList.size());
                loadAdViews(articleList);
                HashMap<String, String> footer = new HashMap<>();
                footer.put("footer", Utils.capitalizeFirst("--"));
                articleList.add(footer);
                mAdapter = new ArticleAdapter(getActivity(), articleList, ArticleListener);
            } else {
                Log.d(TAG, "Load Home: articleList: " + articleList.size());
                loadAdViews(articleList);
                if (isHistory && !articleList.isEmpty()) {
                    HashMap<String, String> footer = new HashMap<>();
                    footer.put("footer", Utils.capitalizeFirst("--"));
                    articleList.add(footer);
                }
                mAdapter = new ArticleAdapter(getActivity(), articleList, ArticleListener, R.layout.home_feed_card);
            }
            mListLayout.setAdapter(mAdapter);

            // A forced update follows only outside history, and only when the caller asked for it
            // and the last group had no feeds. The launcher thread passes true, while handler
            // reloads pass false.
            if (!isHistory) {
                if (emptyfound && doUpdateIfEmpty)
                    doUpdate(true);
            }
        }
    }

    /**
     * Static, so the counter is shared by every instance and each ad ID is distinct even when
     * UUIDs are reused across calls.
     */
    static int index = 0;

    /**
     * Inserts native ad entries into the list
     *
     * @param itemsList
     */
    private synchronized void loadAdViews(List<HashMap<String, String>> itemsList) {
        // Ad insertion
        try {
            if (getResources().getBoolean(R.bool.show_native_ads) && getResources().getBoolean(R.bool.show_ads)) {
                List<HashMap<String, String>> items = Collections.synchronizedList(itemsList);
                Iterator<HashMap<String, String>> iter = items.listIterator();
                while (iter.hasNext()) {
                    HashMap<String, String> m = iter.next();
                    if (m.containsKey("AdsViewType")) {
                        iter.remove();
                    }
                }
                // The bound is recomputed as ads grow the list, and an ad goes at each multiple of
                // 15 starting from 15. For example, 47 items give ads at 15 and 30. Fewer than 30
                // items give none, since 29 / 15 = 1.
                for (int i = 1; i < (items.size() / 15); i++) {
                    String uui = UUID.randomUUID().toString() + "-" + (index);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("AdsViewType", uui);
                    map.put("AdsIndex", "" + i);
                    items.add(i * 15, map);
                    index++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs launchFeedLecture on a new thread because it queries Settings and may block.
     */
    public void doUpdate(final boolean force) {
        Thread b = new Thread() {
            @Override
            public void run() {
                launchFeedLecture(force);
            }
        };
        b.start();
    }

    /**
     * EventBus calls this on the main thread, so the event reaches msgHandler's logic at once
     * instead of through the queue.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processEvent(Messages event) {
        if (event != null) {
            handleMessage(event.getId(), event.getPayload());
        }
    }

    /**
     * Handle message
     *
     * @param m_id
     * @param b
     */
    protected void handleMessage(int m_id, Bundle b) {
        Message msg = msgHandler.obtainMessage();
        msg.what = m_id;
        msg.setData(b);
        msgHandler.handleMessage(msg);
    }

    /**
     * Returns how many channels the home board or category has (0 when Settings returns null).
     * Only the first channel is queued with the update service because of the break below. The
     * spinner is shown when a feed was queued and hidden when the list is empty.
     */
    public int launchFeedLecture(boolean update) {
        Log.d(TAG, "launchFeedLecture code: " + mCode + " category: " + mCategory);
        mArticlesList = new ArrayList<>();
        if (mCategory.equalsIgnoreCase("home")) {
            mFeedList = mSettings.getVerticalHomeBoardFeed(mCode);
        } else {
            mFeedList = mSettings.getFeedChannels(mCode, mCategory.toLowerCase());
        }
        int countFeed = 0;
        if (mFeedList == null)
            return countFeed;
        countFeed = mFeedList.size();
        if (mFeedList.isEmpty()) {
            hideFeedLoadingProgressBar();
        } else {
            refreshArticlesList.set(true);
            mReadFeedCount.set(0);
            uploading = false;
            Iterator<HashMap<String, Object>> iterator = mFeedList.iterator();
            // only the first feed is queued
            while (iterator.hasNext()) {
                // Each channel map must have a String "category" and an integer "seek". Otherwise
                // the cast or the lowercase call throws on this worker thread.
                HashMap<String, Object> entry = iterator.next();
                String url = (String) entry.get("url");
                String name = (String) entry.get("name");
                String cat = ((String) entry.get("category")).toLowerCase();
                String hash = (String) entry.get("hash");
                int seek = (int) entry.get("seek");
                entry.get("lastUpdate");

                String code = mCode;

                uploading = true;
                // Records the channel's position in Settings before the feed is handed to the
                // service as a 203 request.
                mSettings.pushFeedPosition(code, name, cat);
                Log.d(TAG, "launchFeedLecture read " + name);
                Handler handler = this.getHandler();
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("MSG_ID", 203);
                b.putString("feed_name", name);
                b.putString("feed_url", url);
                b.putString("feed_category", cat);
                b.putString("feed_code", code);
                b.putString("hash", hash);
                b.putInt("seek", seek);
                if (FeedUpdateService.getInstance() != null) {
                    FeedUpdateService.getInstance().queueFeed(b);
                }
                break;
            }
            if (uploading)
                showFeedLoadingProgressBar();

            if (!uploading)
                hideFeedLoadingProgressBar();
        }
        return countFeed;
    }

    /**
     * A single worker that folds launch requests together. startUpdate replaces any pending
     * request with the current category, so several quick calls produce one load. The queued value
     * is discarded, and the work reads mCategory when it runs.
     */
    class CategoryLauncherThread extends Thread {
        private LinkedList<String> requestsLinkedList = new LinkedList<String>();
        List<String> mList = Collections.synchronizedList(requestsLinkedList);

        public CategoryLauncherThread() {
        }

        public void startUpdate() {
            synchronized (mList) {
                mList.clear();
                mList.add(mCategory);
                mList.notifyAll();
            }
        }

        private boolean mPaused;
        private Object mPauseLock = new Object();

        /**
         * Blocks while no request is pending, then removes one request and runs the load followed
         * by the UI update. Interrupting the thread ends the loop through InterruptedException.
         */
        public void run() {
            try {
                while (true) {
                    synchronized (mPauseLock) {
                        while (mPaused) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (mList.size() == 0) {/* Queue empty block until something added */
                        synchronized (mList) {
                            mList.wait();
                        }
                    }
                    if (mList.size() != 0) {
                        synchronized (mList) {
                            mList.remove(0);
                        }
                        doInBackround();
                        postProcessing();
                    }
                    if (Thread.interrupted()) { /* Thread may get interrupted to shut it down */
                        throw new InterruptedException();
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Casts mContext to an Activity, so it needs mContext from onCreateView. Sends message
         * 1001 to the handler registered with Settings, then loads the list with doUpdateIfEmpty
         * true.
         */
        private void postProcessing() {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Bundle b = new Bundle();
                    b.putInt("MSG_ID", 1001);
                    if (getActivity() != null) {
                        Settings.sendMessageToCurrenHandler(b);
                        loadLocaleChannels(true);
                    }
                }
            });
        }

        /**
         * History is reloaded on every request. Other categories query Settings only when
         * localeFeedGroups is null or empty, so a retained or restored list is shown without a new
         * query.
         */
        private void doInBackround() {
            if (isHistory)
                localeFeedGroups = mSettings.getVerticalChannelsReadFromCategory(mCode);
            else {
                if (localeFeedGroups == null || localeFeedGroups.isEmpty() || (localeFeedGroups != null && localeFeedGroups.isEmpty())) {

                    if (localeFeedGroups == null || (localeFeedGroups != null && localeFeedGroups.isEmpty())) {
                        if (mCategory.equalsIgnoreCase("home"))
                            localeFeedGroups = mSettings.getAllHomeFeedGroupWithRelated(mCode);
                        else {
                            if (!mCategory.equals(mName)) {
                            }
                            localeFeedGroups = mSettings.getVerticalChannelsFromCategory(mCode, mCategory.toLowerCase(), null);
                        }
                    }
                    // Scans for the first group with feeds. For example, groups with feed lists []
                    // and [a] stop at the second, so no update runs. If every group is empty, or
                    // there are no groups, a forced feed update starts.
                    List<HashMap<String, String>> feeds = null;
                    if (localeFeedGroups != null && !localeFeedGroups.isEmpty()) {
                        Iterator<HashMap<String, Object>> iterator = localeFeedGroups.iterator();
                        while (iterator.hasNext()) {
                            HashMap<String, Object> m = iterator.next();
                            feeds = (List<HashMap<String, String>>) m.get("feeds");
                            if (feeds != null && !feeds.isEmpty()) {
                                break;
                            }
                        }
                    }
                    if (feeds == null || feeds.isEmpty()) {
                        doUpdate(true);
                    }
                }
            }
        }
    }

    /**
     * Gives launchFeedLecture and other callers this fragment's message handler.
     */
    public Handler getHandler() {
        return msgHandler;
    }

}
