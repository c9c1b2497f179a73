/*
 * Plays one channel's programs for a given day in a JW Player view, starting at a playlist index
 * passed in the arguments. The fragment loads a ProgramCollection for the channel, turns the day
 * into a playlist, loads it into the player and jumps to that index. It keeps the screen on and
 * the window fullscreen while resumed, and shows a cast route button only while the player's
 * control bar is visible. On an orientation flip it rebuilds the player configuration with a
 * different stretching mode, then resumes at the saved item and position. Fullscreen requests from
 * the player are forwarded to the host activity through Callbacks.
 */
package net.evnemex.tvteam.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.cast.CastManager;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.Date;
import java.util.List;

import net.evnemex.tvteam.MyApplication;
import net.evnemex.tvteam.R;
import net.evnemex.tvteam.collection.ProgramCollection;
import net.evnemex.tvteam.loader.ProgramCollectionLoader;
import net.evnemex.tvteam.models.Channel;

public class StreamFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ProgramCollection>,
        FullscreenHandler, VideoPlayerEvents.OnControlBarVisibilityListener, View.OnLayoutChangeListener {
    private static final String TAG = StreamFragment.class.getSimpleName();

    private static final String ARG_CHANNEL_ID = "channel_id";
    private static final String ARG_POSITION = "position";
    private static final String ARG_CHANNEL_DATE = "channel_date";

    /**
     * No-op callbacks, used before attach and after detach so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFullscreenRequested() {

        }

        @Override
        public void onFullscreenExitRequested() {

        }
    };
    private boolean mAutostart;
    private JWPlayerView mPlayerView;
    private Callbacks mCallbacks = sDummyCallbacks;
    private String mChannelId;
    private MyApplication mApp;
    /**
     * Player position captured on rotation so play can resume there. The value 0 means no seek is
     * done.
     */
    private long seek = 0;
    /**
     * Timestamp from the arguments that selects which day's playlist is built.
     */
    private long date;
    /**
     * Playlist index to play. It starts from the arguments and is updated from the player on
     * rotation.
     */
    private int mPosition;
    private MediaRouteButton chromecastBtn;
    private PlayerConfig playerConfig;
    /**
     * Orientation the current playerConfig stretching was chosen for. onConfigurationChanged
     * compares against it.
     */
    private boolean prevIsLandscape;
    private int orientation = Configuration.ORIENTATION_LANDSCAPE;

    public StreamFragment() {
    }

    /**
     * channelId and date pick the day's playlist, and position is the item started in it.
     */
    public static StreamFragment newInstance(final String channelId, long date, int position) {
        final StreamFragment fragment = new StreamFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channelId);
        args.putInt(ARG_POSITION, position);
        args.putLong(ARG_CHANNEL_DATE, date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is checked through getActivity(), and a host without Callbacks fails at attach
        // time.
        final Activity activity = getActivity();
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mApp = ((MyApplication) activity.getApplication());
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        mChannelId = args.getString(ARG_CHANNEL_ID);
        mPosition = args.getInt(ARG_POSITION);
        date = args.getLong(ARG_CHANNEL_DATE);
    }

    private int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    private boolean isLandscape() {
        return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_stream, container, false);

        prevIsLandscape = isLandscape();
        // Landscape uses exactfit to fill the screen, portrait uses uniform to keep the aspect
        // ratio. onConfigurationChanged switches between them.
        playerConfig = new PlayerConfig.Builder()
                .autostart(true)
                .preload(true)
                .mute(false)
                .relatedAutoPlayTimer(30)
                .repeat(false)
                .stretching(prevIsLandscape ? "exactfit" : "uniform")
                .build();

        mPlayerView = new JWPlayerView(getActivity(), playerConfig);
        mPlayerView.addOnControlBarVisibilityListener(this);
        mPlayerView.addOnLayoutChangeListener(this);
        ViewGroup playerContainer = (ViewGroup) rootView.findViewById(R.id.playerContainer);
        playerContainer.addView(mPlayerView);

        chromecastBtn = new MediaRouteButton(getActivity());
        // The cast button starts hidden and follows the control bar from
        // onControlBarVisibilityChanged.
        chromecastBtn.setVisibility(View.INVISIBLE);
        playerContainer.addView(chromecastBtn);
        CastManager.getInstance().addMediaRouterButton(chromecastBtn);

        mAutostart = true;

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 0 reconnects to an existing loader after recreation instead of loading again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPlayerView != null) {
            mPlayerView.onResume();
            // The fullscreen handler is set here and cleared in onPause, so player fullscreen
            // events reach this fragment only while it is resumed.
            mPlayerView.setFullscreenHandler(this);

            if (mAutostart) {
                mAutostart = false;
            }
        }
        // These window flags are cleared again in onPause, so they apply only while the player is
        // on screen.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onPause() {
        if (mPlayerView != null) {
            mPlayerView.setFullscreenHandler(null);
            mPlayerView.onPause();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Tells the host to leave fullscreen before the callbacks are swapped for the no-op ones,
        // since later player events can no longer reach it.
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks.onFullscreenExitRequested();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onDestroy() {
        if (mPlayerView != null) {
            // The player is paused before being destroyed, matching the pause, then destroy order
            // of its lifecycle.
            mPlayerView.onPause();
            mPlayerView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public Loader<ProgramCollection> onCreateLoader(final int id, final Bundle args) {
        // If the lookup throws, the error is logged and the loader is created with a null channel.
        Channel ch = null;
        try {
            ch = mApp.getClient().getChannelGroupCollection().getChannel(mChannelId);
        } catch (Exception ups) {
            Log.e(TAG, "Error finding the channel", ups);
        }
        return new ProgramCollectionLoader(mApp, ch);
    }

    /**
     * A null list keeps whatever the player already holds, which the rotation path relies on.
     * After any load, the player jumps to mPosition and seeks only when seek is positive.
     */
    private void play(List<PlaylistItem> playList) {
        if (mPlayerView != null) {
            if (playList != null) {
                mPlayerView.load(playList);
            }
            mPlayerView.setFullscreen(true, true);
            mPlayerView.playlistItem(mPosition);
            if (seek > 0) {
                mPlayerView.seek(seek);
            }
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onLoadFinished(final Loader<ProgramCollection> loader, final ProgramCollection collection) {
        if (collection != null) {
            // The long from the arguments is turned back into a Date, and getPlaylist builds that
            // day's items, which mPosition indexes.
            final Date d = new Date(date);
            List<PlaylistItem> playList = collection.getPlaylist(d);
            play(playList);
        }
    }

    @Override
    public void onLoaderReset(final Loader<ProgramCollection> loader) {

    }

    /**
     * Rotation and layout-flag requests from the player are ignored, and window flags are managed
     * in onResume, onPause and play instead.
     */
    @Override
    public void onAllowRotationChanged(final boolean allowRotation) {

    }

    @Override
    public void setUseFullscreenLayoutFlags(final boolean useFullscreenLayoutFlags) {

    }

    @Override
    public void onFullscreenExitRequested() {
        mCallbacks.onFullscreenExitRequested();
    }

    @Override
    public void onFullscreenRequested() {
        mCallbacks.onFullscreenRequested();
    }

    @Override
    public void updateLayoutParams(final ViewGroup.LayoutParams layoutParams) {
        Log.i(TAG, "updateLayoutParams called with argument " + layoutParams);
    }

    @Override
    public void onControlBarVisibilityChanged(ControlBarVisibilityEvent event) {
        boolean isVisible = event.isVisible();
        // Keeps the cast button in step with the control bar, so it appears only when the controls
        // do.
        chromecastBtn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        Log.i(TAG, "Orientation: " + (isLandscape() ? "landscape" : "portrait"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Acts only when orientation actually flipped since the config was last built, so other
        // configuration changes leave playback untouched.
        if (prevIsLandscape != isLandscape()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerConfig.setStretching("exactfit");
            } else {
                playerConfig.setStretching("uniform");
            }
            // The current item and position are read before setup replaces the configuration.
            // play(null) then returns to them in the playlist already loaded.
            mPosition = mPlayerView.getPlaylistIndex();
            seek = mPlayerView.getPosition();
            prevIsLandscape = isLandscape();
            mPlayerView.setup(playerConfig);
            play(null);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Implemented by the host activity, which adjusts its own layout when the player enters or
     * leaves fullscreen.
     */
    public interface Callbacks {

        void onFullscreenExitRequested();

        void onFullscreenRequested();
    }
}
