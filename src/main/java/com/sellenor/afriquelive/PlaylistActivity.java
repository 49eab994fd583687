/*
 * Shows the playlist kept in Settings and plays a chosen entry through the already running
 * PlaybackService. onCreate binds the views, reads the player's current station, installs the
 * click listener and loads the playlist on a background task. When the task finishes, it shows
 * either an empty message or the list with its icon context menu. A tap, or PLAY in the context
 * menu, goes through playRadio to listen, which updates titles in FragmentsController and
 * CountryActivity and sends the play signal.
 */
package com.sellenor.afriquelive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.uiutils.ViewUtilities;
import com.sellenor.camnews.R;

import java.util.ArrayList;
import java.util.HashMap;

import yuku.iconcontextmenu.IconContextMenu;

public class PlaylistActivity extends Activity {
 
	private static final String LOG_TAG = PlaylistActivity.class.getName();
	
	public static HashMap<String, HashMap<String, Object>> mediaDB =new HashMap<String, HashMap<String,Object>> ();
	public FeedManager fm;
	TextView textViewTitle;
	public String currentStation = null;
	public String stationDescription = null;
	public String currentBitrate = null;
	
	/**
	 * Filled by the background task. Click and menu handlers index it by list position, so the
	 * adapter's rows must keep this order.
	 */
	ArrayList<HashMap<String, String>> mRadios;
	public PlaylistActivity instance = null;
	/**
	 * Captured once in initPlayer. If the service was not running then, listen does nothing.
	 */
	static PlaybackService player;
	private String currentStationUrl;
	private View mainView = null;
	private Settings mSettings;
	ProgressBar loadingRadio;
	private boolean dataAvailable = false;
	private ListView mediaList;
	ImageView imBuffer = null;
	/**
	 * Set when the context menu opens and read when its PLAY item is chosen.
	 */
	HashMap<String, String> SelectedMedia = null;
	IconContextMenu cm = null;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.playlist_activity);
		
		//Set current view
		mainView = findViewById(R.id.mainLinearLayout);
		instance = this;
		mSettings = Settings.getInstance(this);
		fm = new FeedManager(this);
		
		mediaList= (ListView)mainView.findViewById(R.id.country_list);
		mediaList.setEmptyView(mainView.findViewById(R.id.loadingBox));
		loadingRadio = (ProgressBar) mainView.findViewById(R.id.progressBarLoading);
		imBuffer =(ImageView)mainView.findViewById(R.id.progressBuffer);
		
		setTitle(R.string.playlist);
		
        initPlayer(mainView);
       
        InitListener();
        
        getFavorites();
        ViewUtilities.updateStatusBarColor(this);
	}
	

	@Override
	public void onResume(){
		super.onResume();
		
		
	}

	/**
	 * Copies the running service's title and url so this screen knows what is already playing.
	 */
	private void initPlayer(View main_view) {
		
		//Find if service is already running yet
        player = PlaybackService.getInstance();
        if(player != null){
			currentStation = player.getCurrentTitle();
			currentStationUrl = player.getPlayedUrl();
        }
	}

	/**
	 * The context menu is registered only once the list has data.
	 */
	private void loadRadios(ArrayList<HashMap<String, String>> radios) {
		fm.loadRadiosPlaylist(mediaList, radios);
		registerForContextMenu(mediaList);//Context menu in Activity
		cm = new IconContextMenu(this, R.menu.playlist_ctx_menu);
		cm.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
			public void onIconContextItemSelected(MenuItem item, Object info) {
				onContextItemSelected(item);
			}
		});
		
	}
	
	@Override
	public void onDestroy(){
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
	}
	
	private void getFavorites() {
		
		Log.d(LOG_TAG, "getFavorites");
		// The playlist is read off the UI thread in doInBackground. onPostExecute then updates the
		// views on the UI thread.
		new AsyncTask<String, Integer, Integer>(){
			
        protected Integer doInBackground(String... code) {
			
			mRadios = mSettings.getPlayList();
			Log.d(LOG_TAG, "doInBackground mRadios: "+mRadios.toString());
			return null;
		}
		
		protected void onPostExecute(Integer res) {
        	if(mRadios.isEmpty()){
        		
        		showEmptyList();
        	}else{
        		Log.d(LOG_TAG, "onPostExecute loadRadios: ");
        		loadRadios(mRadios);
        		super.onPostExecute(res);
        	}
		} 	
		
		 }.execute();
		
	}
	
	private void playRadio(HashMap<String, String> aRadio) {
		
		if(aRadio != null){
			textViewTitle = (TextView) mainView.findViewById(R.id.textViewTitle);
			currentStation = (String) aRadio.get("name");
			currentBitrate = (String) aRadio.get("br");
		 	stationDescription =  (String) aRadio.get("description");
		 	currentStationUrl =  (String) aRadio.get("url");
		 	listen(currentStationUrl);
		 	
		}
	}

	/**
	 * Hides the spinner and replaces the list's empty view with the "no history" text.
	 */
	private void showEmptyList(){
		
		ProgressBar p = (ProgressBar)mainView.findViewById(R.id.progressBar1);
		p.setVisibility(View.GONE);
		TextView emptyTextView = (TextView)mainView.findViewById(R.id.empty);
		emptyTextView.setText(getString(R.string.no_history));
		mediaList.setEmptyView(emptyTextView);
	}

	/**
	 * Ignores empty or bare "http" URLs and a missing player. If the same url is already playing
	 * it returns. If another is playing, that one is stopped first. The title is "name -
	 * description" when a description exists, e.g. "A - B", and the url's hit count goes up after
	 * each play signal.
	 */
	protected void listen(String aUrl){
		
		if(aUrl!= null && !aUrl.equals("") && 
				!aUrl.equals("http://") &&
				!aUrl.equals("http:/") &&
				!aUrl.equals("http:") &&
				!aUrl.equals("http") &&
				player != null){
			
			  if(player.isPlaying()){
				if(!player.getPlayedUrl().contentEquals(aUrl)){
					player.sendStopSignal();
				}else{
					return;
				}
			}
			String station_title = currentStation;
			if(stationDescription != null && stationDescription.length()>0){
				station_title += " - "+stationDescription;
			}
			if(player !=null){
				FragmentsController.instance.setStationTitle(station_title);
				if(CountryActivity.instance !=null){
					CountryActivity.instance.setPlaying(station_title);
				}
				
			  player.setCurrentTitle(station_title);
			  player.setCurrentStationName(currentStation);
			  
			  player.sendPlaySignal(aUrl);
			
				mSettings.incrementHits(aUrl);
			
			}
		}
	}

	private void InitListener() {
		
		mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// The clicked position indexes mRadios directly.
				HashMap<String, String> aMedia = (HashMap<String, String>) mRadios.get(position);
			 	playRadio(aMedia);
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	 	// Only the media list opens this menu.
	 	if (view.getId()==mediaList.getId()) {
	 		super.onCreateContextMenu(menu, view, menuInfo);
	 		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
	 		SelectedMedia=mRadios.get(info.position);
	 		SelectedMedia.get("_id");
	 		// cm is made with the list in loadRadios; its choice comes back to onContextItemSelected.
	 		cm.show();
	 		
	 	}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only PLAY is handled here. Other items go to the default handling.
		switch (item.getItemId()) {
			case R.id.PLAY:
				playRadio(SelectedMedia);
				return true;
		 	default:
		 		return super.onContextItemSelected(item);
		}
	}
	


}
