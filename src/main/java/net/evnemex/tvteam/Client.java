/*
 * Keeps the signed-in user and the most recently loaded channel-group and program collections for
 * the whole app. login builds a User, calls its login and then Token.getMore with the session id,
 * and can store the username and the user's password digest in private shared preferences. When no
 * user is held, getLoggedInUser restores one from those preferences and logs it in again. The
 * collection getters get their session id through getLoggedInUser, so they load lazily and throw
 * the same authentication exceptions. logout clears the held user and the stored credentials.
 */
package net.evnemex.tvteam;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import net.evnemex.tvteam.collection.ChannelGroupCollection;
import net.evnemex.tvteam.collection.ProgramCollection;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.Token;
import net.evnemex.tvteam.models.User;

public class Client {
    private User mUser;
    private static final String
            CLIENT_PREFERENCES = "client_preferences",
            PREF_USERNAME = "client_username",
            PREF_PASSWORD = "client_password";
    private Context mContext;
    private ChannelGroupCollection mChannelGroupCollection;
    private ProgramCollection mProgramCollection;

    public Client(Context context) {
        mContext = context;
    }

    /**
     * Throws AuthenticationException when user.login() returns false, and lets any exception from
     * User or Token propagate; in both cases mUser keeps its old value. Preferences are written
     * only when saveAuthentication is set, and they get the digest from the User rather than the
     * typed password.
     */
    public User login(String login, String password, boolean saveAuthentication) throws Exception {
        User user = new User(login, password);
        if(user.login()) {
            Token.getMore(user.getSessionId(), mContext);
        } else {
            throw new AuthenticationException();
        }

        mUser = user;
        if(saveAuthentication) {
            SharedPreferences sp = getPreferences();
            sp.edit()
                    .putString(PREF_USERNAME, login)
                    .putString(PREF_PASSWORD, user.getPasswordMd5()).commit();
        }

        return user;
    }

    /**
     * Calling getLoggedInUser can restore and log in a user from saved preferences; any exception,
     * including NotAuthenticatedException, is reported as false.
     */
    public boolean isLoggedIn() {
        boolean success;
        try {
            User user = getLoggedInUser();
            success = (user != null);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * A held user is returned at once; only when mUser is null are the saved credentials read and
     * a login attempted.
     */
    public User getLoggedInUser() throws Exception {
        if(mUser == null) {
            SharedPreferences sp = getPreferences();
            String login = sp.getString(PREF_USERNAME, "");
            // The password's MD5 digest is saved in place of the password.
            String passwordMd5 = sp.getString(PREF_PASSWORD, "");

            if(TextUtils.isEmpty(login) || TextUtils.isEmpty(passwordMd5)) {
                throw new NotAuthenticatedException();
            } else {
                // The password argument is null and the stored digest is passed separately.
                User user = new User(login, null, passwordMd5);
                if(!user.login()) {
                    throw new AuthenticationException();
                }
                // mUser is assigned only after both login and Token.getMore succeed, so a failed
                // restore is tried again on the next call.
                Token.getMore(user.getSessionId(), mContext);
                mUser = user;
            }
        }

        return mUser;
    }

    public void logout() {
        mUser = null;
        SharedPreferences sp = getPreferences();
        // commit writes synchronously, so the credentials are gone before logout returns.
        sp.edit()
                .remove(PREF_USERNAME)
                .remove(PREF_PASSWORD)
                .commit();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(CLIENT_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Loaded on the first call and returned unchanged on every later call.
     */
    public ChannelGroupCollection getChannelGroupCollection() throws Exception {
        if(mChannelGroupCollection == null) {
            User user = getLoggedInUser();
            String sessionId = user.getSessionId();
            mChannelGroupCollection = ChannelGroupCollection.load(sessionId);
        }

        return mChannelGroupCollection;
    }

    public ProgramCollection getProgramCollection(Channel channel) throws Exception {
        // Holds only one channel's programs: asking for channel A, then B, then A again loads from
        // the server three times.
        if(mProgramCollection == null || !channel.getId().equals(mProgramCollection.getChannelId())) {
            User user = getLoggedInUser();
            String sessionId = user.getSessionId();
            mProgramCollection = ProgramCollection.load(sessionId, channel);
        }

        return mProgramCollection;
    }

    public static class NotAuthenticatedException extends Exception {
        private static final long serialVersionUID = 8207888137851125360L;
    }

    public static class AuthenticationException extends Exception {
        private static final long serialVersionUID = -4626207647733985107L;
    }
}
