/*
 * Runs radio playback as a bound Android service. listen() first resolves a station URL: it cuts
 * off text after a space, turns .flv into .mp3, or walks an M3U/M3U8 playlist to the first
 * reachable media entry. It then classifies the stream from the server's response headers in
 * detectStreamHeader() and starts either the AACPlayer path (listen_native) or the MultiPlayer
 * path (listenAlt). Player callbacks update the shared flags and call notifyState(), which sends a
 * Bundle keyed MSG_ID to every registered Handler and records the id for isPreparing().
 * startPlayer() and stopPlayer() move the blocking work onto new threads, and a phone-state
 * listener stops playback during a call and restarts currentUrl afterwards.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.sellenor.afriquelive.adapters.FeedManager;
import com.sellenor.afriquelive.utils.AsxParser;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.ArrayAACPlayer;
import com.spoledge.aacplayer.ArrayDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.chilicat.m3u8.Element;
import net.chilicat.m3u8.Playlist;

public class PlaybackService extends Service implements PlayerCallback,com.spoledge.aacplayer.PlayerCallback {
	
	/**
	 * Returns the instance stored by onCreate and cleared by onDestroy, so callers get null before
	 * creation or after destruction.
	 */
	public static PlaybackService getInstance() {
		return mInstance;}
	    
	private NotificationManager notificationManager;
	/**
	 * Non-null only while the MultiPlayer path is active; listen_native, listenAlt and nativeStop
	 * all clear it through stopAlt before starting or stopping anything.
	 */
	private static MultiPlayer multiPlayer = null;
	private static final String LOG_TAG = PlaybackService.class.getName();
	private static volatile String currentUrl = null;
	private static volatile String currentTitle = null;
	private static volatile String currentStationName = null;
	private static volatile String currentStationLogo = null;
	private static ArrayList<Handler> HandlerList = null;
	/**
	 * Candidate play URLs filled by detectStreamHeader from an ASX body or a [Reference] list;
	 * reset to null at the start of every probe and read by the 3000 case of listen.
	 */
	private static ArrayList<String> StreamASX = null;
	/**
	 * Value of the icy-br header from the last probe; listen_native parses it into the bitrate
	 * passed to playAsync.
	 */
	private static String streamBr = "";
	private static AACPlayer aacPlayer = null;
	/**
	 * Set by playerAudioTrackCreated and read by isPlayingAlt to get the MultiPlayer's real play
	 * state.
	 */
	static AudioTrack mAudioTrack = null;
	private static volatile String mStreamTitle = "";
	private static volatile String mStreamUrl = "";
	Thread mPlayThread;
	/**
	 * Set whenever a launch begins (with notify 109) and cleared by playerStarted, playerStopped,
	 * the exception callbacks and nativeStop; onUnbind will not stop the service while it is true.
	 */
	private boolean isPreparingNative = false;
	private boolean isBufferringNative = false;
	private boolean isRelauching = false;
	private FeedManager mFeedMan;
	//Store the number of bind
	private int bindCount = 0;
	private boolean isPausedInCall = false;
	private PhoneStateListener listener;
	private TelephonyManager telephonyManager;
	private ArrayList<View> bufferTVList = new ArrayList<View>();
	private Thread updateProgressThread;
	private boolean IsNativePlaying = false;
	/**
	 * Last buffer fill percentage from playerPCMFeedBuffer, sent under BUFFER with id 110.
	 */
	private float percent = 0;
	/**
	 * Last id passed to notifyState; only updated when at least a handler list exists, and
	 * isPreparing reads it.
	 */
	private int mLastMessage = 0;

	//Singleton instance, set in onCreate
	static PlaybackService mInstance = null;
	@Override
	public void onCreate() {
		// Published first so getInstance works for anything that runs during the rest of creation.
		mInstance = this;
		mFeedMan = new FeedManager(this);
		notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);
		
		Log.w(LOG_TAG, "Playback service created");

		// Any exception from the audio manager is swallowed so service creation always continues
		// to the call listener.
		try {
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int setVolume = (int)(maxVolume * 0.50f);

            int sysVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

			audio.setStreamVolume (AudioManager.STREAM_MUSIC, sysVol, 0);
		}catch (Exception e){

		}
		telephonyManager = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
		// While ringing or off-hook, playback that is running is stopped and isPausedInCall marks
		// it; when the line goes idle only a stream stopped this way is restarted, from
		// currentUrl, through startPlayer.
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						if (isPausedInCall) {
							isPausedInCall = false;
							startPlayer(currentUrl);
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if (isPlaying()) {
							stop();
							isPausedInCall = true;
						}
						break;
				}
			}
		};

		// Stays registered until onDestroy passes LISTEN_NONE for the same listener.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	/**
	 * Each bind increments bindCount and gets a new ListenBinder pointing at this service;
	 * onUnbind uses the count to decide when to stop.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		bindCount++;
		return new ListenBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {

		bindCount--;

		// The service stops itself only when the last client leaves and nothing is playing or
		// preparing; for example, bindCount going from 1 to 0 while a stream plays keeps it alive.
		if (!isPlaying() && bindCount == 0 && !isPreparingNative) {
			Log.w(LOG_TAG, "Will stop self");
			//Stop the service
			stopSelf();
		}

		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	/**
	 * True only when the most recent notified id is 109, the id each launch step sends; any later
	 * id such as 100, 101 or 102 makes it false.
	 */
	public synchronized boolean isPreparing () {
		//Derived from the last notified message
		return mLastMessage == 109;
	}

	/**
	 * Checks the MultiPlayer path first through its AudioTrack, then the AAC path, where
	 * preparing, started or relaunching all count as playing before the player is asked; with no
	 * player at all it falls back to isPreparing, so a launch between its 109 and player creation
	 * still reports true.
	 */
	public boolean isPlaying () {

		if (multiPlayer!=null) {
			return isPlayingAlt();
		}

		//Native player
		if (aacPlayer!=null) {
			if (isPreparingNative) {
				//Still preparing
				return true;
			}

			if (IsNativePlaying) {
				return true;
			}

			if (isRelauching) {
				//Currently relaunching if the stream failed.
				return true;
			}

			return aacPlayer.isPlaying();
		}

		//No player, return false.
		if (!isPreparing()) {
			//Not preparing
			return false;
		}

		//Don't conflict with preparing= true
		return true;
	}

	public synchronized boolean isBuffering () {
		return isBufferringNative;
	}

	public String getMetaStreamTitle () {
		return mStreamTitle;
	}

	public String getMetaStreamUrl () {
		return mStreamUrl;
	}

	public String getCurrentTitle () {
		return currentTitle;
	}

	public String getPlayedUrl () {
		
		return currentUrl;
	}

	public void setStationUrl (String url) {
		currentUrl = url;
	}

	public void setCurrentTitle(String currentTitle) {
		PlaybackService.currentTitle = currentTitle;
	}

	public String getCurrentStationName() {
		return currentStationName;
	}

	public synchronized void setCurrentStationName(String currentStationName) {
		PlaybackService.currentStationName = currentStationName;
	}

	public String getCurrentStationLogo() {
		return currentStationLogo;
	}

	public synchronized void setCurrentStationLogo(String currentStationLogo) {
		PlaybackService.currentStationLogo = currentStationLogo;
	}

	/**
	 * Synchronized on the same monitor as listen, so a stop waits for a running launch to finish;
	 * nativeStop already sends 101 and this sends it again.
	 */
	public synchronized void stop() {
		Log.d(LOG_TAG, "stop");

		//Stop both of the players.
		nativeStop ();

		//No user intervention. 
		notifyState(101);
		
	}

	/**
	 * Lets bound clients reach the service object directly through getService.
	 */
	public class ListenBinder extends Binder {
		public PlaybackService getService () {
			return PlaybackService.this;
		}
	}



	/**
	 * False until playerAudioTrackCreated has supplied a track, even if the MultiPlayer exists.
	 */
	private boolean isPlayingAlt() {
		return multiPlayer!=null && mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	/**
	 * The track is cleared with the player so isPlayingAlt cannot read the state of a track from a
	 * stopped player.
	 */
	private void stopAlt() {
		if (multiPlayer!=null) {
			multiPlayer.stop();
			multiPlayer = null;
			mAudioTrack = null;
		}
	}

	/**
	 * Tears down both players before creating the new one, so at most one player exists; deco goes
	 * to ArrayDecoder.create, and every caller in this class passes 8.
	 */
	private void listen_native (String url, int deco) {

		//Shutdown the old player if exists.
		if (aacPlayer!=null) {
			aacPlayer.stop(true);
			aacPlayer = null;
		}

		//Shutdown the alternative player
		stopAlt();

		aacPlayer = new ArrayAACPlayer(ArrayDecoder.create(deco), this, 3000, 1400);

		//Indicate preparing state
		isPreparingNative = true;
		notifyState(109);

		// An empty or missing bitrate leaves br at -1; "128" becomes 128, while a value such as
		// "128,64" fails to parse, is logged and also leaves -1.
		int br = -1;
		if (streamBr != null && !streamBr.equals("")) {
			try {
				br = Integer.parseInt(streamBr);
			}catch (NumberFormatException ex) {
				Log.w(LOG_TAG, "Wrong br: " + streamBr);
			}
		}

		// A failure from playAsync is only logged and sends no id here, so the last notified id
		// stays 109.
		try {

			if (aacPlayer != null) {
				aacPlayer.playAsync(url, br);
			}
		} catch (Throwable t) {
			Log.e(LOG_TAG, "Error starting stream: "+t);
		}
	}

	/**
	 * Sends a HEAD request and returns true only for status 200; any exception gives false.
	 * setFollowRedirects(false) is static, so it affects every HttpURLConnection in the process,
	 * and a redirect counts as unreachable here.
	 */
	public static boolean probeUrl (String URLName){
		//Check the Server status.
		boolean exists = false;
		try {
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con =
					(HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");

			exists = (con.getResponseCode() == HttpURLConnection.HTTP_OK);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return exists;
	}

	/**
	 * Runs on the thread made by startPlayer and blocks on network probes; being synchronized, two
	 * launches or a launch and stop() never overlap.
	 */
	public synchronized void listen(String url, boolean stream) throws IllegalArgumentException, IllegalStateException, IOException {
		// The station's own url, before the rewrites below; its listen-last entry is found by it.
		final String stationUrl = url;

		mStreamUrl = "";
		mStreamTitle = "";

		// Nothing is done only when the same URL is already playing on the AAC player; the same
		// URL on the MultiPlayer is launched again.
		if (currentUrl != null && url != null && currentUrl.equals(url) &&
				aacPlayer != null && aacPlayer.isPlaying()) {
			//Same url, already playing, nothing to do.

		}else {
			//Indicate preparing
			isPreparingNative = true;
			notifyState(109);

            if (url.contains(" ")){
                url = url.split(" ")[0].trim();
            }else if (url.contains(".flv")) {
                url = url.replace(".flv", ".mp3");
            }else if (url.endsWith(".m3u") || url.endsWith(".m3u8")) {

				//Extract the first url to play.
				try {
					String base_url = url;
					URI uri = new URI(base_url);
					String path = uri.getPath();
					String[] segments = path.split("/");
					String idStr = segments[segments.length-1];

					Playlist pl = Playlist.parse(
							new URL(url).openStream());

					if (pl != null) {
						List<Element> elements = pl.getElements();
						boolean url_found = false;
						// A break from the media branch leaves this loop directly, but a break in
						// the nested playlist loop only leaves the inner loop, so url_found stops
						// this one on its next pass; if no entry answers, url keeps the last
						// candidate tried.
						for (Element e: elements) {

							if (e == null) {
								continue;
							}

							if (url_found) {
								break;
							}

							//Try media
							if (e.isMedia()) {
								url = e.getURI().toString();
								if (!url.contains("http://") && !url.contains("https://") && idStr != null) {
									url = base_url.replace(idStr, url);
								}

								//Stop at the first reachable stream
								if (probeUrl(url)) {
									break;
								}
							}

							//Try playlist
							if (e.isPlayList()) {
								String p_url = e.getURI().toString();
								if (!p_url.contains("http://") && !p_url.contains("https://") && idStr != null) {
									p_url = base_url.replace(idStr, p_url);
								}

								Playlist sub_pl = Playlist.parse(new URL(p_url).openStream());
								List<Element> sub_elements = sub_pl.getElements();
								for (Element s_e: sub_elements) {
									if (s_e != null && s_e.isMedia()) {
										url = s_e.getURI().toString();
										if (!url.contains("http://") && !url.contains("https://") && idStr != null) {
											url = base_url.replace(idStr, url);
										}

										//Stop at the first reachable stream
										if (probeUrl(url)) {
											url_found = true;
											break;
										}
									}
								}
							}
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			Log.w(LOG_TAG, "listen()");
			// open new connection

			currentUrl = url;

			isRelauching = false;
			notifyState(109);

			int stream_type = detectStreamHeader(url);

			// 1000, 4000 and 9000 go to the MultiPlayer; 2000 goes to the AAC player with decoder
			// 8; 3000 plays an entry from StreamASX; 1001, 8000 and 8001 only notify 111, 200 and
			// 112.
			switch(stream_type) {

				case 1000: {
					//Use alternative player
					listenAlt(url);
					break;
				}

				case 1001: {
					//Server full type
					notifyState(111);
					break;
				}

				case 2000: {
					listen_native(url, 8);
					break;
				}

				case 3000: {

					String play_url = null;

					if (StreamASX != null) {
						for (int i = 0; i < StreamASX.size(); i++) {
							if (StreamASX.get(i).contains("mms")) {
								play_url = StreamASX.get(i);
								break;
							}else if (StreamASX.get(i).contains("mmsh")) {
								play_url = StreamASX.get(i);
								break;
							}else if (StreamASX.get(i).contains("asf")) {
								play_url = StreamASX.get(i);
								break;
							}else if (!StreamASX.get(i).contains("asx")) {
								play_url = StreamASX.get(i);
							}
						}
					}

					Log.w(LOG_TAG, "play_url: " + play_url);

					if (play_url != null){
						listen_native(play_url, 8);
					}

					break;
				}

				case 4000: {
					listenAlt(url);
					break;
				}

				case 8000: {
					//Unknown host error
					notifyState(200);
					break;
				}

				case 8001: {
					//IO Error
					notifyState(112);
					break;
				}

				case 9000: {
					listenAlt(url);
					break;
				}

				default:
					break;
			}

			//Sending to callback
			mFeedMan.postPlaylist(currentStationName, stationUrl);

			// Cleared after the launch; playerStarted or playerPCMFeedBuffer set it again once
			// audio arrives.
			IsNativePlaying = false;
		}
	}

	/**
	 * Stops both players first, then starts a MultiPlayer whose callbacks come back to this
	 * service; isPreparingNative stays true until a start, stop or exception callback clears it.
	 */
	private void listenAlt (String url) {

		stopAlt();

		//Agressive release of the old aac player
		if (aacPlayer != null) aacPlayer.stop(true);
		aacPlayer = null;

		isPreparingNative = true;
		notifyState(109);

		//Clear meta (start new)
		mStreamTitle = "";

		//Create player
		multiPlayer = new MultiPlayer(this, 1500, 700);
		multiPlayer.playAsync(url);
	}

	/**
	 * Clears metadata, stops both players and resets the playing and preparing flags before
	 * notifying 101; called from stop, whose lock it re-enters.
	 */
	private synchronized void nativeStop () {
		//Clear meta
		mStreamUrl = "";
		mStreamTitle = "";

		//Stop alternate player
		stopAlt();

		//Stop aac player
		if (aacPlayer!=null) {
			aacPlayer.stop(true);

			//Just to make sure.
			aacPlayer = null;
		}

		IsNativePlaying = false;

		isPreparingNative = false;

		//No user intervention.
		notifyState(101);
	}
			
	/**
	 * Waits up to three seconds for updateProgressThread after interrupting it, then drops the
	 * static player references; with HandlerList null, any later notifyState returns at once.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(LOG_TAG, "Service exiting");
		if (updateProgressThread != null) {
			updateProgressThread.interrupt();

			try {
				updateProgressThread.join(3*1000);
			}catch (InterruptedException ex) {
				Log.e(LOG_TAG, "", ex);
			}
		}


		//Stop media player
		if (aacPlayer != null) {
			aacPlayer.stop(true);
		}

		//Agressively release
		aacPlayer = null;
		mInstance=null;
		bufferTVList=null;
		StreamASX=null;
		HandlerList=null;
		mAudioTrack=null;
		stopAlt();
		multiPlayer=null;
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE) ;

	}

	/**
	 * Each Handler is registered once, and the list is created on first use.
	 */
	public void setHandler(Handler h) {
		if (HandlerList == null) HandlerList = new ArrayList<Handler>();
		if (HandlerList.contains(h) == false) HandlerList.add(h);
	}

	public void unsetHandler(Handler h) {
		if (HandlerList != null) HandlerList.remove(h);
	}

	/**
	 * Returns without recording the id when no handler list exists. Every message carries MSG_ID;
	 * 110 adds BUFFER and 210 adds StreamTitle and StreamUrl. Null entries are removed, and any
	 * exception ends the loop for the remaining handlers.
	 */
	public synchronized void notifyState(int msg_id) {

		Log.d(LOG_TAG, "aacPlayer: " + aacPlayer);
		Log.d(LOG_TAG, "multiPlayer: " + multiPlayer);
		
		if (HandlerList == null) {
			return;
		}
			

		int size = HandlerList.size();
		Log.d(LOG_TAG, "notify: " + msg_id);
		
		if (HandlerList == null) {

			return;
		}

		//Save last message
		mLastMessage = msg_id;

		for (int i = 0; i < size ; i++) {

			try {
				if (HandlerList != null && HandlerList.get(i) != null) {
					Handler mHandler = HandlerList.get(i);
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();

					b.putInt("MSG_ID", msg_id);

					//Add the buffer percentage
					if (msg_id == 110) {
						b.putFloat("BUFFER", percent);
					}

					if (msg_id == 210) {
						//Send meta to control panel
						b.putString("StreamTitle", mStreamTitle);
						b.putString("StreamUrl", mStreamUrl);
					}

					msg.setData(b);
					mHandler.sendMessage(msg);
				}else {
					if (HandlerList != null) {

						HandlerList.remove(i);
					}

				}
			}catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * Start and stop requests go through msgHandler, so startPlayer and stopPlayer run on the
	 * looper of the thread that constructed the service.
	 */
	public void sendPlaySignal (String url) {
		Bundle payload = new Bundle ();
		payload.putString("url", url);
		sendPrivateMessage(80090, payload);
	}

	public void sendStopSignal()
	{
		sendPrivateMessage(80091, null);
	}

	/**
	 * The payload is nested under PAYLOAD so that MSG_ID stays at the top level.
	 */
	private void sendPrivateMessage (int msg_id, Bundle payload) {
		Bundle b = new Bundle();

		b.putInt("MSG_ID", msg_id);

		if (payload != null) {
			b.putBundle("PAYLOAD", payload);
		}

		Message msg = msgHandler.obtainMessage();
		msg.setData(b);

		msgHandler.sendMessage(msg);
	}

	/**
	 * 80090 reads the url from PAYLOAD and starts it; 80091 stops; other ids are ignored.
	 */
	Handler msgHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			int msg_id 		 = msg.getData().getInt("MSG_ID");
			Bundle playload  = msg.getData().getBundle("PAYLOAD");
			
			
			switch (msg_id) {
			case 80090: {
				
				String url  = playload.getString("url");
				startPlayer(url);
				
				break;
			}
			
			case 80091: {
				stopPlayer();
				break;
			}
			default: break;
			}			
		}
	};

	/**
	 * Starts PlayerNotification with the startforeground action only when it has no instance, so
	 * repeated plays do not start it again.
	 */
	private void startPlayNotificationService() {

		//Start the play service. (for Notification)
		if (PlayerNotification.getInstance() == null) {
			Intent serviceIntent = new Intent(this, PlayerNotification.class);
			serviceIntent.setAction("com.sellenor.afriquelive.action.startforeground");
			startService(serviceIntent);
		}
	}

	/**
	 * A null url is ignored. Any previous launch thread is interrupted and replaced, and because
	 * listen is synchronized, a new launch waits until an earlier one has left it.
	 */
	public void startPlayer (final String url) {

		Log.d(LOG_TAG, "startPlayer: " + url);

		if (url == null) {
			return;
		}

		startPlayNotificationService();
		
		try {
			if (mPlayThread != null) mPlayThread.interrupt();
		} catch  (Exception e) {}
		
		mPlayThread = null;
		
		mPlayThread = new Thread () {

			// Only the three declared exception types are logged here; any other exception ends
			// this launch thread.
			private void doInBackground() {
				Log.d(LOG_TAG, "PlayLauncher: " + url);

				try {
					listen(url, true);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "Error Listining 1", e);
				} catch (IllegalStateException e) {
					Log.e(LOG_TAG, "Error Listining 2", e);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Error Listining 3", e);
				}
			}


			@Override
			public void run() {
				doInBackground();
			}
		};

		mPlayThread.start();
	}
	
	/**
	 * stop() runs on a separate thread and sends 101 once the players have stopped.
	 */
	public void stopPlayer() {
		// The stop thread waits on the service's lock, so when a launch is running the stop takes
		// effect after that launch returns.
		try {
			Thread playLauncher = new Thread () {
				@Override
				public void run() {
					Log.d(LOG_TAG, "stopPlayer: ");
					// The service's stop(): a bare stop() here is this Thread's own.
					PlaybackService.this.stop();
				}
			};
			
			playLauncher.start();

			if (mPlayThread != null) mPlayThread.interrupt();
		}catch (Exception e) {}
		
	}
	
	public int detectStreamHeader (String url) {

		//Important to pass the header test
		System.setProperty("http.agent", "VLC/2.1.3 LibVLC/2.1.3");
		System.setProperty("http.keepAlive", "false");

		//Reset br
		streamBr = "";
		HttpURLConnection cn = null;

		//Reset asx
		StreamASX = null;
		
		//Flag to make sure if a match is found.
		boolean match = false;

		int ret_Header = 9000;
		
		//Variable to specify if stream is asx
		boolean isASX = false;
		
		//mms and mmsh links skip the header detection
		if (url.startsWith("mmsh://")) {
			match = true;
			ret_Header = 2000;
		}else if(url.startsWith("mms://")) {
			match = true;
			ret_Header = 2000;
		}else if(url.contains("asx")){
			isASX = true;
        }

		//Probe the server headers

		if(!match) {
			try {
				if (isASX) {
					ret_Header = 3000;
				}

				// open new connection
				URL url2 = new URL(url);
				cn = (HttpURLConnection) url2.openConnection();
				cn.setRequestProperty("Icy-MetaData", "1");

				//Set connection timeout at 5s
				cn.setConnectTimeout(5*1000);
				cn.setReadTimeout(5*1000);
				cn.connect();

				//Get the header fields
				Map<String, List<String>> hdrs = cn.getHeaderFields();

				// A response without headers goes straight to the MultiPlayer.
				if (hdrs == null) {
					//No headers, use the alternative player
					return 1000;
				}

				//Probe the type of the link
				if (ret_Header == 9000){
					Set<Map.Entry<String, List<String>>> hdrSet = hdrs.entrySet();

					headerLoop:
					for (Map.Entry<String, List<String>> hdr : hdrSet) {

						String key = hdr.getKey();

						for (String val: hdr.getValue()) {

							String value = val;
							Log.d(LOG_TAG, "header: key=" + key + ", val=" + value);

							// The status line has a null key, so the server-full check runs before
							// the null-key skip; the content-type matches for aac (4000) and mpeg
							// (1000) end the whole scan.
							if (value != null && value.equalsIgnoreCase("ICY 400 Server Full")) {
								ret_Header = 1001;
								break headerLoop;
							}

							if (key == null) {
								continue;
							}

							if (key.toLowerCase().contains("content-type") && value.toLowerCase().contains("aac")) {
								ret_Header = 4000;
								break headerLoop;
							}

							if ((key.toLowerCase().contains("content-type") && value.toLowerCase().contains("mpeg"))) {
								ret_Header = 1000;
								break headerLoop;
							}

							// These matches only end the current header's values, so a later
							// header can still change the result; for example "video/x-ms-asf"
							// gives 2000.
							if (value.toLowerCase().contains("asf")) {
								ret_Header = 2000;
								break;
							}
							if (value.toLowerCase().contains("asp")) {
								ret_Header = 3000;
								break;
							}
							if (value.toLowerCase().contains("x-ms-")) {
								ret_Header = 2000;
								break;
							}
							if (value.toLowerCase().contains("asx")) {
								ret_Header = 3000;
								break;
							}

							//Extract out the Bitrate
							if (key.toLowerCase().contains("icy-br")) {
								streamBr = value;
								break;
							}
						}
					}
				}
			} catch (MalformedURLException e) {
				ret_Header = 8000;
			} catch (IOException e) {
				ret_Header = 8001;
			}

			//ASF and ASP streams: read the body to find the play list
			if ((ret_Header == 3000 ||
					ret_Header == 2000
			)) {
				//Check ASX
				ByteArrayOutputStream bos = new ByteArrayOutputStream ();

				try {
					BufferedInputStream buffer = new BufferedInputStream(cn.getInputStream(), 12 * 1024);

					// Read the BufferedInputStream, skipping control characters
					int c = 0;
					while (bos.size() < 12 * 1024 && (c = buffer.read()) != -1) {
						if(c >= 32)
							bos.write(c);
					}
					bos.close();
				} catch (IOException e) { }

				String r = bos.toString();

				// Lowercase href attributes are turned into HREF before the text is handed to
				// AsxParser; a null result falls back to 2000.
				if (r.contains("ASX")) {
					
					String Stream = r.trim().replaceAll("href", "HREF");
					StreamASX = new AsxParser().parsing(Stream);
					if (StreamASX == null) {
						//Cannot parse.
						ret_Header = 2000;
					}else {
						ret_Header = 3000;
					}
				}else if(r.contains("[Reference]")) {
					
					String Stream = r.trim().replace("[Reference]", "").trim().replace("Ref1=", " ").trim().replace("Ref2=", " ").trim().replace("BaseURL=", " ");
					String[] temp = Stream.split(" ");
					
					if (temp != null) { 
						StreamASX = new ArrayList<String>();
						for (int i = 0 ; i < temp.length ; i++) {
							StreamASX.add(temp[i].trim());
						}
					}
					
					if (StreamASX == null) {
						//Cannot parse.
						ret_Header = 2000;
					}else {
						ret_Header = 3000;
					}
				}else{
					//Neither an ASX nor a reference list
					ret_Header = 2000;
				}
			}
		}

		return ret_Header;
	}

	/**
	 * Clears the preparing and buffering states and sends 100, which also makes isPreparing false.
	 */
	@Override
	public void playerStarted() {
		IsNativePlaying = true;
		isBufferringNative = false;
		Log.d(LOG_TAG, "------------------- playerStarted -----------------");
		isPreparingNative = false;
		notifyState(100);
	}

	/**
	 * The percentage is the buffered share of the capacity: 700 ms of 1400 ms gives 50.0, sent
	 * under BUFFER with 110.
	 */
	@Override
	public void playerPCMFeedBuffer(boolean isPlaying,
									int audioBufferSizeMs, int audioBufferCapacityMs) {
		IsNativePlaying = true;
		percent = ((float)audioBufferSizeMs/audioBufferCapacityMs)*100;
		isBufferringNative = true;
		notifyState(110);
	}

	/**
	 * Clears every playback flag and sends 101.
	 */
	@Override
	public void playerStopped(int perf) {
		IsNativePlaying = false;
		isPreparingNative = false;
		isBufferringNative = false;
		Log.d(LOG_TAG, "------------------- playerStopped -----------------");
		notifyState(101);
	}

	/**
	 * With decoder 4 or 8 the player is stopped with stop(false) and released, and the method
	 * returns early; any other decoder is stopped with stop(true). Both paths end with 102.
	 */
	@Override
	public void playerException(Throwable t) {
		Log.d(LOG_TAG, "------------------- playerException -----------------");
		IsNativePlaying = false;
		isPreparingNative = false;
		isBufferringNative = false;

		if (aacPlayer != null) {
			// get set-up decoder
			int decoder = aacPlayer.getDecoder();
			if (decoder == 4 || decoder == 8) {
				aacPlayer.stop(false);
				aacPlayer = null;
				isRelauching = false;
				notifyState(102);
				return;
			}
			Log.d(LOG_TAG, "shutdown aacPlayer");
			aacPlayer.stop(true);
			aacPlayer = null;
		}
		isBufferringNative = false;
		IsNativePlaying = false;
		isPreparingNative = false;
		notifyState(102);
	}

	/**
	 * Clears playing and preparing, releases the AAC player if any, and sends 102.
	 */
	@Override
	public void androidPlayerException(Throwable t) {
		Log.d(LOG_TAG, "------------------- androidPlayerException -----------------");
		IsNativePlaying = false;
		isPreparingNative = false;
		if (aacPlayer != null) {
			aacPlayer.stop(true);
			aacPlayer = null;		//Agressively release
		}
		notifyState(102);
	}

	/**
	 * Empty or null values are ignored and send no 210, but any non-null key still posts the
	 * current station and metadata to FeedManager.
	 */
	@Override
	public void playerMetadata(String key, String value) {
		Log.d(LOG_TAG, "Metadata: " + key + ": " + value);
		
		if (key != null) {
			if (key.equals("StreamTitle")) {
				if (value != null && !value.equals("")) {
					mStreamTitle = value;
					notifyState(210);
				}
			}else if(key.equals("StreamUrl")) {
				if (value != null && !value.equals("")) {
					mStreamUrl = value;
					notifyState(210);
				}
			}

			//Update subscription
			mFeedMan.postStreamMeta(currentStationName, currentUrl, mStreamTitle, mStreamUrl);
		}
	}

	/**
	 * Kept so isPlayingAlt can read this track's play state; stopAlt and onDestroy clear it.
	 */
	@Override
	public void playerAudioTrackCreated(AudioTrack at) {
		//Useful for the progress function
		mAudioTrack = at;
	}

}
