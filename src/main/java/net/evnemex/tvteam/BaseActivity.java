/*
 * Gives the screens shown after login a shared options menu and a way back to the login screen.
 * While an activity is resumed, it listens on the local broadcast manager for LoginService's
 * login-result broadcasts. A broadcast whose logged-in extra is false starts LoginActivity in a
 * fresh task and finishes this activity. The menu either opens the profile page with the session
 * id appended to the configured profile URL, or asks LoginService to log out. The logout result
 * then comes back through that same receiver.
 */
package net.evnemex.tvteam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.services.LoginService;

/**
 * The screens behind the login: a menu with the profile and logout, and back to the login form
 * once logged out.
 */
public class BaseActivity extends FragmentActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Registered only between onResume and onPause, so a broadcast sent while the screen is paused
     * never reaches it.
     */
    private final BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as logged out, because the default passed here
            // is false.
            if (!intent.getBooleanExtra(LoginService.EXTRA_IS_LOGGED_IN, false)) {
                Intent activityIntent = new Intent(BaseActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back
                // from the login form cannot return to a logged-in screen.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(activityIntent);
                finish();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(LoginService.ACTION_LOGIN_RESULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registerReceiver call in onResume; the receiver is registered and
        // unregistered once per resume/pause cycle.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile:
                try {
                    // Any exception on this chain, such as the client having no logged-in user, is
                    // caught and logged below; the item still counts as handled.
                    String sessionId = ((MyApplication) getApplication()).getClient().getLoggedInUser().getSessionId();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.profileUrl + sessionId)));
                } catch (Exception e) {
                    Log.e(TAG, "Error opening the profile", e);
                }
                return true;

            case R.id.logout:
                // Returns at once; the logout outcome arrives later as a broadcast to
                // mLogoutReceiver, which then opens the login form.
                LoginService.logout(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
