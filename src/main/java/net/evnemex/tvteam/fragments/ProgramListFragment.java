/*
 * Shows one channel's programs for a single day, loaded by a ProgramCollectionLoader for the
 * channel id taken from the arguments. The day is held in the mutable mDate, which is saved across
 * recreation. The previous and next buttons shift it by 24 hours, retitle the header and restart
 * the loader. Each finished load filters the collection down to mDate, fills the adapter and
 * scrolls to the first live program. A tap looks the program up again in the stored collection by
 * its start day and passes that index to the host activity, which must implement Callbacks.
 */
package net.evnemex.tvteam.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import net.evnemex.tvteam.MyApplication;
import net.evnemex.tvteam.R;
import net.evnemex.tvteam.collection.ProgramCollection;
import net.evnemex.tvteam.loader.ProgramCollectionLoader;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.Program;

/**
 * List of one channel's programs for a single day, with previous and next day buttons. A tap is
 * reported to the host activity through Callbacks with the channel id and the program's position
 * in the list of the day it starts on, which is the playlist that the player loads.
 */
public class ProgramListFragment extends Fragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<ProgramCollection>, AdapterView.OnItemClickListener {
    private static final String ARG_CHANNEL_ID = "channel_id";
    private static final String TAG = ProgramListFragment.class.getCanonicalName();
    private static final String STATE_DATE = "date";
    /**
     * 86,400,000 ms. The step is a fixed 24 hours, so across a daylight-saving change the shown
     * wall-clock time moves by an hour.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /**
     * No-op callbacks, used before attach and after detach so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onProgramSelected(final String channelId, final Program program, final int position) {

        }
    };
    private ProgramListAdapter mAdapter;
    private TextView mTitleView;
    private Callbacks mCallbacks = sDummyCallbacks;
    private String mChannelId;
    private MyApplication mApp;
    private ListView mListView;
    /**
     * Any instant within the displayed day. onClick changes this same instance in place, and each
     * load filters by it.
     */
    private Date mDate;
    /**
     * Last loaded collection, kept so onItemClick can find the program's index in its start day.
     * It stays null until the first load finishes.
     */
    private ProgramCollection mCollection;

    /**
     * This is the only place the channel id argument is set. onCreate reads getArguments() without
     * a null check, so a fragment built with the bare constructor fails there.
     */
    public static ProgramListFragment newInstance(final String channelId) {
        final ProgramListFragment fragment = new ProgramListFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host is checked through getActivity(), not the passed context. A host without
        // Callbacks fails at attach time rather than on the first tap.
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

        mChannelId = getArguments().getString(ARG_CHANNEL_ID);
        // A restored date keeps the day the user had navigated to, while a fresh start shows
        // today.
        if (savedInstanceState != null) {
            mDate = (Date) savedInstanceState.getSerializable(STATE_DATE);
        } else {
            mDate = new Date();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_program_list, container, false);

        mTitleView = (TextView) root.findViewById(R.id.current_day);
        // mTitleView must be assigned before updateDay, which writes into it.
        updateDay();
        final View prevDayButton = root.findViewById(R.id.prev_day);
        prevDayButton.setOnClickListener(this);
        final View nextDayButton = root.findViewById(R.id.next_day);
        nextDayButton.setOnClickListener(this);

        mListView = (ListView) root.findViewById(R.id.list);

        // mApp was set in onAttach, which runs before onCreateView.
        final ImageLoader imageLoader = mApp.getImageLoader();
        mAdapter = new ProgramListAdapter(mApp, imageLoader);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Id 0 reconnects to an existing loader after recreation instead of loading again. onClick
        // restarts the same id so that onCreateLoader builds a new loader for the changed day.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_DATE, mDate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    // region OnClickListener

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.prev_day:
                // Moves one day back, so 20:00 on one day becomes 20:00 the day before. The header
                // is refreshed before the reload so it shows the new day at once.
                mDate.setTime(mDate.getTime() - ONE_DAY);
                updateDay();
                getLoaderManager().restartLoader(0, null, this);
                break;

            case R.id.next_day:
                mDate.setTime(mDate.getTime() + ONE_DAY);
                updateDay();
                getLoaderManager().restartLoader(0, null, this);
                break;
        }
    }

    // endregion

    private void updateDay() {
        // mDate is the single format argument of R.string.date_format.
        String currentDateString = getString(R.string.date_format, mDate);
        mTitleView.setText(currentDateString);
    }

    // region OnItemClickListener

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Program program = mAdapter.getItem(position);
        Log.i(TAG, "Program clicked:" + program);
        // getPrStartSec is in seconds. Multiplying by 1000L turns it into milliseconds in long
        // arithmetic. List.indexOf gives -1 if the program is not in that day's list.
        final Date startDay = new Date(program.getPrStartSec() * 1000L);
        mCallbacks.onProgramSelected(mChannelId, program, mCollection.getPrograms(startDay).indexOf(program));
    }

    // endregion

    @Override
    public Loader<ProgramCollection> onCreateLoader(final int id, final Bundle args) {
        Channel ch = null;
        try {
            // If the lookup throws, the error is logged and the loader is still created, with a
            // null channel.
            ch = mApp.getClient().getChannelGroupCollection().getChannel(mChannelId);
        } catch (Exception ups) {
            Log.e(TAG, "Error finding the channel", ups);
        }
        return new ProgramCollectionLoader(mApp, ch);
    }

    @Override
    public void onLoadFinished(final Loader<ProgramCollection> loader, final ProgramCollection collection) {
        // A null result is ignored, and the previously shown list stays.
        if (collection != null) {
            mCollection = collection;
            final List<Program> programs = collection.getPrograms(mDate);
            mAdapter.updateData(programs);

            // With an empty collection, the else branch simulates a tap on row 0. The tap is
            // posted to the main looper, so it runs after this callback returns.
            if (collection.size() >= 1) {
                // Select current program, or fallback to first one
                final int programsCount = programs.size();
                if (programsCount > 0) {
                    // position stays -1 unless a live program is found. The loop stops at the
                    // first one.
                    int position = -1;

                    int i = 0;
                    for (final Program program : programs) {
                        if (program.isLive()) {
                            position = i;
                            break;
                        }
                        i++;
                    }
                    if (position >= 0) {
                        mListView.setSelection(position);
                        // Limit amount of smooth scrolling
                        int scrollPosition = Math.max(position - 2, 0);
                        mListView.smoothScrollToPosition(scrollPosition);
                    } else {
                        // No program of this day is live, so the top is shown.
                        mListView.setSelection(0);
                        mListView.smoothScrollToPosition(0);
                    }
                }
            } else {
                Handler mainHandler = new Handler(getActivity().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onItemClick(null, null, 0, 0);
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<ProgramCollection> loader) {

    }

    /**
     * Implemented by the host activity. position is the program's index within the list of its
     * start day in the loaded collection.
     */
    public interface Callbacks {
        void onProgramSelected(String channelId, Program program, int position);
    }

}
