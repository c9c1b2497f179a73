/*
 * Exercises the phone layout end to end: channel list, programme guide and playback against the
 * data file served by the base class. Each test logs in first, builds activities with Robolectric
 * and waits with waitFor until loaders fill the adapters before asserting. Expected values that
 * depend on the clock are taken from the app's own Client through dayOf; values fixed by the data
 * file are hard-coded, such as the group Movies and the channel City News. TabletJobsTest imports
 * the static helpers, so changing what they wait for or check changes both classes.
 */
package net.evnemex.tvteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.models.Program;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tvapi.ApiServer;

public class ChannelJobsTest extends AppTestBase {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used to build the expected titles for yesterday and
     * tomorrow.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void logIn() throws Exception {
        // Logs in before every test, so the activities built afterwards can load data through the
        // shared Client.
        app().getClient().login(USER, PASSWORD, false);
    }

    static ExpandableListView channelList(ChannelListActivity activity) throws InterruptedException {
        ExpandableListView list = activity.findViewById(R.id.channel_list);
        // Waits for at least one group, so assertions never run against the adapter before the
        // loader has delivered.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list;
    }

    static ListView guide(Fragment fragment) throws InterruptedException {
        ListView list = fragment.getView().findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    static JWPlayerView player(Fragment fragment) throws InterruptedException {
        // Child 0 of playerContainer is the player and child 1 is the Cast button. A non-empty
        // playlist shows that the stream fragment has built it from the day's programmes.
        JWPlayerView player = (JWPlayerView) ((ViewGroup) fragment.getView().findViewById(R.id.playerContainer)).getChildAt(0);
        waitFor(() -> !player.getPlaylist().isEmpty());
        return player;
    }

    static Fragment detail(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.channel_detail_container);
    }

    /** Today's programmes of the channel, as the app's client has them. */
    static List<Program> dayOf(String channelId) throws Exception {
        Client client = app().getClient();
        // Uses the same client and collections as the screens, so the expected list for today
        // matches what the guide should show.
        return client.getProgramCollection(client.getChannelGroupCollection().getChannel(channelId)).getPrograms(new Date());
    }

    static int liveRow(ListAdapter guide) {
        int live = 0;
        // Requires at least one live row; with none, getItem would be asked for a position past
        // the end of the adapter.
        while (!((Program) guide.getItem(live)).isLive()) {
            live++;
        }
        return live;
    }

    /** The day's playlist, each item with a token of its own, starting at the tapped item. */
    static void assertPlaysDayFrom(JWPlayerView player, List<Program> day, int position) {
        List<PlaylistItem> playlist = player.getPlaylist();
        assertEquals(day.size(), playlist.size());
        Set<String> files = new HashSet<>();
        for (int i = 0; i < day.size(); i++) {
            assertEquals(day.get(i).getName(), playlist.get(i).getTitle());
            // Each file must end in ?token= followed by 16 hex digits. The set then checks that
            // the tokens differ: a day of 10 programmes needs 10 distinct tokens.
            assertTrue(playlist.get(i).getFile().matches(".*\\?token=[0-9a-f]{16}"));
            files.add(playlist.get(i).getFile().replaceAll(".*\\?token=", ""));
        }
        assertEquals(day.size(), files.size());
        // Playback starts at the tapped row, so the playlist index equals the guide position; this
        // holds only while guide rows and playlist items follow the same order as dayOf.
        assertEquals(position, player.getPlaylistIndex());
    }

    @Test
    public void channelListShowsGroupsWithCountsAndChannelsWithLogoNameAndTitleOnAir() throws Exception {
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        ExpandableListView list = channelList(activity);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();

        // The data file has two groups; at start only the first is expanded.
        assertEquals(2, adapter.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        // Group and child views are taken straight from the adapter, so the check does not depend
        // on which rows happen to be on screen.
        View group = adapter.getGroupView(1, false, null, list);
        assertEquals("Movies", ((TextView) group.findViewById(R.id.name)).getText().toString());
        // The count is the number of channels in the group; Movies has 2.
        assertEquals("2", ((TextView) group.findViewById(R.id.count)).getText().toString());

        View channel = adapter.getChildView(0, 0, false, null, list);
        assertEquals("City News", ((TextView) channel.findViewById(R.id.name)).getText().toString());
        String onAir = null;
        // Keeps the name of the last live programme of channel 101 today; the channel row's
        // description must show it.
        for (Program program : dayOf("101")) {
            if (program.isLive()) {
                onAir = program.getName();
            }
        }
        assertEquals(onAir, ((TextView) channel.findViewById(R.id.description)).getText().toString());
        ImageView logo = channel.findViewById(R.id.logo);
        // Logos load asynchronously; a BitmapDrawable shows the image has arrived.
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tappedChannelOpensItsGuideOnAPhone() throws Exception {
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        ExpandableListView list = channelList(activity);
        // The phone layout has no detail container, so tapping a channel must start a new activity
        // instead of filling a pane.
        assertNull(detail(activity));

        // Flat position 2 with group 0 expanded: row 0 is the group header, row 1 is channel 101
        // and row 2 is channel 102.
        list.performItemClick(null, 2, 0);

        // Compared through the toString of the extras, because Bundle does not implement equals by
        // content.
        assertEquals(ProgramListActivity.newIntent(app(), "102").getExtras().toString(),
                shadowOf(activity).getNextStartedActivity().getExtras().toString());
    }

    @Test
    public void guideShowsTheDayGoesToLiveAndMovesByDay() throws Exception {
        // a user who tapped a channel is in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ProgramListActivity activity = Robolectric.buildActivity(ProgramListActivity.class,
                ProgramListActivity.newIntent(app(), "101")).setup().get();
        Fragment fragment = detail(activity);
        ListView guide = guide(fragment);
        TextView title = fragment.getView().findViewById(R.id.current_day);
        Date today = new Date();
        // The title is the date_format string filled with today's date.
        assertEquals(activity.getString(R.string.date_format, today), title.getText().toString());

        ListAdapter adapter = guide.getAdapter();
        int live = liveRow(adapter);
        // The guide must be scrolled so that the live row lies between the first and last visible
        // positions.
        assertTrue(guide.getFirstVisiblePosition() <= live && live <= guide.getLastVisiblePosition());
        int[] colours = {R.color.listitem_text_color, R.color.live, R.color.bg_gray};
        for (int i = 0; i < adapter.getCount(); i++) {
            Program program = (Program) adapter.getItem(i);
            View row = adapter.getView(i, null, guide);
            TextView name = row.findViewById(R.id.name);
            // Each row's name is the programme name, two spaces, then an HH:mm-HH:mm time range.
            assertTrue(name.getText().toString().startsWith(program.getName() + "  ")
                    && name.getText().toString().matches(".*\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
            int colour = program.isArchive() ? 0 : program.isLive() ? 1 : 2;
            assertEquals(activity.getColor(colours[colour]), name.getCurrentTextColor());
            // Only future programmes are disabled rows; archive and live rows can be tapped.
            assertEquals(!program.isFuture(), adapter.isEnabled(i));
            ImageView thumb = row.findViewById(R.id.thumb);
            waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
            // Future rows show the no_preview drawable; the other rows show a loaded preview
            // image.
            assertEquals(program.isFuture(), shadowOf(thumb.getDrawable()).getCreatedFromResId() == R.drawable.no_preview);
        }

        // Going back a day changes the title at once, but the list reloads asynchronously, so the
        // test waits until both its first and last rows are archive programmes.
        fragment.getView().findViewById(R.id.prev_day).performClick();
        assertEquals(activity.getString(R.string.date_format, new Date(today.getTime() - DAY)), title.getText().toString());
        waitFor(() -> ((Program) guide.getAdapter().getItem(0)).isArchive()
                && ((Program) guide.getAdapter().getItem(guide.getAdapter().getCount() - 1)).isArchive());

        // Two taps go from yesterday through today to tomorrow. Row 0 may be a programme that
        // began today and runs past midnight, so the first future row checked is row 1.
        fragment.getView().findViewById(R.id.next_day).performClick();
        fragment.getView().findViewById(R.id.next_day).performClick();
        assertEquals(activity.getString(R.string.date_format, new Date(today.getTime() + DAY)), title.getText().toString());
        waitFor(() -> ((Program) guide.getAdapter().getItem(1)).isFuture());
    }

    @Test
    public void selectionRestoredOntoAShorterChannelListStartsFromTheFirstGroup() throws Exception {
        // Saves a selection made on the two-group list, then restores it onto a list served with a
        // single group.
        ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
        ExpandableListView list = channelList(controller.get());
        list.expandGroup(1);
        // Classic Cinema, the first channel of the second group
        list.performItemClick(null, 5, 0);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);

        Path data = Files.createTempDirectory("api");
        // The second server knows one user and a single group holding one channel, so the saved
        // selection points into a group that no longer exists.
        Files.write(data.resolve("api-data.txt"), ("user " + USER + " " + PASSWORD + "\ngroup 1 News\nchannel 101 0 City News\n").getBytes());
        Files.copy(Paths.get("stubs/image.png"), data.resolve("image.png"));
        ApiServer shorter = new ApiServer(data.resolve("api-data.txt"), 0);
        try {
            Config.api = shorter.getApiUrl();
            // onCreate builds a fresh Client that talks to the new server; it has to log in again,
            // because the earlier login was not saved.
            app().onCreate();
            app().getClient().login(USER, PASSWORD, false);
            // setup(saved) hands the saved instance state to the new activity, as after the
            // process was killed.
            ActivityController<ChannelListActivity> restoredController = Robolectric.buildActivity(ChannelListActivity.class).setup(saved);
            ExpandableListView restored = channelList(restoredController.get());
            // the user opens the first group, leaves the app and comes back: the list loads again
            restored.expandGroup(0);
            // A one-element array so the observer can count the adapter's change notifications.
            int[] loads = {0};
            restored.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    loads[0]++;
                }
            });
            // Stopping and restarting makes the list load again; the test waits for that reload,
            // then checks that the expanded first group survived it.
            restoredController.pause().stop().restart().start().resume();
            waitFor(() -> loads[0] > 0);
            assertTrue(restored.isGroupExpanded(0));
        } finally {
            shorter.stop();
        }
    }

    @Test
    public void channelWithoutGuideShowsOneLiveEntry() throws Exception {
        ProgramListActivity activity = Robolectric.buildActivity(ProgramListActivity.class,
                ProgramListActivity.newIntent(app(), "103")).setup().get();
        ListView guide = guide(detail(activity));

        // Channel 103 has no programmes in the data, so the guide shows a single live entry named
        // after the channel.
        assertEquals(1, guide.getAdapter().getCount());
        Program entry = (Program) guide.getAdapter().getItem(0);
        assertEquals("Radio Vision", entry.getName());
        assertTrue(entry.isLive());
    }

    @Test
    public void tappedProgrammePlaysTheDayFromItWithCastButtonAndRotation() throws Exception {
        ProgramListActivity guideActivity = Robolectric.buildActivity(ProgramListActivity.class,
                ProgramListActivity.newIntent(app(), "101")).setup().get();
        ListView guide = guide(detail(guideActivity));
        int position = liveRow(guide.getAdapter());
        // Tapping the live row starts StreamActivity; the intent it recorded is used to build that
        // activity.
        guide.performItemClick(null, position, 0);

        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class,
                shadowOf(guideActivity).getNextStartedActivity()).setup();
        Fragment stream = detail(controller.get());
        JWPlayerView player = player(stream);
        assertPlaysDayFrom(player, dayOf("101"), position);

        View cast = ((ViewGroup) stream.getView().findViewById(R.id.playerContainer)).getChildAt(1);
        assertEquals("Cast", ((TextView) cast).getText().toString());
        // The Cast button starts hidden, and each tap on the player toggles it.
        assertEquals(View.INVISIBLE, cast.getVisibility());
        player.performClick();
        assertEquals(View.VISIBLE, cast.getVisibility());
        player.performClick();
        assertEquals(View.INVISIBLE, cast.getVisibility());

        // A uniform stretching is taken as portrait, so the test rotates to landscape, and
        // otherwise to portrait; either way the stretching must change.
        String stretching = player.getConfig().getStretching();
        // The position is set before rotating, so the test can check below that the playlist index
        // and playback position survive the configuration change.
        player.seek(1234);
        RuntimeEnvironment.setQualifiers(stretching.equals("uniform") ? "+land" : "+port");
        controller.configurationChange();
        // The same fragment object after the configuration change shows the stream fragment is
        // kept, which is what keeps the player and its state.
        assertTrue(stream == detail(controller.get()));
        assertNotEquals(stretching, player.getConfig().getStretching());
        assertEquals(position, player.getPlaylistIndex());
        assertEquals(1234, player.getPosition());

        // Destroying the activity must empty the player's playlist.
        controller.pause().stop().destroy();
        assertTrue(player.getPlaylist().isEmpty());
    }

    @Test
    public void tappedProgrammeThatBeganTheDayBeforePlaysThatProgramme() throws Exception {
        ProgramListActivity guideActivity = Robolectric.buildActivity(ProgramListActivity.class,
                ProgramListActivity.newIntent(app(), "101")).setup().get();
        ListView guide = guide(detail(guideActivity));
        Program program = (Program) guide.getAdapter().getItem(0);
        // The first row of today's guide carries a date other than today's in dd.MM.yyyy form, so
        // it is a programme that began the day before.
        assertNotEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), program.getDate());
        guide.performItemClick(null, 0, 0);

        StreamActivity streamActivity = Robolectric.buildActivity(StreamActivity.class,
                shadowOf(guideActivity).getNextStartedActivity()).setup().get();
        JWPlayerView player = player(detail(streamActivity));
        PlaylistItem item = player.getPlaylist().get(player.getPlaylistIndex());
        assertEquals(program.getName(), item.getTitle());
        // getStreamUrl("") gives the stream URL with an empty token, so the played file must begin
        // with it and then carry its own token.
        assertTrue(item.getFile().startsWith(program.getStreamUrl("")));
    }
}
