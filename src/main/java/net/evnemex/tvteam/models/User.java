/*
 * Holds a user's login, password and its MD5 digest, plus the session id returned after a
 * successful login(). login() sends the username and digest as query parameters. It returns true
 * only when the response's data object carries a sessionId, and logs the server's error otherwise.
 */
package net.evnemex.tvteam.models;

import android.util.Log;

import java.io.IOException;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.io.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private final static String TAG = User.class.getCanonicalName();

    private final String username;
    private final String password;
    private final String passwordMd5;

    private String sessionId;
    private String name;

    public User(String login, String pass) {
        // Derives the digest from the plain password, so both forms are available.
        this(login, pass, Util.md5(pass));
    }

    /**
     * login() sends the password's MD5 digest alone, so a user restored from a saved digest needs
     * no password.
     */
    public User(String login, String pass, String passMd5) {
        this.username = login;
        this.password = pass;
        this.passwordMd5 = passMd5;
    }

    public boolean login() throws IOException {

        String passmd5  = getPasswordMd5();

        String url     = Config.api + "?userLogin=" + getUsername() + "&userPasswd=" + passmd5;

        String response = Util.getFromUrl(url);

        boolean res = false;

        try {

            JSONObject json = new JSONObject(response);
            // data is read before error, so a response without a data object raises JSONException
            // and becomes an IOException without its error text being logged.
            JSONObject jData = json.getJSONObject("data");
            String jError = json.optString("error", null);

            String jSessionId = jData.optString("sessionId", null);

            // A failed attempt leaves any sessionId from an earlier login untouched.
            if (jSessionId != null) {

                this.sessionId = jSessionId;

                Log.i(TAG, "Assigned sessionId");

                res = true;
            }
            else if (jError != null) {
                Log.e(TAG, jError);
            }

        }
        catch (JSONException ups) {
            throw new IOException(ups);
        }

        return res;

    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPasswordMd5() {
        return passwordMd5;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }
}
