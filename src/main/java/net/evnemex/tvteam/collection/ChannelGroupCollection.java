/*
 * Fetches the user's channel tree from the API for one session and turns it into an ordered list
 * of ChannelGroup objects plus a lookup of Channel by id. load fills both structures in a single
 * pass over the JSON reply, adding each Channel to its group and to the map, so the list and the
 * map share the same Channel instances. A non-empty remote error string becomes an IOException
 * before any parsing starts.
 */
package net.evnemex.tvteam.collection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.io.Util;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.ChannelGroup;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed result. The constructor stores the caller's list and map without copying them,
 * and the getters hand back those same objects.
 */
public class ChannelGroupCollection {

    private List<ChannelGroup> mChannelGroups;
    /**
     * Keyed by channelId. When one id appears in several groups, it maps to the Channel parsed
     * last, because each put replaces the earlier entry; each group still keeps its own instance.
     */
    private Map<String, Channel> mChannelMap;

    public static ChannelGroupCollection load(String sessionId) throws Exception {
        List<ChannelGroup> channelGroups = new ArrayList<ChannelGroup>();
        Map<String, Channel> channelMap = new HashMap<String, Channel>();

        String url = Config.api + "?apiAction=getUserChannels&resultType=tree&sessionId=" + sessionId;
        String response = Util.getFromUrl(url);

        JSONObject json = new JSONObject(response);
        String jError = json.optString("error", null);

        // check for error from remote side
        if (jError != null && !"".equals(jError)) {
            throw new IOException(jError);
        }

        // "data" is read after the error check, so a reply that carries an error but no "data"
        // object fails with the IOException holding the server's message.
        JSONObject jData = json.getJSONObject("data");

        // parse channelGroups
        JSONArray arr = jData.getJSONArray("userChannelsTree");
        for (int idx = 0; idx < arr.length(); idx++) {
            JSONObject jGroup = arr.getJSONObject(idx);

            // Group id and name are read with getString, so a group missing either field makes
            // org.json throw and the whole load fails. The channel fields below use optString and
            // do not fail when a field is absent.
            String grId = jGroup.getString("groupId");
            String grName = jGroup.getString("groupName");

            ChannelGroup channelGroup = new ChannelGroup(grId, grName);

            JSONArray channels = jGroup.getJSONArray("channelsList");
            for (int cidx = 0; cidx < channels.length(); cidx++) {
                JSONObject jChannel = channels.getJSONObject(cidx);

                String chId = jChannel.optString("channelId");
                String chName = jChannel.optString("channelName");
                String chLogo = jChannel.optString("channelLogo");
                String chLiveLink = jChannel.optString("liveLink");
                // The adult flag is true only for the exact string "1". A missing field defaults
                // to "" and gives false, as does any other value such as "true".
                String chIsPorno = jChannel.optString("isPorno", "");
                String previewUrl = jChannel.optString("channelPreview");

                JSONObject curProgram = jChannel.optJSONObject("curProgram");
                // Only the current program's title is kept. A channel without a curProgram object
                // gets an empty title.
                String programTitle = curProgram != null ? curProgram.optString("prTitle") : "";

                Channel channel = new Channel(chId, chName, programTitle, chLogo, chLiveLink, previewUrl, "1".equals(chIsPorno));

                channelGroup.addChannel(channel);
                channelMap.put(chId, channel);
            }

            channelGroups.add(channelGroup);
        }

        return new ChannelGroupCollection(channelGroups, channelMap);
    }

    public ChannelGroupCollection(List<ChannelGroup> channelGroups, Map<String, Channel> channelMap) {
        this.mChannelGroups = channelGroups;
        this.mChannelMap = channelMap;
    }

    public List<ChannelGroup> getChannelGroups() {
        return this.mChannelGroups;
    }

    public Channel getChannel(String channelId) {
        return mChannelMap.get(channelId);
    }
}
