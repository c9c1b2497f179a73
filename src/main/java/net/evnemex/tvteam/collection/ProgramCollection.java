/*
 * Loads the TV schedule of one channel for a session and serves it as per-day lists and as player
 * PlaylistItem lists. load parses the API reply into Program objects, or builds a single program
 * from the channel's live data when the schedule is empty. The full list is kept as given;
 * getPrograms filters it by calendar day on the first request for that day and caches the result
 * in a map keyed by day of year. getPlaylist turns one day's list into playlist items, asking
 * Token for a value for each item.
 */
package net.evnemex.tvteam.collection;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.io.Util;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.Program;
import net.evnemex.tvteam.models.Token;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramCollection {

    private final Channel channel;

    /**
     * A map of grouped by day programs.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<Program>> mPrograms;

    /**
     * Every program from load, in reply order. The class only reads it after construction, which
     * keeps the per-day lists cached in mPrograms consistent with it.
     */
    private List<Program> mAllPrograms;

    public static ProgramCollection load(String sessionId, Channel channel) throws Exception {
        List<Program> programs = new ArrayList<Program>();

        String url = Config.api + "?apiAction=getTvProgram&sessionId=" + sessionId + "&channelId=" + channel.getId();
        String response = Util.getFromUrl(url);

        JSONObject json = new JSONObject(response);
        String jError = json.optString("error", null);

        // check for error from remote side
        if (jError != null && !"".equals(jError)) {
            throw new IOException(jError);
        }

        JSONObject jData = json.getJSONObject("data");

        // optJSONArray yields null for an absent tvProgram, so a missing array and an empty one
        // both fall through to the live-data branch.
        JSONArray arr = jData.optJSONArray("tvProgram");
        if (arr != null && arr.length() > 0) {
            for (int idx = 0; idx < arr.length(); idx++) {
                JSONObject jPr = arr.getJSONObject(idx);

                String prTitle = jPr.optString("prTitle");
                String prDescr = jPr.optString("prSubTitle", "");
                String prUrl = jPr.optString("streamLink");
                String prPreview = jPr.optString("previewImage", Config.imgNone);
                // Config.imgNone, which is also the fallback for a missing field, clears the
                // preview. Anything else is prefixed with Config.previewImgBase.
                if (prPreview != null && !Config.imgNone.equals(prPreview)) {
                    prPreview = Config.previewImgBase + prPreview;
                } else {
                    prPreview = null;
                }

                // Times are seconds since the epoch; a missing field reads as 0.
                long prStart = jPr.optLong("prStartSec");
                long prStop = jPr.optLong("prStopSec");

                Program program = new Program(channel, prTitle, prDescr, prUrl, prPreview, prStart, prStop);
                programs.add(program);
            }
        } else {
            // EMPTY EPG, THEN FAKE PROGRAM ON LIVE CHANNEL
            Log.w(ProgramCollection.class.getCanonicalName(), "EMPTY EPG, returning live data");
            // Start and stop are both the current time in whole seconds, so this single program
            // falls on today when getPrograms filters by day.
            long sec = new Date().getTime()/1000;
            Program program = new Program(channel, channel.getName(), channel.getDescription(), channel.getStreamUrl(), channel.getPreviewUrl(), sec, sec);
            programs.add(program);
        }

        return new ProgramCollection(channel, programs);
    }

    @SuppressLint("UseSparseArrays")
    public ProgramCollection(Channel channel, List<Program> programs) {
        this.channel = channel;
        this.mAllPrograms = programs;
        // Starts empty; getPrograms fills it lazily, with one entry per requested day.
        this.mPrograms = new HashMap<Integer, List<Program>>();
    }

    public String getChannelId() {
        return this.channel.getId();
    }

    /**
     * Gives the list of the program for the specified day.
     */
    public List<Program> getPrograms(Date date) {
        // Calendar.getInstance uses the device's default time zone, so day boundaries here follow
        // local time, not UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // we use day of year as a simple way to have uniq identificator of day
        int requestedDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        // A cached day returns the same list object on every call, so a caller that changes the
        // list changes what later calls see.
        List<Program> programs = mPrograms.get(requestedDayOfYear);
        if (programs == null) {
            programs = new ArrayList<Program>();

            for (Program program : mAllPrograms) {
                // check startTime day
                long startTime = program.getPrStartSec() * 1000L;
                calendar.setTimeInMillis(startTime);
                int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                // A program that starts before midnight and stops after it matches both days, so
                // it is listed under each of them.
                if (startDayOfYear == requestedDayOfYear) {
                    programs.add(program);
                } else {
                    // check stopTime day
                    long stopTime = program.getPrStopSec() * 1000L;
                    calendar.setTimeInMillis(stopTime);
                    int stopDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                    if (stopDayOfYear == requestedDayOfYear) {
                        programs.add(program);
                    }
                }
            }

            mPrograms.put(requestedDayOfYear, programs);
        }

        return programs;
    }

    public List<PlaylistItem> getPlaylist(Date date) {
        List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();

        List<Program> programs = getPrograms(date);
        for (Program program : programs) {
            // Token.get() is called once per program, and its value goes into that item's stream
            // URL.
            String token = Token.get();

            PlaylistItem.Builder builder = new PlaylistItem.Builder();
            builder.title(program.getName());
            // The program name fills both the title and the description of the item.
            builder.description(program.getName());
            builder.file(program.getStreamUrl(token));

            String previewUrl = program.getPreviewUrl();
            // Only a non-empty preview URL sets the item image; load stores null when the reply
            // has no preview.
            if (!TextUtils.isEmpty(previewUrl)) {
                builder.image(previewUrl);
            }
            PlaylistItem playlistItem = builder.build();
            playlist.add(playlistItem);
        }
        return playlist;
    }

    public int size() {
        // Counts all loaded programs, not the programs of one day.
        return mAllPrograms != null ? mAllPrograms.size() : 0;
    }
}
