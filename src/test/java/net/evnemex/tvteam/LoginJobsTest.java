/*
 * Drives LoginActivity and BaseActivity's menu through the login and logout flows. Robolectric
 * does not run services that activities start, so each flow lets LoginActivity start LoginService,
 * runs it with runNextService, and then waits for the form or for the next activity. restart
 * rebuilds the Client through the application's onCreate, so a test can see which credentials
 * survived in storage. The shared preferences named client_preferences are searched for the
 * password.
 */
package net.evnemex.tvteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import net.evnemex.tvteam.io.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginJobsTest extends AppTestBase {

    /** A new start of the app: the application builds a fresh Client, which knows only what was saved. */
    private static void restart() {
        app().onCreate();
    }

    private static LoginActivity startLogin() {
        // setup runs create, start and resume, and LoginActivity then starts its status-check
        // service; callers either run it or clear it.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void waitForForm(LoginActivity login) throws InterruptedException {
        waitFor(() -> login.findViewById(R.id.login_panel).getVisibility() == View.VISIBLE);
        // The form counts as shown only when the panel is visible and the progress bar is gone.
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());
    }

    private static LoginActivity submit(String username, String password, boolean remember) {
        LoginActivity login = startLogin();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.remember)).setChecked(remember);
        // Clears the status-check service started by startLogin, so the next recorded service is
        // the one from the login click, or none when validation fails.
        shadowOf(app()).clearStartedServices();
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void startOpensTheLauncherWithPreloaderAndAsksForTheUserStatus() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, login.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.login_panel).getVisibility());
        // A launch shows the progress bar, hides the form and starts LoginService with the
        // action_user_status action.
        assertEquals("action_user_status", runNextService().getAction());
    }

    @Test
    public void statusCheckLogsInWithSavedCredentialsOnly() throws Exception {
        LoginActivity withNothingSaved = startLogin();
        // With nothing saved, the status check ends on the form and starts no activity.
        runNextService();
        waitForForm(withNothingSaved);
        assertNull(shadowOf(withNothingSaved).getNextStartedActivity());

        // Logs in with true and then rebuilds the Client, so only what that login stored can log
        // in the second activity.
        app().getClient().login(USER, PASSWORD, true);
        restart();
        LoginActivity withSaved = startLogin();
        runNextService();
        assertEquals(ChannelListActivity.class.getName(), waitForNextActivity(withSaved).getComponent().getClassName());
    }

    @Test
    public void emptyFieldsGetTheRequiredErrorAndSendNothing() {
        LoginActivity login = submit("", "", true);

        String required = login.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) login.findViewById(R.id.username)).getError());
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError());
        // A validation failure starts no service.
        assertNull(shadowOf(app()).getNextStartedService());

        login = submit(USER, "", true);
        // Once the username is filled in, only the password field carries the error.
        assertNull(((EditText) login.findViewById(R.id.username)).getError());
        assertEquals(required, ((EditText) login.findViewById(R.id.password)).getError());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void wrongCredentialsBringTheFormBackAndSaveNothing() throws Exception {
        LoginActivity login = submit(USER, "wrong", true);
        // The form stays hidden while the request is pending.
        assertEquals(View.GONE, login.findViewById(R.id.login_panel).getVisibility());
        runNextService();
        waitForForm(login);
        assertNull(shadowOf(login).getNextStartedActivity());

        restart();
        // A rejected login, even with remember checked, leaves nothing that logs in after a
        // restart.
        assertFalse(app().getClient().isLoggedIn());
    }

    @Test
    public void goodCredentialsOpenTheChannelsAndRememberedOnesLogInNextTime() throws Exception {
        LoginActivity login = submit(USER, PASSWORD, true);
        runNextService();
        assertEquals(ChannelListActivity.class.getName(), waitForNextActivity(login).getComponent().getClassName());
        // back from the channels leaves the app rather than the form, and the password itself is not saved
        assertTrue(login.isFinishing());
        // No stored preference value equals the password text.
        assertFalse(app().getSharedPreferences("client_preferences", 0).getAll().containsValue(PASSWORD));

        restart();
        assertTrue(app().getClient().isLoggedIn());
    }

    @Test
    public void credentialsNotRememberedAreGoneOnTheNextStart() throws Exception {
        LoginActivity login = submit(USER, PASSWORD, false);
        runNextService();
        waitForNextActivity(login);

        restart();
        try {
            // After a restart, credentials that were not remembered leave the client without a
            // user, so getLoggedInUser throws NotAuthenticatedException.
            app().getClient().getLoggedInUser();
            fail();
        } catch (Client.NotAuthenticatedException expected) {
        }
    }

    @Test
    public void logoutFromTheMenuClearsCredentialsAndShowsTheForm() throws Exception {
        app().getClient().login(USER, PASSWORD, true);
        ProgramListActivity screen = Robolectric.buildActivity(ProgramListActivity.class,
                ProgramListActivity.newIntent(app(), "101")).setup().get();

        // clickMenuItem returns the result of onOptionsItemSelected, which is true for the logout
        // item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.logout));
        assertEquals("action_logout", runNextService().getAction());
        // LoginService's logged-out broadcast reaches BaseActivity's receiver, which starts
        // LoginActivity.
        Intent next = waitForNextActivity(screen);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // After a restart, the status check has to end on the form, which shows the saved
        // credentials were removed by the logout.
        restart();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        runNextService();
        waitForForm(login);
    }

    @Test
    public void profileFromTheMenuOpensTheProfileWithTheSession() throws Exception {
        String sessionId = app().getClient().login(USER, PASSWORD, false).getSessionId();
        StreamActivity screen = Robolectric.buildActivity(StreamActivity.class,
                StreamActivity.newIntent(app(), "101", System.currentTimeMillis(), 0)).setup().get();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.profile));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed URL is Config.profileUrl followed directly by the session id.
        assertEquals(Config.profileUrl + sessionId, view.getDataString());
    }
}
