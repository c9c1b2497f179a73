// Stand-in for the video player SDK's player settings.
package com.longtailvideo.jwplayer.configuration;

public class PlayerConfig {
    private boolean autostart, preload, mute, repeat;
    private int relatedAutoPlayTimer;
    private String stretching;

    public String getStretching() {
        return stretching;
    }

    public void setStretching(String stretching) {
        this.stretching = stretching;
    }

    public static class Builder {
        private final PlayerConfig config = new PlayerConfig();

        public Builder autostart(boolean autostart) {
            config.autostart = autostart;
            return this;
        }

        public Builder preload(boolean preload) {
            config.preload = preload;
            return this;
        }

        public Builder mute(boolean mute) {
            config.mute = mute;
            return this;
        }

        public Builder relatedAutoPlayTimer(int seconds) {
            config.relatedAutoPlayTimer = seconds;
            return this;
        }

        public Builder repeat(boolean repeat) {
            config.repeat = repeat;
            return this;
        }

        public Builder stretching(String stretching) {
            config.stretching = stretching;
            return this;
        }

        public PlayerConfig build() {
            return config;
        }
    }
}
