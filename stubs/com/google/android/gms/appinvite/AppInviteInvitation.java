// Stand-in for Google Play services App Invites (not served here): builds the invitation intent; the ids of
// sent invitations are read back from the result intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

    /**
     * Nothing handles this action in the stub, whereas the library's intent opens the Play
     * services invite screen.
     */
    static final String ACTION_APP_INVITE = "com.google.android.gms.appinvite.standin.INVITE";
    static final String EXTRA_INVITATION_IDS = "invitation_ids";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = result == null ? null : result.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static class IntentBuilder {

        private final Intent mIntent = new Intent(ACTION_APP_INVITE);

        public IntentBuilder(CharSequence title) {
            mIntent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            mIntent.putExtra("message", message);
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            mIntent.putExtra("deep_link", deepLink);
            return this;
        }

        public IntentBuilder setCustomImage(Uri imageUri) {
            mIntent.putExtra("custom_image", imageUri);
            return this;
        }

        public IntentBuilder setCallToActionText(CharSequence text) {
            mIntent.putExtra("call_to_action_text", text);
            return this;
        }

        public Intent build() {
            return new Intent(mIntent);
        }
    }
}
