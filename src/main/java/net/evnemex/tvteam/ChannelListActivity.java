package net.evnemex.tvteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import net.evnemex.tvteam.fragments.ChannelListFragment;
import net.evnemex.tvteam.fragments.ProgramListFragment;
import net.evnemex.tvteam.fragments.StreamFragment;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.Program;

/**
 * An activity representing a list of Channels. This activity
 * has different presentations depending on the layout. In single-pane
 * mode, touching a channel starts a {@link ProgramListActivity}.
 * In two-pane mode, the activity presents the list of channels and
 * the channel details side-by-side.
 * <p/>
 * The list of channels is a {@link ChannelListFragment} and the details
 * (if present) are a {@link ProgramListFragment} or a {@link StreamFragment}.
 * <p/>
 * This activity also implements the required
 * {@link ChannelListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class ChannelListActivity extends BaseActivity
        implements ChannelListFragment.Callbacks, ProgramListFragment.Callbacks, StreamFragment.Callbacks{

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    private View mChannelListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_list);

        mChannelListView = findViewById(R.id.channel_list);

        if (findViewById(R.id.channel_detail_container) != null) {
            // The detail container view is present only in two-pane
            // layouts. If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ChannelListFragment listFragment = (ChannelListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.channel_list);
            listFragment.setActivateOnItemClick(true);
        }
    }

    @Override
    public boolean isSelectFirstChannel() {
        return mTwoPane;
    }

    /**
     * Callback method from {@link ChannelListFragment.Callbacks}
     * indicating that the given channel was selected.
     */
    @Override
    public void onChannelSelected(Channel channel) {

        String channelId = channel.getId();
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // replacing the detail fragment using a
            // fragment transaction.
            ProgramListFragment fragment = ProgramListFragment.newInstance(channelId);

            FragmentManager fragmentManager = getSupportFragmentManager();
            for(int i = fragmentManager.getBackStackEntryCount(); i > 0; --i) {
                fragmentManager.popBackStackImmediate();
            }
            fragmentManager.beginTransaction().replace(R.id.channel_detail_container, fragment).commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected channel ID.
            Intent intent = ProgramListActivity.newIntent(this, channelId);
            startActivity(intent);
        }
    }

    @Override
    public void onProgramSelected(String channelId, Program program, int position) {
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        try {
            long date = df.parse(program.getDate()).getTime();
            StreamFragment fragment = StreamFragment.newInstance(channelId, date, position);
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.channel_detail_container, fragment)
                    .addToBackStack(null).commit();
        } catch (ParseException e) {
            Log.e(ChannelListActivity.class.getCanonicalName(), e.getLocalizedMessage());
        }
    }

    @Override
    public void onFullscreenRequested() {
        if(mChannelListView != null) {
            mChannelListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFullscreenExitRequested() {
        if(mChannelListView != null) {
            mChannelListView.setVisibility(View.VISIBLE);
        }
    }
}
