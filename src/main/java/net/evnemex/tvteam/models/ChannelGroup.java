/*
 * Named, mutable group of channels that keeps them in the order addChannel received them.
 */
package net.evnemex.tvteam.models;

import java.util.ArrayList;
import java.util.List;

public class ChannelGroup {
    private final String id;
    private final String name;
    private final List<Channel> channels;

    public ChannelGroup(String id, String name) {
        this.id = id;
        this.name = name;
        this.channels = new ArrayList<Channel>();
    }

    public void addChannel(Channel ch) {
        channels.add(ch);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this group.
     */
    public List<Channel> getChannels() { return channels; }

    @Override
    public String toString() {
        // Joins id and name with a colon, e.g. id "7" and name "News" give "7:News".
        return id + ":" + name;
    }
}
