/*
 * Plays a stream full-screen on single-pane layouts. newIntent packs the channel id, day in
 * milliseconds and position into extras; onCreate reads them back and hands them to a
 * StreamFragment in the detail container. The fullscreen callbacks do nothing here, because unlike
 * the two-pane channel list there is no list view to hide or show.
 */
package net.evnemex.tvteam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.evnemex.tvteam.fragments.StreamFragment;

public class StreamActivity extends BaseActivity implements StreamFragment.Callbacks {
    private static final String
            ARG_CHANNEL_ID = "channel_id",
            ARG_CHANNEL_DATE = "channel_date",
            ARG_POSITION = "position";

    public static Intent newIntent(Context context, String channelId, long date, int position) {
        Intent intent = new Intent(context, StreamActivity.class);
        intent.putExtra(ARG_CHANNEL_ID, channelId);
        intent.putExtra(ARG_CHANNEL_DATE, date);
        intent.putExtra(ARG_POSITION, position);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);

        // The fragment is added only on first creation; after a configuration change the fragment
        // manager restores it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            String channelId = intent.getStringExtra(ARG_CHANNEL_ID);
            // Missing extras fall back to position 0 and date 0, and the channel id to null.
            int position = intent.getIntExtra(ARG_POSITION, 0);
            long date = intent.getLongExtra(ARG_CHANNEL_DATE, 0);

            StreamFragment fragment = StreamFragment.newInstance(channelId, date, position);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.channel_detail_container, fragment)
                    .commit();
        }

    }

    @Override
    public void onFullscreenRequested() {
    }

    @Override
    public void onFullscreenExitRequested() {
    }
}
