// Stand-in for the video player SDK's playlist entry.
package com.longtailvideo.jwplayer.media.playlists;

public class PlaylistItem {
    private String title, description, file, image;

    public String getTitle() {
        return title;
    }

    public String getFile() {
        return file;
    }

    public static class Builder {
        private final PlaylistItem item = new PlaylistItem();

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder description(String description) {
            item.description = description;
            return this;
        }

        public Builder file(String file) {
            item.file = file;
            return this;
        }

        public Builder image(String image) {
            item.image = image;
            return this;
        }

        public PlaylistItem build() {
            return item;
        }
    }
}
