/*
 * Loads the channel group collection on a background thread for the support loader framework,
 * using the Client taken from the application once at construction.
 */
package net.evnemex.tvteam.loader;

import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import net.evnemex.tvteam.Client;
import net.evnemex.tvteam.MyApplication;
import net.evnemex.tvteam.collection.ChannelGroupCollection;

public class ChannelGroupCollectionLoader extends AsyncTaskLoader<ChannelGroupCollection> {

    private static final String TAG = ChannelGroupCollectionLoader.class.getSimpleName();

    private Client mClient;

    public ChannelGroupCollectionLoader(MyApplication application) {
        super(application);
        mClient = application.getClient();
    }

    @Override
    protected void onStartLoading() {
        // Nothing is cached, so every start, including one after a stop, runs a new fetch.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        cancelLoad();
    }

    @Override
    public ChannelGroupCollection loadInBackground() {
        ChannelGroupCollection result = null;

        // Any exception from the client is logged and swallowed, so callers receive null on
        // failure rather than an error.
        try {
            result = mClient.getChannelGroupCollection();
        } catch (Exception e) {
            Log.e(TAG, "Error loading channle groups", e);
        }

        return result;
    }
}
