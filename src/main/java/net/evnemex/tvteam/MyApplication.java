/*
 * Sets up per-process shared objects when the application starts: the cast manager, one Client and
 * the image loader. Activities reach the Client and ImageLoader through the getters rather than
 * creating their own, so login state and loaded collections are shared across screens. The image
 * loader gets separate executors, a frequency-limited memory cache sized from the device's memory
 * class, an unlimited disk cache and fixed network timeouts. ChannelGroupListener declares
 * callbacks for login failure and for channel group loading results; nothing in this class calls
 * it.
 */
package net.evnemex.tvteam;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.longtailvideo.jwplayer.cast.CastManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.evnemex.tvteam.models.ChannelGroup;

public class MyApplication extends Application {
    private Client mClient;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();

        CastManager.initialize(this);

        mClient = new Client(this);

        // RGB_565 uses two bytes per pixel instead of four, and a transparent placeholder is shown
        // while an image loads.
        DisplayImageOptions defaultOptions =
                new DisplayImageOptions.Builder()
                        .showImageOnLoading(android.R.color.transparent)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .cacheInMemory(true)
                        .cacheOnDisk(true).build();

        // Up to five images download at once, while images already cached are served one at a time
        // on their own thread.
        Executor loaderExecutor = Executors.newFixedThreadPool(5);
        Executor cachedImageExecutor = Executors.newSingleThreadExecutor();

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        // An eighth of the app's memory class, in bytes
        int cacheSize = 1024 * 1024 * memoryClass / 8;

        // The true argument prefers external storage for the disk cache.
        File cacheDir = StorageUtils.getCacheDirectory(this, true);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .taskExecutor(loaderExecutor)
                .taskExecutorForCachedImages(cachedImageExecutor)
                .memoryCache(new UsingFreqLimitedMemoryCache(cacheSize))
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .defaultDisplayImageOptions(defaultOptions).build();
        // ImageLoader is a process-wide singleton; it must be initialised with this configuration
        // before any screen displays an image.
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(config);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public Client getClient() {
        return mClient;
    }

    public static interface ChannelGroupListener {
        public void onLoginError();
        public void onChannelGroupsLoaded(List<ChannelGroup> channelGroupList);
        public void onChannelGroupsLoadError(Throwable e);
    }
}
