/*
 * Runs the channel screens in the sw600dp configuration. There, ChannelListActivity shows the
 * detail pane beside the list, and the guide and then the stream are swapped into it as fragments
 * instead of being started as activities. The class reuses ChannelJobsTest's helpers. Before every
 * test it logs in and builds the channel activity.
 */
package net.evnemex.tvteam;

import static net.evnemex.tvteam.ChannelJobsTest.assertPlaysDayFrom;
import static net.evnemex.tvteam.ChannelJobsTest.channelList;
import static net.evnemex.tvteam.ChannelJobsTest.dayOf;
import static net.evnemex.tvteam.ChannelJobsTest.detail;
import static net.evnemex.tvteam.ChannelJobsTest.liveRow;
import static net.evnemex.tvteam.ChannelJobsTest.guide;
import static net.evnemex.tvteam.ChannelJobsTest.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.longtailvideo.jwplayer.JWPlayerView;

import java.util.ArrayList;
import java.util.List;

import net.evnemex.tvteam.fragments.ProgramListFragment;
import net.evnemex.tvteam.fragments.StreamFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The sw600dp qualifier selects resources for a smallest width of 600dp, which gives the two-pane
 * layout.
 */
@Config(qualifiers = "sw600dp")
public class TabletJobsTest extends AppTestBase {
    private ChannelListActivity activity;

    @Before
    public void logInAndOpenTheChannels() throws Exception {
        app().getClient().login(USER, PASSWORD, false);
        activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
    }

    /**
     * Joins the adapter's items in the List toString form, so they compare directly with the
     * toString of dayOf's list.
     */
    private static String items(ListView guide) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < guide.getAdapter().getCount(); i++) {
            items.add(guide.getAdapter().getItem(i));
        }
        return items.toString();
    }

    @Test
    public void firstChannelIsSelectedAndATappedOneOpensItsGuideBesideTheList() throws Exception {
        ExpandableListView list = channelList(activity);
        // Without any tap, the first channel is selected and its guide fills the pane.
        waitFor(() -> detail(activity) instanceof ProgramListFragment);
        assertEquals(dayOf("101").toString(), items(guide(detail(activity))));

        // Row 2 is channel 102; executePendingTransactions applies the fragment replacement at
        // once, so the next lines see the new guide.
        list.performItemClick(null, 2, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(dayOf("102").toString(), items(guide(detail(activity))));
        // The tap starts no activity; the guide changes inside the same activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tappedProgrammePlaysBesideTheListAndFullscreenHidesTheList() throws Exception {
        channelList(activity);
        waitFor(() -> detail(activity) instanceof ProgramListFragment);
        ListView guide = guide(detail(activity));
        int position = liveRow(guide.getAdapter());
        guide.performItemClick(null, position, 0);
        activity.getSupportFragmentManager().executePendingTransactions();

        Fragment stream = detail(activity);
        assertTrue(stream instanceof StreamFragment);
        // The stream replaces the guide with one back-stack entry, so Back returns to the guide.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        JWPlayerView player = player(stream);
        assertPlaysDayFrom(player, dayOf("101"), position);

        View channelList = activity.findViewById(R.id.channel_list);
        // The first call checks the starting state; entering fullscreen hides the channel list and
        // leaving it shows the list again.
        player.setFullscreen(false, true);
        assertEquals(View.VISIBLE, channelList.getVisibility());
        player.setFullscreen(true, true);
        assertEquals(View.GONE, channelList.getVisibility());
        player.setFullscreen(false, true);
        assertEquals(View.VISIBLE, channelList.getVisibility());
    }
}
