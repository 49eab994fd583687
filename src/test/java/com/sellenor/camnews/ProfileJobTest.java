/*
 * Drives the app's profile features end to end under Robolectric. Each test starts the app and
 * waits for the main screen to hold a registration token. It then reaches a profile through the
 * drawer header or through a comment author's avatar, and checks what the screen shows against
 * replies fetched straight from the test back end over HTTP. ProfileRulesTest also uses the static
 * helpers, so a change to their call order or return contract affects both classes. Views are
 * found by walking adapters and child views, and asynchronous results are polled with waitFor
 * rather than read at once.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.texts;
import static com.sellenor.camnews.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.gson.Gson;
import com.sellenor.afriquelive.CommentsActivity;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.PlayerActivity;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.adapters.DrawerAdapter;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.fragments.CommentsFragment;
import com.sellenor.afriquelive.fragments.MyPlaylistFragment;
import com.sellenor.afriquelive.fragments.StationFragment;
import com.sellenor.afriquelive.fragments.UploadsFragment;
import com.sellenor.afriquelive.models.UserComment;
import com.sellenor.afriquelive.services.PlaybackService;
import com.sellenor.afriquelive.utils.Utils;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import uk.co.senab.photoview.PhotoView;

/** The profile jobs (own and public profile, edit, playlist, uploads, invitations), each from the app's start. */
@RunWith(AppTestRunner.class)
public class ProfileJobTest {
    /**
     * E-mail addresses of two users the test back end is seeded with. signInAs puts PAUL's account
     * on the device, and AMINA appears as a comment author and as the owner of media entries.
     */
    static final String AMINA = "amina.ngono@mail.example", PAUL = "paul.eto@mail.example";

    /**
     * Runs before every test, so each test starts with a fresh random ANDROID_ID (see startApp).
     */
    @Before public void start() {
        startApp();
    }

    /**
     * Stops the playback the station test starts, so a PlaybackService left by one test does not
     * keep playing into the next; the null check covers tests that never started the service.
     */
    @After public void stopPlaying() {
        if (PlaybackService.getInstance() != null) PlaybackService.getInstance().stop();
    }

    // ---------------------------------------------------------------- the jobs

    @Test public void ownProfileFromTheDrawerShowsTheUsersProfileTabsUploadsAndAvatar() {
        // The account is added before startMain, while the main screen has not started yet.
        signInAs(PAUL); // his profile has no USER_STATE
        FragmentsController main = startMain();
        ProfileActivity profile = openOwnProfile(main);
        // The expected string is the container's texts as texts() joins them. With no state on
        // this user, the location is just the city; the edit test, with state Ouest and city
        // Bafoussam, expects Ouest/Bafoussam.
        waitFor("the profile", () -> texts(profile.findViewById(R.id.profil_container))
                .equals("PaulD | Cameroon | Douala | Journaliste sportif"));
        ViewGroup screen = (ViewGroup) profile.findViewById(R.id.toolbar).getParent();
        // Every sibling of the toolbar is checked, and a child with the loadingBox id passes only
        // when it is not shown, so a loading overlay left visible over the profile fails the test.
        for (int i = 0; i < screen.getChildCount(); i++) {
            assertTrue("nothing drawn over the profile and its tabs", screen.getChildAt(i).getId() != R.id.loadingBox || !screen.getChildAt(i).isShown());
        }

        PagerTabStrip tabs = profile.findViewById(R.id.pager_tab_strip);
        for (int i = 1; i <= 2; i++) { // the current tab (playlist) and the next (uploads)
            CharSequence t = ((TextView) tabs.getChildAt(i)).getText();
            // A tab title counts only if it is Spanned and has exactly one ImageSpan over its
            // whole length; plain text fails, and so do two icons.
            assertTrue("tab " + i + " shows its icon", t instanceof Spanned
                    && ((Spanned) t).getSpans(0, t.length(), ImageSpan.class).length == 1);
        }

        RecyclerView uploads = list(profile, UploadsFragment.class, R.id.list);
        // The adapter must report exactly two items. studio.png is matched through the media
        // view's tag map, and resume.mp3 through the rows' visible text.
        waitFor("his posted media", () -> uploads.getAdapter() != null && uploads.getAdapter().getItemCount() == 2
                && mediaNames(uploads).contains("studio.png") && texts(uploads).contains("resume.mp3"));

        // The avatar tap is expected to open a dialog. Its PhotoView gets a drawable only after
        // the image has loaded, hence the wait below.
        profile.findViewById(R.id.avatar).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        PhotoView photo = viewer.findViewById(R.id.iv_photo);
        waitFor("his avatar in the viewer", () -> photo.getDrawable() != null);
    }

    @Test public void editedProfileWithItsAvatarIsShownOnTheProfileAndInTheDrawer() throws Exception {
        FragmentsController main = startMain();
        ProfileActivity profile = openOwnProfile(main);
        // A non-empty country marks the profile as loaded before the editor is opened.
        waitFor("the profile", () -> ((TextView) profile.findViewById(R.id.country)).getText().length() > 0);

        // A random four-character suffix, for example Nour3f9a, keeps the nickname free. The back
        // end keeps its users for the whole run, and it refuses a nickname that is already taken
        // (see ProfileRulesTest).
        String nickname = "Nour" + UUID.randomUUID().toString().substring(0, 4);
        Dialog editor = openEditor(profile, nickname);
        ((TextView) editor.findViewById(R.id.editTextState)).setText("Ouest");
        ((TextView) editor.findViewById(R.id.editTextCity)).setText("Bafoussam");
        ((TextView) editor.findViewById(R.id.editTextDesc)).setText("Auditrice de <i>Radio Balafon</i>");
        Spinner country = editor.findViewById(R.id.SpinnerCountry);
        // Selects the position whose item is Gabon. If no item matches, the spinner keeps its
        // selection and the profile text check below fails.
        for (int i = 0; i < country.getCount(); i++) if ("Gabon".equals(country.getItemAtPosition(i))) country.setSelection(i);

        editor.findViewById(R.id.avatar).performClick(); // the file chooser, answered as the system would
        // The avatar tap must have started the file chooser activity for a result; the test checks
        // its class name and then answers for it.
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("in.arjsna.filechooser.FileChooseHelperActivity", chooser.intent.getComponent().getClassName());
        File picked = new File(profile.getCacheDir(), "picked.png");
        // The picked file is a 300 by 200 RGB PNG written to the cache dir.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        ArrayList<String> files = new ArrayList<>();
        files.add(picked.getAbsolutePath());
        // The result carries the picked path in a list under the selected_files extra.
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_files", files));
        // The compressed avatar is expected under getMyAvatarName() in the directory imageDir
        // resolves. Its appearance marks the pick as handled before Send is pressed.
        File compressed = new File(imageDir(profile), Settings.getInstance(profile).getMyAvatarName());
        waitFor("the picked avatar compressed", compressed::exists);

        editor.findViewById(R.id.buttonSend).performClick();
        // The <i> markup in the description is expected rendered as plain text without tags, and
        // the location as state/city.
        waitFor("the new profile", () -> texts(profile.findViewById(R.id.profil_container))
                .equals(nickname + " | Gabon | Ouest/Bafoussam | Auditrice de Radio Balafon"));
        // drawerHeader builds a fresh header view from the adapter, so this TextView holds what
        // the adapter gave at this moment.
        TextView drawerName = drawerHeader(main).findViewById(R.id.nickname);
        waitFor("the drawer's new nickname", () -> drawerName.getText().toString().equals(nickname));

        String avatar = Settings.getInstance(profile).getMyAvatarUrl();
        // The stored avatar URL is the bare file name, which is why the media host path is put in
        // front of it below.
        assertEquals(Settings.getInstance(profile).getMyAvatarName(), avatar);
        BufferedImage served = ImageIO.read(new ByteArrayInputStream(bytes("https://media.example/img/profs/" + avatar)));
        assertNotNull("the avatar is served", served);
        // A 300-pixel-wide pick is expected back 130 pixels wide, so the served file is the
        // compressed one and not the pick itself.
        assertEquals("the compressed pick", 130, served.getWidth());
    }

    @Test public void aCommentsAuthorOpensTheirPublicProfile() {
        FragmentsController main = startMain();
        // A comment's avatar opens another user's public profile. The trailing "3 invitations" is
        // that user's seeded count, which ProfileRulesTest checks again.
        ProfileActivity profile = openProfileOf(main, "Amina");
        waitFor("her profile", () -> texts(profile.findViewById(R.id.profil_container))
                .equals("Amina | Cameroon | Centre/Yaounde | Fan des Lions et de makossa | 3 invitations"));
    }

    @Test public void aPlayedStationIsSavedInThePlaylistAndATapPlaysItInItsRoom() throws Exception {
        FragmentsController main = startMain();
        String magic = "Magic FM Yaounde";
        // The test waits for the Radio page's fragment, then for the row whose text holds the
        // station name; the title view inside that row takes the click.
        waitFor("the Radio page", () -> fragment(main, StationFragment.class) != null);
        RecyclerView stations = fragment(main, StationFragment.class).getView().findViewById(R.id.List);
        waitFor("the station", () -> row(stations, magic) != null);
        row(stations, magic).findViewById(R.id.media_title).performClick();
        // Robolectric only records started activities, so the intent the click produced is
        // launched by hand.
        AppTestSupport.launch(PlayerActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor("playing", () -> main.getPlayer() != null && main.getPlayer().isPlaying());
        // The user key is getRealSHA1 of "me_" plus the e-mail, the form every USERKEY query in
        // these tests uses.
        String me = Utils.getRealSHA1("me_" + Settings.getInstance(main).getUserEmail());
        // Playing is expected to save the station to the user's playlist on the back end; the raw
        // reply is searched for the station name.
        waitFor("the station saved", () -> get("/feedcomments/get_public_profile?USERKEY=" + me).contains(magic));
        get("/feedcomments/push?CHANNEL=radio&COUNTRY=CM&ARTICLE=" + URLEncoder.encode(magic, "UTF-8")
                + "&EMAIL=" + AMINA + "&COMMENT=Magic+le+matin"); // a message in the station's room

        // The playlist must hold only the played station, since texts(songs) has to equal its name
        // exactly.
        ProfileActivity profile = openOwnProfile(main);
        RecyclerView songs = list(profile, MyPlaylistFragment.class, android.R.id.list);
        waitFor("the playlist", () -> texts(songs).equals(magic));
        // A tap on the song must start PlayerActivity with a serializable media map whose name is
        // the station.
        songs.getChildAt(0).findViewById(R.id.tvSongName).performClick();
        Intent play = shadowOf(profile).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(magic, ((Map<?, ?>) play.getSerializableExtra("media")).get("name"));
        PlayerActivity player = AppTestSupport.launch(PlayerActivity.class, play);
        // Playback is checked through the main screen's player, which also reports the current
        // station name.
        waitFor("playing it", () -> main.getPlayer().isPlaying() && magic.equals(main.getPlayer().getCurrentStationName()));
        RecyclerView room = player.findViewById(R.id.list);
        // The chat room must list the message pushed above for the station's article.
        waitFor("the station's chat room", () -> texts(room).contains("Magic le matin"));
    }

    @Test public void aUsersUploadsCanBeLikedDislikedOpenedAndHidden() throws Exception {
        FragmentsController main = startMain();
        ProfileActivity profile = openProfileOf(main, "Amina");
        ((ViewPager) profile.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView grid = list(profile, UploadsFragment.class, R.id.list);
        // Both of the user's pictures must be laid out before any row is picked by name.
        waitFor("her posted media", () -> mediaNames(grid).contains("stade.jpg") && mediaNames(grid).contains("concert.jpg"));

        View stade = mediaRow(grid, "stade.jpg");
        TextView likes = stade.findViewById(R.id.likesText), unlikes = stade.findViewById(R.id.unlikesText);
        // The counts are read from the row before clicking, so the expected values stay relative
        // to whatever votes earlier tests in the run left.
        int liked = Integer.parseInt(likes.getText().toString()), disliked = Integer.parseInt(unlikes.getText().toString());
        stade.findViewById(R.id.likes).performClick();
        // The like count changes on the screen at once, without waiting for the back end.
        assertEquals(String.valueOf(liked + 1), likes.getText().toString());
        // The commentId in the media view's tag names the entry. The back end must then store
        // liked + 1, for example 4 after 3.
        String id = (String) ((Map<?, ?>) stade.findViewById(R.id.media).getTag()).get("commentId");
        waitFor("the like stored", () -> String.valueOf(liked + 1).equals(entry(AMINA, id).get("likes")));
        // A dislike after the like raises unlikes by one and leaves the shown likes at liked + 1.
        stade.findViewById(R.id.unlikes).performClick();
        assertEquals(String.valueOf(disliked + 1), unlikes.getText().toString());
        assertEquals(String.valueOf(liked + 1), likes.getText().toString());

        stade.findViewById(R.id.media).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        waitFor("the picture in the viewer", () -> ((PhotoView) viewer.findViewById(R.id.iv_photo)).getDrawable() != null);
        viewer.dismiss();

        // A long press shows a support AlertDialog of options. Clicking item 0 (hide) needs that
        // item's view built through the adapter.
        stade.findViewById(R.id.media).performLongClick();
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0); // hide
        // The row is looked up again by name on each poll because the grid may rebind its views.
        // Hiding must set this media view to GONE and leave the other picture visible.
        waitFor("the picture hidden", () -> mediaRow(grid, "stade.jpg").findViewById(R.id.media).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, mediaRow(grid, "concert.jpg").findViewById(R.id.media).getVisibility());
    }

    @Test public void invitedFriendsAreSentThroughAppInvitesAndPosted() {
        FragmentsController main = startMain(); // the stand-in turns rewards on, from 5 invitations
        // The envelope item is expected to open a reward dialog. Idling the main looper runs the
        // posted work, so the dialog is showing before it is read.
        drawerItem(main, R.drawable.ic_envelope);
        ShadowLooper.idleMainLooper();
        AlertDialog reward = (AlertDialog) ShadowDialog.getLatestDialog();
        // With rewards on, the dialog text names the threshold, 5, and the reward, 3.
        assertTrue(texts(reward.getWindow().getDecorView()).contains("Invite 5 friends and get 3."));
        reward.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Invite"
        ShadowLooper.idleMainLooper();

        // Pressing Invite must start the invite screen for a result. Its deep_link extra must
        // equal the app's invitation_deep_link string.
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(main.getString(R.string.invitation_deep_link), String.valueOf(invite.intent.getExtras().get("deep_link")));
        // Two invitation ids come back with RESULT_OK, one per friend invited.
        invited(main, invite, Activity.RESULT_OK, "inv-7a", "inv-7b");
        String me = Utils.getRealSHA1("me_" + Settings.getInstance(main).getUserEmail());
        // The count is exactly 2 because startApp gave this test a user with no earlier
        // invitations.
        waitFor("the invitations posted", () -> get("/feedcomments/get_public_profile?USERKEY=" + me).contains("\"USER_INVITATIONS\":\"2\""));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Starts the app for a user of its own: the stand-in
     * keeps its users, votes and invitations for the whole run.
     */
    static void startApp() {
        // AppTestSupport.startApp runs first, so the application exists when the random ANDROID_ID
        // is written.
        AppTestSupport.startApp();
        // The UUID with dashes removed has 32 hex characters; the first 16 are kept, for example
        // 3f9a0c1b7d2e4a6f.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    /** The device's Google account: the app's user is then the stand-in's user of that e-mail address. */
    static void signInAs(String email) {
        // Adds an account of type com.google for the address to the shadow AccountManager; call it
        // before startMain.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
    }

    static FragmentsController startMain() {
        FragmentsController main = AppTestSupport.startMainScreen();
        // Returns only once the settings hold a non-empty registration token, the point the tests
        // treat as the app having its user.
        waitFor("the app's user", () -> !Settings.getInstance(main).getRegToken().isEmpty());
        return main;
    }

    static View drawerHeader(FragmentsController main) {
        ListView drawer = main.findViewById(R.id.navList);
        // Builds a new view for position 0 through the adapter instead of reading the child on
        // screen, so the result reflects the adapter's current data.
        return drawer.getAdapter().getView(0, null, drawer);
    }

    static void drawerItem(FragmentsController main, int icon) {
        ListView drawer = main.findViewById(R.id.navList);
        ListAdapter a = drawer.getAdapter();
        // Each item's view is built by the adapter and matched on the icon resource its ViewHolder
        // tag holds. The first match is clicked with its position and item id.
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, drawer);
            if (v.getTag() instanceof DrawerAdapter.ViewHolder && ((DrawerAdapter.ViewHolder) v.getTag()).res == icon) {
                drawer.performItemClick(v, i, a.getItemId(i));
                return;
            }
        }
        // The test fails if no item has that icon or no item carries a ViewHolder tag.
        throw new AssertionError("no such drawer item");
    }

    /** The drawer header's avatar opens the own profile. */
    static ProfileActivity openOwnProfile(FragmentsController main) {
        // The avatar click must start ProfileActivity, which is launched by hand from the recorded
        // intent.
        drawerHeader(main).findViewById(R.id.avatar).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        return AppTestSupport.launch(ProfileActivity.class, i);
    }

    /** Drawer > comments, then a tap on the avatar of one of the author's comments in the first topic. */
    static ProfileActivity openProfileOf(FragmentsController main, String author) {
        // The comment icon item starts CommentsActivity, launched from the recorded intent.
        drawerItem(main, R.drawable.ic_action_comment_red);
        CommentsActivity comments = AppTestSupport.launch(CommentsActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView list = list(comments, CommentsFragment.class, R.id.list);
        // authorAvatar runs inside the wait and then once more to get the view, which is laid out
        // by that point.
        waitFor(author + "'s comment", () -> authorAvatar(list, author) != null);
        authorAvatar(list, author).performClick();
        Intent i = shadowOf(comments).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        return AppTestSupport.launch(ProfileActivity.class, i);
    }

    /** The avatar of one of the author's comments, scrolling the list to it. */
    static View authorAvatar(RecyclerView list, String author) {
        // Each position is scrolled to and the main looper idled, so the RecyclerView lays out the
        // rows there. The loop ends when the adapter is null or every item has been visited.
        for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                View a = list.getChildAt(i).findViewById(R.id.avatar);
                // A match needs the avatar's tag to be a UserComment whose name equals the author
                // exactly.
                if (a != null && a.getTag() instanceof UserComment && author.equals(((UserComment) a.getTag()).getName())) return a;
            }
        }
        // Null lets waitFor keep polling until the author's comment is listed.
        return null;
    }

    /** Opens the options menu's profile item and fills in the nickname of the editor it shows. */
    static Dialog openEditor(ProfileActivity profile, String nickname) {
        // The menu click is expected to show the editor as the latest dialog. Its nickname field
        // is filled before the dialog is returned.
        shadowOf(profile).clickMenuItem(R.id.action_profile);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((TextView) editor.findViewById(R.id.editTextNickname)).setText(nickname);
        return editor;
    }

    /** The App Invites screen's answer, as the system delivers it. */
    static void invited(FragmentsController main, ShadowActivity.IntentForResult invite, int result, String... ids) {
        // The ids go under invitation_ids as a String array, delivered with the given result code
        // to the activity that asked.
        shadowOf(main).receiveResult(invite.intent, result, new Intent().putExtra("invitation_ids", ids));
    }

    /** The app's picture directory (uiutils.ImageLoader, FeedAgent.postAvatar). */
    static File imageDir(Context c) {
        // Uses data/africalive on external storage when media is mounted, or the cache dir if not.
        // It has to resolve the same way as the app's picture code for the avatar files to match.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "data/africalive") : c.getCacheDir();
    }

    static <T extends Fragment> T fragment(FragmentActivity a, Class<T> cls) {
        // Returns the first fragment of that class that has a view, skipping those not created yet
        // or whose view is gone; returns null if there is none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
        }
        return null;
    }

    static RecyclerView list(FragmentActivity a, Class<? extends Fragment> cls, int id) {
        // Waits for the fragment's view, then finds the id in it; the result is null if that view
        // has no such id.
        waitFor(cls.getSimpleName(), () -> fragment(a, cls) != null);
        return fragment(a, cls).getView().findViewById(id);
    }

    static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, and the first whose texts contain the text as a
        // substring is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static List<String> mediaNames(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Children whose media view has no Map tag add no name.
            Object tag = grid.getChildAt(i).findViewById(R.id.media).getTag();
            if (tag instanceof Map) names.add((String) ((Map<?, ?>) tag).get("name"));
        }
        return names;
    }

    static View mediaRow(RecyclerView grid, String name) {
        // Maps a name to the child at the same index in the name list.
        return grid.getChildAt(mediaNames(grid).indexOf(name));
    }


    /** A user's media entry (pull_user_public_media) as the back-end stand-in holds it. */
    static Map<?, ?> entry(String email, String commentId) throws Exception {
        // Searches the reply's MESSAGES list for the entry whose commentID equals the id; the user
        // key is built the same way as in the tests.
        Map<?, ?> reply = new Gson().fromJson(get("/feedcomments/pull_user_public_media?USERKEY=" + Utils.getRealSHA1("me_" + email)), Map.class);
        for (Object e : (List<?>) reply.get("MESSAGES")) {
            if (commentId.equals(((Map<?, ?>) e).get("commentID"))) return (Map<?, ?>) e;
        }
        // A missing entry fails the test rather than returning null.
        throw new AssertionError("no message " + commentId);
    }

    /** Asks the back-end stand-in directly (a call of the app's protocol, fields in the query). */
    static String get(String path) throws Exception {
        // The reply body is decoded as UTF-8.
        return new String(bytes("https://backend.example" + path), StandardCharsets.UTF_8);
    }

    static byte[] bytes(String url) throws Exception {
        // Reads the whole body. disconnect runs in finally, so the connection is released even
        // when reading throws, as getInputStream does on an HTTP error status.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getInputStream().readAllBytes();
        } finally {
            c.disconnect();
        }
    }
}
