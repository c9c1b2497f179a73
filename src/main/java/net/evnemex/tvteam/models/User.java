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

    private String sessionId;
    private String name;

    public User(String login, String pass) {
        this.username = login;
        this.password = pass;
    }

    public boolean login() throws IOException {

        String pass     = getPassword();
        String passmd5  = Util.md5(pass);

        String url     = Config.api + "?userLogin=" + getUsername() + "&userPasswd=" + passmd5;

        String r = Util.getFromUrl(url);

        boolean res = false;

        try {

            JSONObject json = new JSONObject(r);
            JSONObject jData = json.getJSONObject("data");
            String jError = json.optString("error", null);

            String jSessionId = jData.optString("sessionId", null);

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

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }
}
