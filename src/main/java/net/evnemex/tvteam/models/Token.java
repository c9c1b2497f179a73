/*
 * Keeps a static pool of token strings fetched from the API in batches of 500 and hands them out
 * one per get() call, oldest first. getMore must first succeed with a non-null session id and
 * context. It stores both, so get() can refill the pool itself whenever fewer than 200 remain.
 * Each fetch sends the device's ANDROID_ID as a fingerprint.
 */
package net.evnemex.tvteam.models;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.io.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    private String token;
    private static List<Token> tokens = new ArrayList<Token>();

    private static String sessionId;
    private static Context ctx;

    private static final String TAG = Token.class.getCanonicalName();

    private Token(String t) {
        token = t;
    }

    @Override
    public String toString() {
        return token;
    }

    public static String get() {

        // Refill the pool when it runs low
        if (Token.tokens.size() < 200 && Token.sessionId != null && Token.ctx != null) {
            try {
                getMore(Token.sessionId, Token.ctx);
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }

        String res = null;

        // Returns null when the pool is empty, e.g. before any getMore has succeeded.
        if (tokens.size() > 0) {
            res = tokens.get(0).toString();
            tokens.remove(0);
        }

        return res;
    }

    public static void getMore(String sessionId, Context ctx) throws IOException {

        List<Token> res = new ArrayList<>();

        if (sessionId != null && ctx != null) {
            Token.sessionId = sessionId;
            Token.ctx = ctx;
        }

        String fingerPrint = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        int batchSize = 500;

        String url = Config.api + "?apiAction=getRandomTokens&cnt=" + batchSize + "&fingerPrint=" + fingerPrint + "&sessionId=" + sessionId;

        String response = Util.getFromUrl(url);

        try {

            JSONObject json = new JSONObject(response);
            String jError = json.optString("error", null);

            // A non-empty error field becomes an IOException, and no tokens are added.
            if (jError != null && !"".equals(jError))
                throw new IOException(jError);

            JSONObject jData = json.getJSONObject("data");
            JSONArray arr = jData.getJSONArray("tokens");

            for (int i = 0; i < arr.length(); i++) {
                Token token = new Token(arr.getString(i));
                res.add(token);
            }

        }
        catch (JSONException ups) {
            throw new IOException(ups);
        }

        // Tokens are appended only after the whole array has parsed, so a malformed response adds
        // none.
        tokens.addAll(res);
    }

}
