// Stand-in for the video player SDK's Cast manager: it keeps the Cast buttons handed to it.
package com.longtailvideo.jwplayer.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import java.util.ArrayList;
import java.util.List;

public class CastManager {
    private static CastManager instance;
    private final List<MediaRouteButton> buttons = new ArrayList<>();

    public static void initialize(Context context) {
        instance = new CastManager();
    }

    public static CastManager getInstance() {
        return instance;
    }

    public void addMediaRouterButton(MediaRouteButton button) {
        buttons.add(button);
    }
}
