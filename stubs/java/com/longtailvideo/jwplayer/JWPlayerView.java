// Stand-in for the video player SDK's player view, which is not served here: it plays nothing.
// It holds the playlist loaded into it, the item chosen, the position sought and the config it
// was set up with; a click shows or hides its control bar. onDestroy releases them.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends FrameLayout {
    private final List<VideoPlayerEvents.OnControlBarVisibilityListener> controlBarListeners = new ArrayList<>();
    private PlayerConfig config;
    private FullscreenHandler fullscreenHandler;
    private List<PlaylistItem> playlist = new ArrayList<>();
    private int playlistIndex;
    private long position;
    private boolean controlBarVisible;

    public JWPlayerView(Context context, PlayerConfig config) {
        super(context);
        this.config = config;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                controlBarVisible = !controlBarVisible;
                for (VideoPlayerEvents.OnControlBarVisibilityListener listener : controlBarListeners) {
                    listener.onControlBarVisibilityChanged(new ControlBarVisibilityEvent(controlBarVisible));
                }
            }
        });
    }

    public void setup(PlayerConfig config) {
        this.config = config;
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public void addOnControlBarVisibilityListener(VideoPlayerEvents.OnControlBarVisibilityListener listener) {
        controlBarListeners.add(listener);
    }

    public void setFullscreenHandler(FullscreenHandler handler) {
        fullscreenHandler = handler;
    }

    public void setFullscreen(boolean state, boolean allowRotation) {
        if (fullscreenHandler != null) {
            if (state) {
                fullscreenHandler.onFullscreenRequested();
            } else {
                fullscreenHandler.onFullscreenExitRequested();
            }
        }
    }

    public void load(List<PlaylistItem> playlist) {
        this.playlist = playlist;
        playlistItem(0);
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    /** Chooses an item, which starts from its beginning. */
    public void playlistItem(int index) {
        playlistIndex = index;
        position = 0;
    }

    public int getPlaylistIndex() {
        return playlistIndex;
    }

    public void seek(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Releases the player: it lets go of its playlist, listeners and fullscreen handler. */
    public void onDestroy() {
        playlist = new ArrayList<>();
        controlBarListeners.clear();
        fullscreenHandler = null;
    }
}
