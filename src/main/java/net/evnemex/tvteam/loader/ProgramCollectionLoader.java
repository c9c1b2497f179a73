/*
 * Loads the program list of one fixed channel in the background through the application's Client;
 * the channel is set at construction, so another channel needs a new loader instance.
 */
package net.evnemex.tvteam.loader;

import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import net.evnemex.tvteam.Client;
import net.evnemex.tvteam.MyApplication;
import net.evnemex.tvteam.collection.ProgramCollection;
import net.evnemex.tvteam.models.Channel;

public class ProgramCollectionLoader extends AsyncTaskLoader<ProgramCollection> {

    private final static String TAG = ProgramCollectionLoader.class.getSimpleName();

    private final Client mClient;
    private final Channel channel;

    public ProgramCollectionLoader(MyApplication application, Channel channel) {
        super(application);
        this.mClient = application.getClient();
        this.channel = channel;
    }

    @Override
    protected void onStartLoading() {
        // No result is kept, so each start forces a new fetch.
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
    public ProgramCollection loadInBackground() {

        ProgramCollection result = null;

        // Failures of any kind are logged and delivered as a null collection, which consumers must
        // treat as a failed load.
        try {
            result = mClient.getProgramCollection(channel);
        } catch (Exception e) {
            Log.e(TAG, "Error loading programs", e);
        }

        return result;
    }

}
