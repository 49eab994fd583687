/*
 * Checks rules the profile flows depend on, reusing ProfileJobTest's helpers. A nickname held by
 * another user is refused and not stored. A public profile shows the invitation count of the user
 * it displays. With rewards off, the invite screen opens at once and only a confirmed result is
 * posted. Each test runs on a fresh ANDROID_ID set by ProfileJobTest.startApp.
 */
package com.sellenor.camnews;

import static com.sellenor.camnews.AppTestSupport.waitFor;
import static com.sellenor.camnews.ProfileJobTest.drawerHeader;
import static com.sellenor.camnews.ProfileJobTest.drawerItem;
import static com.sellenor.camnews.ProfileJobTest.get;
import static com.sellenor.camnews.ProfileJobTest.invited;
import static com.sellenor.camnews.ProfileJobTest.openEditor;
import static com.sellenor.camnews.ProfileJobTest.openOwnProfile;
import static com.sellenor.camnews.ProfileJobTest.openProfileOf;
import static com.sellenor.camnews.ProfileJobTest.startMain;
import static com.sellenor.camnews.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import com.sellenor.afriquelive.FragmentsController;
import com.sellenor.afriquelive.ProfileActivity;
import com.sellenor.afriquelive.config.Settings;
import com.sellenor.afriquelive.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the profile jobs rest on: refused nicknames, whose invitation count a profile shows, invitations without rewards. */
@RunWith(AppTestRunner.class)
public class ProfileRulesTest {

    @Before public void start() {
        // Uses ProfileJobTest's startApp rather than AppTestSupport's, so each test gets its own
        // random device id.
        ProfileJobTest.startApp();
    }

    @Test public void aNicknameTheServerRefusesIsToldNotAvailableAndNotKept() {
        FragmentsController main = startMain();
        ProfileActivity profile = openOwnProfile(main);
        waitFor("the profile", () -> ((TextView) profile.findViewById(R.id.country)).getText().length() > 0);
        Dialog editor = openEditor(profile, "Amina"); // the stand-in's first user has it
        // Send asks the back end to save the taken nickname.
        editor.findViewById(R.id.buttonSend).performClick();
        String notAvailable = main.getString(R.string.nickname_not_available);
        // The refusal appears as a toast with the nickname_not_available text.
        waitFor("the refusal", () -> notAvailable.equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is kept: the stored nickname stays empty, and the drawer header still shows the
        // default nickname string.
        assertEquals("", Settings.getInstance(main).getUserNickname());
        TextView drawerName = drawerHeader(main).findViewById(R.id.nickname);
        assertEquals(main.getString(R.string.nickname), drawerName.getText().toString());
    }

    @Test public void aPublicProfileShowsTheInvitationsOfTheUserShown() {
        FragmentsController main = startMain();
        ProfileActivity amina = openProfileOf(main, "Amina");
        // Two profiles are opened from the same main screen. The second must show 0, not the first
        // user's 3, so the count comes from the user shown.
        waitFor("her profile", () -> texts(amina.findViewById(R.id.invitations)).equals("3 invitations"));
        ProfileActivity paul = openProfileOf(main, "PaulD");
        waitFor("his profile", () -> texts(paul.findViewById(R.id.name)).equals("PaulD"));
        assertEquals("0 invitations", texts(paul.findViewById(R.id.invitations)));
    }

    @Test public void withoutRewardsTheInviteScreenOpensAtOnceAndOnlySentInvitationsArePosted() {
        FragmentsController main = startMain();
        Settings.getInstance(main).setUserRewardEnabled(0); // as a DISABLE_USER_REWARD push leaves it
        String me = Utils.getRealSHA1("me_" + Settings.getInstance(main).getUserEmail());

        // With rewards off no dialog comes first, so after one looper idle the invite screen must
        // already have been started.
        drawerItem(main, R.drawable.ic_envelope);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("the invite screen at once", invite);
        // A cancelled result carrying one id must post nothing.
        invited(main, invite, Activity.RESULT_CANCELED, "inv-x");

        drawerItem(main, R.drawable.ic_envelope);
        ShadowLooper.idleMainLooper();
        // A second, confirmed result with two ids must leave the count at 2, not 3, which shows
        // the cancelled id was dropped.
        invited(main, shadowOf(main).getNextStartedActivityForResult(), Activity.RESULT_OK, "inv-y", "inv-z");
        waitFor("only the sent invitations posted", () -> get("/feedcomments/get_public_profile?USERKEY=" + me)
                .contains("\"USER_INVITATIONS\":\"2\""));
    }
}
