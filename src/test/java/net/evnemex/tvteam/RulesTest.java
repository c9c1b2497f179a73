/*
 * Checks model and IO rules directly, without screens. It covers how programmes are grouped by
 * day, how they are classed against the clock, how the channel tree is parsed, how server error
 * answers become IOExceptions carrying the server's message, and that the token supply keeps
 * yielding distinct tokens. Times are built by at() in seconds in the default time zone. All
 * programmes built here share the channel field.
 */
package net.evnemex.tvteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import net.evnemex.tvteam.collection.ChannelGroupCollection;
import net.evnemex.tvteam.collection.ProgramCollection;
import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.Program;
import net.evnemex.tvteam.models.Token;
import net.evnemex.tvteam.models.User;

import org.junit.Test;

public class RulesTest extends AppTestBase {
    private final Channel channel = new Channel("1", "One", "", "", "live", "", false);

    /**
     * Returns epoch seconds for the given hour and minute, offset by whole days in the local
     * calendar; for example, at(-1, 23, 30) is yesterday at 23:30. Seconds and milliseconds keep
     * their current values.
     */
    private static long at(int dayOffset, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Dividing by 1000 gives seconds, which is what Program takes; the queries below multiply
        // by 1000 to turn them back into a Date.
        return calendar.getTimeInMillis() / 1000;
    }

    private Program program(long start, long stop) {
        return new Program(channel, "p", "", "url", null, start, stop);
    }

    private static void assertFailsWith(String message, Callable<?> call) throws Exception {
        try {
            call.call();
            fail();
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void programsAreListedUnderTheDaysTheyStartOrStopOn() {
        Program yesterday = program(at(-1, 20, 0), at(-1, 21, 0));
        // Runs from yesterday 23:30 to today 00:30, so it must be listed under both days.
        Program overMidnight = program(at(-1, 23, 30), at(0, 0, 30));
        Program today = program(at(0, 12, 0), at(0, 13, 0));
        Program tomorrow = program(at(1, 1, 0), at(1, 2, 0));
        ProgramCollection collection = new ProgramCollection(channel, Arrays.asList(yesterday, overMidnight, today, tomorrow));

        // Any time within the day selects that day; 09:00 is used for each.
        assertEquals(Arrays.asList(yesterday, overMidnight), collection.getPrograms(new Date(at(-1, 9, 0) * 1000)));
        assertEquals(Arrays.asList(overMidnight, today), collection.getPrograms(new Date(at(0, 9, 0) * 1000)));
        // Tomorrow's programme starts at 01:00, so only tomorrow lists it.
        assertEquals(Arrays.asList(tomorrow), collection.getPrograms(new Date(at(1, 9, 0) * 1000)));
    }

    @Test
    public void programIsArchiveLiveOrFutureByTheClockAndLiveWithoutTimes() {
        long now = System.currentTimeMillis() / 1000;
        Program[] programs = {program(now - 7200, now - 3600), program(now - 60, now + 3600),
                program(now + 3600, now + 7200), program(0, 0)};
        // Each row gives the expected archive, live and future flags for the programme at the same
        // index.
        boolean[][] expected = {{true, false, false}, {false, true, false}, {false, false, true}, {false, true, false}};
        for (int i = 0; i < programs.length; i++) {
            assertEquals(expected[i][0], programs[i].isArchive());
            assertEquals(expected[i][1], programs[i].isLive());
            assertEquals(expected[i][2], programs[i].isFuture());
        }
        assertTrue(programs[1].getTime().matches("\\d\\d:\\d\\d-\\d\\d:\\d\\d"));
        // A programme with times shows a range, and one without times shows a single HH:mm.
        assertTrue(programs[3].getTime().matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void channelTreeIsParsedWithThePinFlag() throws Exception {
        String sessionId = app().getClient().login(USER, PASSWORD, false).getSessionId();
        ChannelGroupCollection collection = ChannelGroupCollection.load(sessionId);

        // A group's toString is its id and name joined by a colon.
        assertEquals("2:Movies", collection.getChannelGroups().get(1).toString());
        assertTrue(collection.getChannel("202").isRequiresPin());
        assertFalse(collection.getChannel("201").isRequiresPin());
        // An unknown channel id yields null rather than an exception.
        assertNull(collection.getChannel("999"));
    }

    @Test
    public void errorAnswersFailWithTheServersMessage() throws Exception {
        String sessionId = app().getClient().login(USER, PASSWORD, false).getSessionId();
        Channel unknown = new Channel("999", "None", "", "", "", "", false);

        // Each failing call must throw an IOException whose message is exactly the server's text.
        assertFailsWith("Unknown session", () -> ChannelGroupCollection.load("nobody"));
        assertFailsWith("Unknown channel", () -> ProgramCollection.load(sessionId, unknown));
        assertFailsWith("Unknown session", () -> {
            Token.getMore("nobody", app());
            return null;
        });
        // Wrong credentials make login return false instead of throwing.
        assertFalse(new User(USER, "wrong").login());

        // With a base URL the server does not answer, the client's login throws an IOException;
        // the base class resets Config.api before the next test.
        Config.api = api.getApiUrl() + "missing/";
        try {
            app().getClient().login(USER, PASSWORD, false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void tokenPoolRefillsBeforeItRunsOut() throws Exception {
        app().getClient().login(USER, PASSWORD, false);
        Set<String> tokens = new HashSet<>();
        // Every one of 1200 calls must return a token, and no token may repeat.
        for (int i = 0; i < 1200; i++) {
            String token = Token.get();
            assertNotNull(token);
            tokens.add(token);
        }
        assertEquals(1200, tokens.size());
    }
}
