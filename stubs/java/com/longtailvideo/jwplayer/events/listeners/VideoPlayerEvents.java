// Stand-in for the video player SDK's event listener types.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;

public interface VideoPlayerEvents {
    interface OnControlBarVisibilityListener {
        void onControlBarVisibilityChanged(ControlBarVisibilityEvent event);
    }
}
