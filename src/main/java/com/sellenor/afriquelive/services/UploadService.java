/*
 * Uploads queued comment requests one at a time on a background worker thread and reports each
 * upload's status in one shared notification. Callers add requests through enqueueComment, which
 * appends to a shared LinkedList and wakes the CommentsLoader thread. The worker peeks at the
 * head, posts it through FeedAgent with a progress listener, and removes it once the server gives
 * an answer. Both the worker and the listener report events by sending Messages to mHandler, which
 * updates the notification using one shared builder. The static _singleton is set in onCreate and
 * cleared in onDestroy, and the handler drops any message that arrives once it is null.
 */
package com.sellenor.afriquelive.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FeedViewActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.net.CountingFileRequestBody;
import com.sellenor.afriquelive.net.FeedAgent;
import com.sellenor.camnews.R;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadService extends Service {
    private final static String LOG_TAG = UploadService.class.getName();
    /**
     * Used as the maximum in setProgress, so the listener's values are shown as a share of 100.
     */
    private static int MAX_PROGRESS = 100;

    private NotificationManager mNfMgr;
    /**
     * Every status uses this notification id, so each notify call replaces the previous
     * notification instead of adding another.
     */
    private final int EVENT_NOTIFICATION = 1000;
    private final int EVENT_CHECK_WORK = 2000;
    private final int EVENT_UPLOAD_STARTED = 3000;
    private final int EVENT_UPLOAD_FINISHED = 3001;
    private final int EVENT_UPLOAD_FAILED = 3002;
    private final int EVENT_UPLOAD_PROGRESS = 3003;
    private final int EVENT_WORKER_DONE = 3004;
    private final int EVENT_UPLOAD_ABORTED = 3005;

    public static String NAMESPACE="com.grassfieldsoft.hiphopandsoul";

    /**
     * The request at the head of the queue while it is being uploaded; only the worker thread
     * writes it.
     */
    private HashMap<String,String> mCurrentComment=null;
    /**
     * Also serves as the monitor for wait/notifyAll between enqueueComment and the worker; an item
     * stays here until the server answers it.
     */
    private LinkedList<Map<String,String>> mCommentList=new LinkedList<Map<String,String>>();
    private FeedAgent mFeedAgent;
    /**
     * The last path segment of the current item's media_filename; the handler reads it to build
     * the notification text.
     */
    private String mMediaFilename;
    /**
     * One thread per service instance, because work() only starts it while it is still in the NEW
     * state.
     */
    CommentsLoader commentUploaderThread=new CommentsLoader();
    /**
     * Built lazily and then reused, so settings from earlier notify calls, such as
     * setAutoCancel(true), carry over unless a later call overwrites them.
     */
    private NotificationCompat.Builder mBuilder=null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * The worker reads and resets this flag after each upload attempt; when it was set, the worker
     * clears the whole queue.
     */
    private AtomicBoolean mAbortUpload=new AtomicBoolean(false);
    /**
     * Created while the service is being constructed, so it is bound to the main looper and all
     * notification updates run on the main thread.
     */
    private Handler mHandler= new Handler(){
        @Override
        public void handleMessage(Message m)
        {
            // Messages still queued after onDestroy has cleared _singleton are ignored here.
            if (_singleton == null) {
                return;
            }
            switch(m.what)
            {
                case 10005050:
                    work();
                    break;
                case EVENT_UPLOAD_STARTED:
                    // Replaces the literal "%s" in the string resource with the file name, rather
                    // than using String.format.
                    String contentText=_singleton.getResources().getString(R.string.upload_text_uploading).replace("%s",mMediaFilename);
                    _singleton.mNfMgr.notify(EVENT_NOTIFICATION,
                            _singleton.getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setContentInfo("")
                                    .setProgress(0,0,false)
                                    .setOngoing(true)
                                    .setSmallIcon(R.drawable.ic_upload).build());
                    break;
                case EVENT_UPLOAD_FAILED:
                    contentText=_singleton.getResources().getString(R.string.upload_text_failed);
                    _singleton.mNfMgr.notify(EVENT_NOTIFICATION,
                            _singleton.getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setProgress(0,0,false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.drawable.ic_upload_error).build());
                    break;

                case EVENT_UPLOAD_ABORTED:
                    contentText=_singleton.getResources().getString(R.string.upload_text_aborted);
                    _singleton.mNfMgr.notify(EVENT_NOTIFICATION,
                            _singleton.getNotificationBuilder()
                                    .setContentText(contentText)
                                    .setProgress(0,0,false)
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSmallIcon(R.drawable.ic_upload_error).build());
                    break;
                case EVENT_UPLOAD_PROGRESS:
                    UploadService.this.updateProgress(m.arg1);
                    break;
                case EVENT_UPLOAD_FINISHED:
                // The "done" notification appears only once the queue is empty; if items remain,
                // the next item's "uploading" notification follows instead.
                case EVENT_WORKER_DONE:
                    if(UploadService.this.mCommentList.size()==0) {
                        Log.d(LOG_TAG, "Worker thread finished, all videos uploaded");
                        contentText = _singleton.getResources().getString(R.string.upload_text_done);
                        _singleton.mNfMgr.notify(EVENT_NOTIFICATION,
                                _singleton.getNotificationBuilder()
                                        .setContentText(contentText)
                                        .setProgress(0, 0, false)
                                        .setOngoing(false)
                                        .setAutoCancel(true)
                                        .setSmallIcon(R.drawable.ic_upload_success).build());
                    }
                    break;
            }
        }
    };


    private static UploadService _singleton=null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before work() so that the handler and getNotificationBuilder can use it.
        _singleton = this;
        Log.d(LOG_TAG, "UploadService started.");
        mNfMgr=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mFeedAgent=new FeedAgent(this);
        // The worker starts immediately and blocks in wait() until the first request is enqueued.
        work();
    }

    public static UploadService getUploadService(){
        return _singleton;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky, so the system does not recreate the service after killing it, and the queue
        // exists only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The interrupt makes the worker's wait() or sleep() throw InterruptedException, which
        // run() catches, ending its loop.
        commentUploaderThread.interrupt();
        // Discards status and progress messages that have not been handled yet.
        mHandler.removeCallbacksAndMessages(null);
        _singleton = null;
        super.onDestroy();
    }

    /**
     * Both values are in milliseconds, and startTime begins at 0.
     */
    long startTime, elapsedTime = 0L;

    // Refreshes the progress notification at most roughly every 900 ms
    private void updateProgress(int newValue) {
        // On the first call startTime is 0, so elapsedTime becomes the current epoch time and the
        // next call always posts. After that the runnable resets both values, and any value
        // arriving within 900 ms only refreshes elapsedTime, so that value is never shown.
        if (elapsedTime > 900){
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The service may have been destroyed before this runnable runs.
                    if (mMediaFilename!=null && _singleton!=null){
                        String contentText=_singleton.getResources().getString(R.string.upload_text_uploading).replace("%s",mMediaFilename);
                        _singleton.mNfMgr.notify(EVENT_NOTIFICATION,
                                _singleton.getNotificationBuilder()
                                        .setContentText(contentText)
                                        .setProgress(MAX_PROGRESS, newValue, false).build());
                        startTime = System.currentTimeMillis();
                        elapsedTime = 0;
                    }
                }
            });

            Log.d("Andrognito", newValue + " Progress");
        } else {
            elapsedTime = new Date().getTime() - startTime;
        }
    }

    protected Message getMessage(int call)
    {
        // obtainMessage takes a Message from the pool that already targets mHandler.
        Message m = mHandler.obtainMessage(call,null);
        return m;
    }
    /**
     * The worker thread calls this to hand events to the handler's thread; arg1 carries the
     * progress percentage.
     */
    public void sendPrivateMessage(int msg_id,int arg1,int arg2){
        Message m =getMessage(msg_id);
        m.arg1=arg1;
        m.arg2=arg2;
        m.sendToTarget();
    }

    /**
     * Forwards each progress value as a message, so updateProgress runs on the handler's thread
     * and not on the thread writing the request body.
     */
    CountingFileRequestBody.ProgressListener mCommentProgresslistener=new CountingFileRequestBody.ProgressListener() {
        @Override
        public void transferred(int progress) {
            sendPrivateMessage(EVENT_UPLOAD_PROGRESS,progress,0);
        }
    };

    private NotificationCompat.Builder getNotificationBuilder(){
        if (mBuilder==null){
            mBuilder=new NotificationCompat.Builder(this);
            Intent intent=new Intent(this,FragmentsController.class);
            // Tapping the notification opens FragmentsController, using request code 0 and no
            // flags.
            PendingIntent pIntent=PendingIntent.getActivity(this,0,intent,0);

            mBuilder
                    .setAutoCancel(false)
                    .setContentTitle(_singleton.getResources().getString(R.string.upload_title))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_upload)
                    .setGroup(this.NAMESPACE)
                    .setContentIntent(pIntent)
            ;
        }
        return mBuilder;
    }
    private void work(){
        // A Thread can be started only once, and this check stops repeated calls from
        // enqueueComment from throwing IllegalThreadStateException.
        if(commentUploaderThread.getState()==Thread.State.NEW){
            commentUploaderThread.start();
        }
    }
    /**
     * Returns null for a null or empty request; otherwise returns RESP=OK_PENDING, which means
     * queued, not uploaded.
     */
    public synchronized HashMap<String,Object> enqueueComment(HashMap<String,String> client_req){
        HashMap<String,Object> resp=null;
        if(client_req==null || client_req.isEmpty()){
            return resp;
        }
        synchronized (mCommentList){
            mCommentList.add(client_req);
            // Wakes the worker whether it is waiting on an empty queue, after an abort, or while
            // offline.
            mCommentList.notifyAll();
            work();
        }
        resp=new HashMap<>();
        resp.put("RESP","OK_PENDING");
        return resp;
    }

    public class LocalBinder extends Binder {
    }
    class CommentsLoader extends Thread{
        @Override
        public void run() {
            try {
                while(true) {
                    synchronized (UploadService.this.mCommentList) {
                        // Waits only when the queue is empty; enqueueComment sends the notify.
                        if (UploadService.this.mCommentList.size() == 0) {
                            UploadService.this.mCommentList.wait();
                        }
                    }
                    // Re-checks after waking and goes back to waiting if nothing was added.
                    if (UploadService.this.mCommentList.size() == 0) {
                        continue;
                    }
                    synchronized (UploadService.this.mCommentList) {
                        // peek rather than poll, so the request stays at the head and can be
                        // retried if no answer arrives.
                        UploadService.this.mCurrentComment = (HashMap<String, String>) UploadService.this.mCommentList.peek();
                        HashMap<String, Object> ret = null;
                        UploadService.this.mMediaFilename = mCurrentComment.get("media_filename");
                        // A request without media_filename is dropped with no notification.
                        if (UploadService.this.mMediaFilename == null) {
                            UploadService.this.mCommentList.remove();
                            continue;
                        }
                        // For example, "/sdcard/DCIM/clip.mp4" becomes "clip.mp4", and a name
                        // without a slash stays unchanged.
                        String[] fn_tok = UploadService.this.mMediaFilename.split("/");
                        String filename = fn_tok[fn_tok.length - 1];
                        UploadService.this.mMediaFilename = filename;
                        UploadService.this.sendPrivateMessage(EVENT_UPLOAD_STARTED, 0, 0);
                        // A blocking network call that reports progress through the listener while
                        // the request body is sent.
                        ret = mFeedAgent.postComment(UploadService.this.mCurrentComment,
                                UploadService.this.mCommentProgresslistener);

                        // Any reply containing RESP counts as answered and removes the item; only
                        // RESP equal to "OK" produces the finished event.
                        if (ret != null && ret.containsKey("RESP")) {
                            // When the request names an article, any open activity showing that
                            // room is told about it; PlayerActivity is notified only while it is
                            // not paused.
                            if (UploadService.this.mCurrentComment.containsKey("article")) {
                                String room = (String) UploadService.this.mCurrentComment.get("article");
                                if (PlayerActivity.getInstance() != null
                                        && (!(PlayerActivity.getInstance()).isPaused())) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    (PlayerActivity.getInstance()).notifyRoom((String) UploadService.this.mCurrentComment.get("article"),
                                            b);

                                }
                                if (CommentsActivity.getInstance() != null) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    (CommentsActivity.getInstance()).notifyRoom((String) UploadService.this.mCurrentComment.get("article"), b);
                                }
                                if (FeedViewActivity.getInstance() != null) {
                                    Bundle b = new Bundle();
                                    b.putString("ROOM", room);
                                    (FeedViewActivity.getInstance()).notifyRoom((String) UploadService.this.mCurrentComment.get("article"), b);
                                }
                            }

                            UploadService.this.mCommentList.remove();
                            String rsp = (String) ret.get("RESP");
                            if (rsp != null && rsp.equals("OK")) {
                                UploadService.this.sendPrivateMessage(EVENT_UPLOAD_FINISHED, 0, 0);
                            } else {
                                UploadService.this.sendPrivateMessage(EVENT_UPLOAD_FAILED, 0, 0);
                                // Waits 2 s after a rejected upload before moving on to the next
                                // item.
                                Thread.sleep(2000);
                            }
                        } else {
                            // No usable reply: the item stays at the head and is retried after 2
                            // s, and this repeats until the server answers.
                            UploadService.this.sendPrivateMessage(EVENT_UPLOAD_FAILED, 0, 0);
                            Thread.sleep(2000);
                        }
                        // getAndSet(false) reads the abort flag and resets it in one step.
                        if (UploadService.this.mAbortUpload.getAndSet(false)) {
                            synchronized (UploadService.this.mCommentList) {
                                UploadService.this.mCommentList.clear();
                                // After clearing the queue, the worker waits for the next notify
                                // before posting the aborted event.
                                UploadService.this.mCommentList.wait();
                                UploadService.this.sendPrivateMessage(EVENT_UPLOAD_ABORTED, 0, 0);
                            }
                        }
                        // While offline, the worker sleeps until the next enqueueComment notify,
                        // then retries the item at the head.
                        if (!UploadService.this.isInternetAvailable()) {
                            synchronized (UploadService.this.mCommentList) {
                                UploadService.this.mCommentList.wait();

                            }
                        }
                    }
                }
            }
            catch (InterruptedException e) {

            }
        }
    }
    /**
     * Returns true only when there is an active network and it is connected.
     */
    private boolean isInternetAvailable(){
        ConnectivityManager mgr= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwinfo=mgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        return (nwinfo!=null)&&nwinfo.isConnected();
    }
}
