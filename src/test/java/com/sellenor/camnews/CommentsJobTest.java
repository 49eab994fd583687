/*
 * Drives CommentsActivity through AppTestSupport.launch and checks both the screen and the test
 * back end. The back end is read and written with HTTP form posts (call, pull, post), as another
 * device would do. Each test starts from startApp, drops a leftover UploadService, and sets
 * country CM and a nickname. The helpers read labels from a TagGroup, force the discussion list to
 * lay out every row, find rows by text or media name, and poll with waitFor. stepUntil runs the
 * main looper one task at a time so every upload notification is seen.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.GCMIntentService;
import com.sellenor.afriquelive.adapters.CommentRecyclerAdapter;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.services.UploadService;
import com.sellenor.afriquelive.uiutils.TagGroup;
import in.arjsna.filechooser.FileChooseHelperActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The comments area: topics, discussions, messages with pictures and videos, votes and reports,
 * sharing into a discussion, live refresh. The back-end stand-in seeds the country CM with nine
 * topics (Amina and PaulD's messages, pictures in Musique and Football) and GA with exactly seven;
 * other tests may add CM topics, and the app keeps a country's topics for the life of the process.
 */
@RunWith(AppTestRunner.class)
public class CommentsJobTest {

    /** One seeded message of each CM topic (stubs/standin/data/users.json). */
    private static final Map<String, String> SEEDED = new HashMap<>();
    static {
        // Each value is text contained in one message of its topic; because findRow matches by
        // substring, these values show which discussion is on screen.
        SEEDED.put("Musique", "Le concert de ce soir");
        SEEDED.put("Football", "Prochain match samedi a Japoma.");
        SEEDED.put("Politique", "Le debat de ce soir a la CRTV");
        SEEDED.put("Economie", "Le prix du cacao monte encore");
        SEEDED.put("Cinema", "Un film camerounais a Cannes");
        SEEDED.put("Education", "Rentree scolaire lundi");
        SEEDED.put("Sante", "Campagne de vaccination a Douala");
        SEEDED.put("Transport", "Bouchons sur la route de Mvan");
        SEEDED.put("Meteo", "Grosse pluie sur Yaounde");
    }

    /**
     * Taken from the fresh singleton that startApp leaves; tests write the nickname and topic
     * through it and read back what the app saved.
     */
    private Settings settings;

    @Before public void start() {
        AppTestSupport.startApp();
        // A fresh process: no upload service left from an earlier test.
        if (UploadService.getUploadService() != null) UploadService.getUploadService().onDestroy();
        // A reader who has used the app in Cameroon and chosen a nickname.
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.saveLastSelectedCode("CM");
        // With a non-empty nickname the message dialog opens directly; writingAMessage empties it
        // to get the profile dialog instead.
        settings.setUserNickname("Lecteur237");
    }

    // ------------------------------------------------------------------------------------ jobs

    @Test public void drawerOpensTheCountrysTopicsAndTheDiscussionOfTheFirst() throws Exception {
        FragmentsController main = AppTestSupport.launch(FragmentsController.class,
                new Intent().putExtra("code", "CM").putExtra("country_name", "Cameroun"));
        ListView drawer = main.findViewById(R.id.navList);
        waitFor("the drawer", () -> drawer.getAdapter() != null);
        // getView with a null view builds a fresh row so its holder icon can be read; each row
        // with the red comment icon is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (row.getTag() instanceof DrawerAdapter.ViewHolder
                    && ((DrawerAdapter.ViewHolder) row.getTag()).res == R.drawable.ic_action_comment_red) {
                drawer.performItemClick(row, i, i);
            }
        }
        // Robolectric only records the started activity, so the test launches the recorded intent
        // itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), opened.getComponent().getClassName());
        CommentsActivity comments = AppTestSupport.launch(CommentsActivity.class, opened);

        // Seven topics, then "see more"; the first is chosen and its discussion shown.
        waitFor("the topics", () -> tagGroup(comments) != null && tagGroup(comments).getChildCount() > 0);
        List<String> tags = tags(comments);
        // Eight labels: seven topics, then "See more", because CM has more than seven topics.
        assertEquals(8, tags.size());
        assertEquals("See more", tags.get(7));
        String chosen = tags.get(0);
        // The first label is the one saved as the last topic.
        assertEquals(chosen, settings.getLastTopic("CM"));
        Map<String, String> newest = null;
        // Takes the first entry in the back end's reply that has text and is not by this reader,
        // so this reader's messages from other tests are skipped.
        for (Map<String, String> c : pull("CM", chosen)) {
            if (newest == null && !c.get("comment").isEmpty() && !c.get("name").equals(settings.getUserNickname())) newest = c;
        }
        View row = waitForRow(comments, newest.get("comment"));
        String text = ((TextView) row.findViewById(R.id.comment)).getText().toString();
        // The row shows the name, a newline, the message, a newline, and a relative time ending in
        // "ago".
        assertTrue(text, text.startsWith(newest.get("name") + "\n" + newest.get("comment") + "\n") && text.endsWith("ago"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.avatar).getVisibility());
        CommentRecyclerAdapter adapter = adapter(comments);
        List<View> rows = rows(comments);
        // Rows and adapter entries share the same index because rows lays out the whole list; each
        // entry whose media JSON holds an "image/ type must show its media view.
        for (int i = 0; i < rows.size(); i++) {
            String media = adapter.getEntry(i).get("media");
            if (media != null && media.contains("\"image/")) {
                assertEquals(View.VISIBLE, rows.get(i).findViewById(R.id.media).getVisibility());
            }
        }

        // "See more" lists every topic.
        tagGroup(comments).getChildAt(7).performClick();
        // "See more" opens a dialog with its own TagGroup.
        List<String> all = tags(latestTagDialog());
        // containsAll rather than equality, since other tests may add CM topics.
        assertTrue(all.toString(), all.containsAll(SEEDED.keySet()) && all.containsAll(tags.subList(0, 7)));
    }

    @Test public void choosingAnotherTopicLoadsItsDiscussion() {
        CommentsActivity comments = openComments();
        List<String> tags = tags(comments);
        String other = null;
        // Picks the first seeded topic other than Musique, which openComments leaves open.
        for (String t : tags) if (other == null && SEEDED.containsKey(t) && !t.equals("Musique")) other = t;
        tagGroup(comments).getChildAt(tags.indexOf(other)).performClick();
        waitForRow(comments, SEEDED.get(other));
        assertEquals(other, settings.getLastTopic("CM"));
        // No other topic's seeded message may remain, so the list was replaced, not appended to.
        for (String t : SEEDED.keySet()) {
            if (!t.equals(other)) assertNull(t, findRow(comments, SEEDED.get(t)));
        }
    }

    @Test public void writingAMessageAsksForANicknameFirstThenPostsIt() {
        // An empty nickname makes the first tap open the profile dialog, which has a nickname
        // field and no message field.
        settings.setUserNickname("");
        CommentsActivity comments = openComments();
        comments.findViewById(R.id.addMessage).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        assertNotNull(profile.findViewById(R.id.editTextNickname));
        assertNull(profile.findViewById(R.id.editTextMessage));
        profile.dismiss();

        settings.setUserNickname("Lecteur237");
        comments.findViewById(R.id.addMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String topic = settings.getLastTopic("CM");
        assertEquals(comments.getString(R.string.theme) + ": " + topic, ((TextView) dialog.findViewById(R.id.theme)).getText().toString());
        // nanoTime keeps the text unique among the back end's messages from earlier tests in this
        // process.
        String message = "Bonjour a tous " + System.nanoTime();
        ((TextView) dialog.findViewById(R.id.editTextMessage)).setText(message);
        dialog.findViewById(R.id.buttonSend).performClick();
        assertFalse(dialog.isShowing());

        // Shown at once as sending, then replaced by the back end's copy of the discussion.
        waitForRow(comments, message);
        // The first entry gains a commentID only when the back end's copy replaces the row shown
        // while sending.
        waitFor("the back end's copy", () -> adapter(comments).getEntry(0).get("commentID") != null);
        assertTrue(message, remoteComments("CM", topic).contains(message));
        View row = findRow(comments, message);
        // This reader's own messages use my_avatar, and the text is at full opacity once the copy
        // arrives.
        assertEquals(View.VISIBLE, row.findViewById(R.id.my_avatar).getVisibility());
        assertEquals(1f, row.findViewById(R.id.comment).getAlpha(), 0f);
    }

    @Test public void aPictureWithoutTextIsUploadedWithProgressAndShown() throws Exception {
        CommentsActivity comments = openComments();
        File picture = picture(comments, "photo_tribune.jpg");
        comments.findViewById(R.id.addMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // attach checks that the chooser asks for type 501 and then returns the picture.
        attach(comments, dialog, R.id.addAttachment, 501, picture);
        assertEquals("photo_tribune.jpg", ((TextView) dialog.findViewById(R.id.attachmentFile)).getText().toString());
        dialog.findViewById(R.id.buttonSend).performClick();
        // An attachment allows an empty text.
        assertFalse("a picture without text is sent", dialog.isShowing());

        List<Notification> seen = new ArrayList<>();
        // Waits for an "Upload done." notification and then for a visible media row named
        // photo_tribune.jpg.
        View row = stepUntil(comments, seen, () -> done(seen) ? findMediaRow(comments, "photo_tribune.jpg") : null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.media).getVisibility());
        List<String> texts = new ArrayList<>();
        boolean progress = false;
        for (Notification n : seen) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // True if any seen notification carries a progress maximum of 100.
            progress |= n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100;
        }
        assertTrue(texts.toString(), texts.contains("Uploading photo_tribune.jpg…"));
        assertTrue("progress shown", progress);
    }

    @Test public void likeUnlikeAndReportAMessage() throws Exception {
        CommentsActivity comments = openComments();
        String topic = settings.getLastTopic("CM");
        // The seeded message of the open topic, Musique.
        View row = waitForRow(comments, SEEDED.get(topic));
        int i = rows(comments).indexOf(row);
        Map<String, String> entry = adapter(comments).getEntry(i);
        String id = entry.get("commentID");
        // The counts are read from the entry's strings, so the expected values are these plus one.
        int likes = Integer.parseInt(entry.get("likes")), unlikes = Integer.parseInt(entry.get("unlikes"));

        row.findViewById(R.id.likes).performClick();
        // The screen updates at once; the back end's count is polled afterwards.
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.likesText)).getText().toString());
        waitFor("the like counted by the back end", () -> remote("CM", topic, id).get("likes").equals(String.valueOf(likes + 1)));
        row.findViewById(R.id.unlikes).performClick();
        assertEquals(String.valueOf(unlikes + 1), ((TextView) row.findViewById(R.id.unlikesText)).getText().toString());
        waitFor("the dislike counted by the back end", () -> remote("CM", topic, id).get("unlikes").equals(String.valueOf(unlikes + 1)));

        // Another user's picture: long press, "Report abuse".
        View pictureRow = null;
        String pictureId = null;
        List<View> rows = rows(comments);
        // Stops at the first row of one of the two seeded users that has its media shown.
        for (int k = 0; k < rows.size() && pictureRow == null; k++) {
            Map<String, String> e = adapter(comments).getEntry(k);
            if (Arrays.asList("Amina", "PaulD").contains(e.get("name")) && e.get("media") != null
                    && rows.get(k).findViewById(R.id.media).getVisibility() == View.VISIBLE) {
                pictureRow = rows.get(k);
                pictureId = e.get("commentID");
            }
        }
        assertNotNull("another user's picture in the discussion", pictureRow);
        // A final copy so the lambda below can use it.
        String reportedId = pictureId;
        pictureRow.findViewById(R.id.media).performLongClick();
        android.app.AlertDialog options = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the long-press options must be "Report abuse".
        assertEquals("Report abuse", options.getListView().getAdapter().getItem(1).toString());
        shadowOf(options).clickOnItem(1);
        // reported() lists the ids the back end received as reported.
        waitFor("the report received", () -> standin.BackendStandIn.reported().contains(reportedId));
    }

    @Test public void aPictureSharedFromAnotherAppOpensTheMessageDialogOfTheChosenTopic() throws Exception {
        File picture = picture(RuntimeEnvironment.getApplication(), "partage.jpg");
        // An image share with a file stream, as another app sends it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        CommentsActivity comments = AppTestSupport.launch(CommentsActivity.class, send);
        // Before anything else the screen shows a topic chooser dialog; the test waits until
        // Football is among its labels.
        waitFor("the topics to choose from", () -> latestTagDialog() != null && tags(latestTagDialog()).contains("Football"));
        TagGroup topics = latestTagDialog().findViewById(R.id.tag_group);
        topics.getChildAt(tags(latestTagDialog()).indexOf("Football")).performClick();

        // Choosing the topic opens the message dialog with that topic and the shared file
        // attached, saves the topic as the last one, and loads its discussion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(comments.getString(R.string.theme) + ": Football", ((TextView) dialog.findViewById(R.id.theme)).getText().toString());
        assertEquals("partage.jpg", ((TextView) dialog.findViewById(R.id.attachmentFile)).getText().toString());
        assertEquals("Football", settings.getLastTopic("CM"));
        waitForRow(comments, SEEDED.get("Football"));
    }

    @Test public void aPushForTheOpenRoomReloadsTheDiscussion() throws Exception {
        // The main screen runs the update service, which hands push events to the screens.
        AppTestSupport.launch(FragmentsController.class, new Intent().putExtra("code", "CM").putExtra("country_name", "Cameroun"));
        CommentsActivity comments = openComments();
        String topic = settings.getLastTopic("CM");
        String message = "PaulD en direct " + System.nanoTime();
        // Posted directly to the back end, so the screen can learn of it only through the push.
        post("paul.eto@mail.example", "PaulD", "CM", topic, message);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("ROOM", topic).putExtra("CODE", "CM").putExtra("WHO", "PaulD").putExtra("MSG", message);
        // Delivers the push by calling onReceive directly with the room, country, sender and
        // message extras.
        new GCMIntentService().onReceive(RuntimeEnvironment.getApplication(), push);
        waitForRow(comments, message);
    }

    // ------------------------------------------------------------------------------------ rules

    @Test public void seeMoreOnlyWhenThereAreMoreThanSevenTopics() {
        // GA with an empty topic, so the first topic is chosen.
        CommentsActivity comments = AppTestSupport.launch(CommentsActivity.class,
                new Intent().putExtra("code", "GA").putExtra("topic", ""));
        waitFor("the topics", () -> tagGroup(comments) != null && tagGroup(comments).getChildCount() > 0);
        // Exactly GA's seven topics in this order, with no "See more" label.
        assertEquals(Arrays.asList("Meteo", "Sante", "Culture", "Economie", "Politique", "Musique", "Football"), tags(comments));
    }

    @Test public void anErrorReplyLeavesTheDiscussionShown() {
        CommentsActivity comments = openComments();
        String seeded = SEEDED.get(settings.getLastTopic("CM"));
        waitForRow(comments, seeded);
        // The pull listener hands every non-empty reply to loadData, a refusal too.
        Map<String, String> error = new HashMap<>();
        error.put("RESP", "KO");
        error.put("MSG", "Service indisponible");
        // A KO reply is passed straight to loadData, as the pull listener would pass it.
        commentsFragment(comments).loadData(error);
        // The earlier discussion must still be shown.
        assertNotNull(findRow(comments, seeded));
    }

    @Test public void theMessageDialogRefusesAnEmptyMessage() {
        CommentsActivity comments = openComments();
        waitForRow(comments, SEEDED.get(settings.getLastTopic("CM")));
        int before = adapter(comments).getItemCount();
        comments.findViewById(R.id.addMessage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tries an empty text first, then whitespace only.
        dialog.findViewById(R.id.buttonSend).performClick();
        ((TextView) dialog.findViewById(R.id.editTextMessage)).setText("   ");
        dialog.findViewById(R.id.buttonSend).performClick();
        assertTrue(dialog.isShowing());
        // Runs any posted work before the item count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, adapter(comments).getItemCount());
    }

    @Test public void queuedUploadsAreEachSentOnce() throws Exception {
        CommentsActivity comments = openComments();
        String photo = "La photo " + System.nanoTime(), clip = "La video " + System.nanoTime();
        File picture = picture(comments, "premier.jpg");
        File video = new File(comments.getCacheDir(), "picked/second.mp4");
        // 300,000 zero bytes serve as the clip.
        write(video, new byte[300000]);

        comments.findViewById(R.id.addMessage).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        attach(comments, first, R.id.addAttachment, 501, picture);
        ((TextView) first.findViewById(R.id.editTextMessage)).setText(photo);
        first.findViewById(R.id.buttonSend).performClick();
        comments.findViewById(R.id.addMessage).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        attach(comments, second, R.id.addAttachmentVideo, 502, video);
        ((TextView) second.findViewById(R.id.editTextMessage)).setText(clip);
        // Both messages are sent before either upload finishes, so the two are queued together.
        second.findViewById(R.id.buttonSend).performClick();

        // Both queued messages arrive once each, with their own media.
        List<Notification> seen = new ArrayList<>();
        // Returns null, and so keeps stepping, until the uploads are done and the picture row
        // shows; only then does it look for the video row.
        View videoRow = stepUntil(comments, seen, () -> done(seen) && findMediaRow(comments, "premier.jpg") != null
                ? findMediaRow(comments, "second.mp4") : null);
        View pictureRow = findMediaRow(comments, "premier.jpg");
        assertTrue(((TextView) videoRow.findViewById(R.id.comment)).getText().toString().startsWith(clip));
        assertTrue(((TextView) pictureRow.findViewById(R.id.comment)).getText().toString().startsWith(photo));
        List<View> rows = rows(comments);
        // The video's media JSON must carry the video/mp4 type.
        assertTrue(adapter(comments).getEntry(rows.indexOf(videoRow)).get("media").contains("\"type\":\"video/mp4\""));
        int sent = 0;
        // Exact matches must number two: neither message is lost or sent twice.
        for (String c : remoteComments("CM", settings.getLastTopic("CM"))) if (c.equals(photo) || c.equals(clip)) sent++;
        assertEquals(2, sent);
    }

    // ------------------------------------------------------------------------------------ helpers

    /** The comments screen as the drawer opens it for a reader back in Musique, their last topic. */
    private CommentsActivity openComments() {
        // Set before launch so the intent's topic extra is Musique.
        settings.setLastTopic("CM", "Musique");
        CommentsActivity comments = AppTestSupport.launch(CommentsActivity.class,
                new Intent().putExtra("code", "CM").putExtra("topic", settings.getLastTopic("CM")));
        // Returns only after the topics and Musique's seeded message are shown.
        waitFor("the topics", () -> tagGroup(comments) != null && tagGroup(comments).getChildCount() > 0);
        waitForRow(comments, SEEDED.get(settings.getLastTopic("CM")));
        return comments;
    }

    private static TagGroup tagGroup(Activity a) {
        // Null while the layout has no tag group; waitFor conditions check for that.
        return a.findViewById(R.id.tag_group);
    }

    private static List<String> tags(Activity a) {
        return tags(tagGroup(a));
    }

    private static List<String> tags(Dialog d) {
        return tags((TagGroup) d.findViewById(R.id.tag_group));
    }

    private static List<String> tags(TagGroup g) {
        List<String> tags = new ArrayList<>();
        // Each child is taken to be a TextView, as TagGroup builds them.
        for (int i = 0; i < g.getChildCount(); i++) tags.add(((TextView) g.getChildAt(i)).getText().toString());
        return tags;
    }

    private static Dialog latestTagDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is showing and has a tag group, so waitFor can poll on it.
        return d != null && d.isShowing() && d.findViewById(R.id.tag_group) != null ? d : null;
    }

    private static CommentsFragment commentsFragment(CommentsActivity a) {
        // The first CommentsFragment in the support manager, or null if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommentsFragment) return (CommentsFragment) f;
        }
        return null;
    }

    private static CommentRecyclerAdapter adapter(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        return list == null ? null : (CommentRecyclerAdapter) list.getAdapter();
    }

    /** The discussion's rows, all laid out. */
    private static List<View> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        if (list == null || list.getAdapter() == null) return rows;
        // A fixed 1080 by 30000 px size lets the RecyclerView lay out every row, so a child's
        // index matches its adapter position for getEntry.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static View findRow(Activity a, String text) {
        for (View row : rows(a)) {
            TextView t = row.findViewById(R.id.comment);
            // The row must be visible, and its message text must contain the given text.
            if (row.getVisibility() == View.VISIBLE && t.getText().toString().contains(text)) return row;
        }
        return null;
    }

    private static View findMediaRow(Activity a, String fileName) {
        List<View> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            // Matches the "name" field in the entry's media JSON and requires the media view to be
            // shown.
            String media = adapter(a).getEntry(i).get("media");
            if (media != null && media.contains("\"name\":\"" + fileName + "\"")
                    && rows.get(i).findViewById(R.id.media).getVisibility() == View.VISIBLE) return rows.get(i);
        }
        return null;
    }

    private static View waitForRow(Activity a, String text) {
        waitFor("a message \"" + text + "\"", () -> findRow(a, text) != null);
        // Looked up again because each rows call lays the list out anew.
        return findRow(a, text);
    }

    /** A real JPEG in the app's cache, as the file chooser leaves it. */
    private static File picture(Context c, String name) throws Exception {
        File f = new File(c.getCacheDir(), "picked/" + name);
        f.getParentFile().mkdirs();
        // A 400 by 300 image filled with random pixels from seed 1, so the file is the same on
        // every run.
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.util.Random r = new java.util.Random(1);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "jpg", f);
        return f;
    }

    private static void write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            os.write(data);
        }
    }

    /** Taps an attach button and answers the file chooser it starts, as the system would. */
    private static void attach(Activity a, Dialog dialog, int button, int type, File file) {
        dialog.findViewById(button).performClick();
        // The button must start the file chooser for a result, with the expected file type.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileChooseHelperActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(type, chooser.intent.getIntExtra("in.arj.fileselectionlib.FILE_TYPE_TO_CHOOSE", 0));
        ArrayList<String> files = new ArrayList<>();
        files.add(file.getAbsolutePath());
        // Answers with RESULT_OK and a selected_files list holding the single path.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_files", files));
    }

    /**
     * Runs the main looper one task at a time (and the started services) until the condition holds,
     * keeping each upload notification as it is posted.
     */
    private static <T> T stepUntil(Activity a, List<Notification> seen, Callable<T> condition) throws Exception {
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 30000;
        Notification last = null;
        while (System.currentTimeMillis() < end) {
            AppTestSupport.runStartedServices();
            org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Running one task at a time catches each posted notification before a later task
            // replaces it; a notification is recorded when it differs from the previous one by
            // identity.
            while (!looper.isIdle()) {
                looper.runOneTask();
                for (Notification n : shadowOf(nm).getAllNotifications()) {
                    if (n != last) seen.add(n);
                    last = n;
                }
            }
            // A short pause lets the background threads make progress.
            Thread.sleep(10);
            T found = condition.call();
            if (found != null) return found;
        }
        throw new AssertionError("timed out; notifications " + seen.size());
    }

    /** An upload notification said the uploads are done. */
    private static boolean done(List<Notification> seen) {
        for (Notification n : seen) {
            // String.valueOf turns a missing text into "null", which never matches.
            if ("Upload done.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
        }
        return false;
    }

    /** Another device posts to a discussion. */
    private static void post(String email, String name, String code, String topic, String comment) throws Exception {
        call("https://feeds.example/feedcomments/push", "EMAIL", email, "NAME", name, "COUNTRY", code,
                "CHANNEL", "radio_general", "ACTION", "push", "ARTICLE", topic, "COMMENT", comment);
    }

    /** A message as another device reads it from the back end. */
    private static Map<String, String> remote(String code, String topic, String id) throws Exception {
        // Null when the reply has no message with that id.
        for (Map<String, String> c : pull(code, topic)) if (id.equals(c.get("commentID"))) return c;
        return null;
    }

    private static List<String> remoteComments(String code, String topic) {
        List<String> texts = new ArrayList<>();
        try {
            for (Map<String, String> c : pull(code, topic)) texts.add(c.get("comment"));
        } catch (Exception e) {
            // Turns a failure into an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> pull(String code, String topic) throws Exception {
        Map<String, Object> reply = call("https://feeds.example/feedcomments/pull", "COUNTRY", code,
                "CHANNEL", "radio_general", "ACTION", "pull", "ARTICLE", topic, "EMAIL", "lecteur@mail.example");
        // Gson decodes the reply into maps and lists; COMMENTS is taken as a list of string maps
        // by an unchecked cast.
        return (List<Map<String, String>>) reply.get("COMMENTS");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String url, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // Pairs are name then value, joined with &; only the values are URL-encoded, so
        // "ACTION","pull" gives ACTION=pull.
        for (int i = 0; i < kv.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing to an output-enabled connection sends the form as a POST.
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Map.class);
        }
    }
}
