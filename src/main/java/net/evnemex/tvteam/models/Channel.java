/*
 * Immutable channel record whose fields are all set once in the constructor;
 * ProgramCollectionLoader hands a Channel to the client to fetch its programs, and each Program
 * keeps a reference to its Channel.
 */
package net.evnemex.tvteam.models;

public class Channel  {

    private final String id;
    private final String name;
    private final String description;
    private final String logoUrl;
    private final String streamUrl;
    private final String previewUrl;
    private final boolean requiresPin;

    public Channel(String id, String name, String descr, String logoUrl, String streamUrl, String previewUrl, boolean requiresPin) {
        this.id = id;
        this.name = name;
        this.description = descr;
        this.logoUrl = logoUrl;
        this.streamUrl = streamUrl;
        this.requiresPin = requiresPin;
        this.previewUrl = previewUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isRequiresPin() {
        return requiresPin;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getPreviewUrl() {
        return previewUrl;
    }
}
