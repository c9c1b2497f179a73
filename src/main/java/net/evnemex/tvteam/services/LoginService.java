/*
 * Runs login, logout and status queries on the IntentService worker thread, one request at a time,
 * and reports each outcome to in-process receivers. Callers use the static helpers, which pack the
 * action and extras into an intent and start the service; onHandleIntent then calls the
 * application's Client. Every handled action answers with the same ACTION_LOGIN_RESULT broadcast
 * carrying EXTRA_IS_LOGGED_IN, so a receiver learns the resulting state but not which request
 * caused it.
 */
package net.evnemex.tvteam.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.evnemex.tvteam.Client;
import net.evnemex.tvteam.MyApplication;

public class LoginService extends IntentService {

    private static final String TAG = LoginService.class.getSimpleName();

    private static final String ACTION_LOGIN = "action_login";
    private static final String ACTION_LOGOUT = "action_logout";
    private static final String ACTION_USER_STATUS = "action_user_status";

    /**
     * Public so that components can register receivers for the result and read its flag.
     */
    public static final String ACTION_LOGIN_RESULT = "action_login_result";
    public static final String EXTRA_IS_LOGGED_IN = "is_logged_in";

    private static final String EXTRA_USERNAME = "username";
    private static final String EXTRA_PASSWORD = "password";
    private static final String EXTRA_SAVE_CREDENTIALS = "save_credentials";

    public static void requestUserStatus(Context context) {
        Intent intent = new Intent(context, LoginService.class);
        intent.setAction(ACTION_USER_STATUS);
        context.startService(intent);
    }

    public static void login(Context context, String username, String password, boolean saveCredentials) {
        Intent intent = new Intent(context, LoginService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra(EXTRA_USERNAME, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        intent.putExtra(EXTRA_SAVE_CREDENTIALS, saveCredentials);
        context.startService(intent);
    }

    public static void logout(Context context) {
        Intent intent = new Intent(context, LoginService.class);
        intent.setAction(ACTION_LOGOUT);
        context.startService(intent);
    }

    public LoginService() {
        super("LoginService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cast requires the running Application to be a MyApplication; otherwise it throws
        // ClassCastException.
        MyApplication application = (MyApplication) getApplication();
        Client client = application.getClient();

        String action = intent.getAction();

        // An intent whose action matches none of the three branches is ignored and sends no
        // broadcast.
        if(ACTION_USER_STATUS.equals(action)) {
            boolean loggedIn = client.isLoggedIn();
            Intent result = new Intent(ACTION_LOGIN_RESULT);
            result.putExtra(EXTRA_IS_LOGGED_IN, loggedIn);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        } else if(ACTION_LOGIN.equals(action)) {
            String username = intent.getStringExtra(EXTRA_USERNAME);
            String password = intent.getStringExtra(EXTRA_PASSWORD);
            // A missing flag defaults to not saving credentials.
            boolean saveCredentials = intent.getBooleanExtra(EXTRA_SAVE_CREDENTIALS, false);

            boolean loggedIn = false;
            try {
                // Success means client.login returned without throwing; any exception is logged
                // and reported as false.
                client.login(username, password, saveCredentials);
                loggedIn = true;
            } catch (Exception e) {
                Log.w(TAG, "Error logging in", e);
            }
            Intent result = new Intent(ACTION_LOGIN_RESULT);
            result.putExtra(EXTRA_IS_LOGGED_IN, loggedIn);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        } else if(ACTION_LOGOUT.equals(action)) {

            // Logout always reports false, without checking the client afterward.
            client.logout();

            Intent result = new Intent(ACTION_LOGIN_RESULT);
            result.putExtra(EXTRA_IS_LOGGED_IN, false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
