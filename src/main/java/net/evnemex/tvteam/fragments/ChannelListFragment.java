/*
 * Shows the user's channel groups in an expandable list and reports channel clicks to the host
 * activity. The data comes from a ChannelGroupCollectionLoader started in onActivityCreated.
 * onLoadFinished feeds the adapter, then either restores the last selected child or expands the
 * first group and may select its first channel automatically. The clicked group and child
 * positions are kept in fields, saved in the instance state bundle and read back in onCreateView
 * before the loader delivers data. The host activity must implement Callbacks; while the fragment
 * is detached, calls go to a no-op implementation.
 */
package net.evnemex.tvteam.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.evnemex.tvteam.MyApplication;
import net.evnemex.tvteam.R;
import net.evnemex.tvteam.collection.ChannelGroupCollection;
import net.evnemex.tvteam.loader.ChannelGroupCollectionLoader;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.ChannelGroup;

/**
 * A fragment representing a list of Channels.
 */
public class ChannelListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ChannelGroupCollection>,
        ExpandableListView.OnChildClickListener {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_GROUP_POSITION = "activated_group_position";
    /**
     * Saved and restored together with the group position, and written only when a group position
     * is set.
     */
    private static final String STATE_ACTIVATED_CHILD_POSITION = "activated_child_position";

    /**
     * Set in onAttach, so onCreateView and onCreateLoader rely on attach having run first.
     */
    private MyApplication mApp;
    private ChannelListAdapter mAdapter;

    private ExpandableListView mListView;

    /**
     * Never null: it is the host activity while attached and the no-op sDummyCallbacks otherwise.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private int mActivatedGroupPosition = AdapterView.INVALID_POSITION;
    private int mActivatedChildPosition = AdapterView.INVALID_POSITION;
    /**
     * Stored here because setActivateOnItemClick may run before the list view exists; onCreateView
     * then applies it.
     */
    private int mChoiceMode = AbsListView.CHOICE_MODE_NONE;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, so posted work
     * runs on that thread.
     */
    private Handler mHandler = new Handler();

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onChannelSelected(Channel channel) {
        }
        @Override
        public boolean isSelectFirstChannel() {
            return false;
        }
    };

    public ChannelListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is read through getActivity rather than the context argument. A host that is
        // not a Callbacks fails here instead of at the first click.
        Activity activity = getActivity();
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mApp = (MyApplication) activity.getApplication();
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_channel_list, container, false);

        mListView = (ExpandableListView) root.findViewById(R.id.list);

        ImageLoader imageLoader = mApp.getImageLoader();
        // A new adapter is made each time the view is created, and it stays empty until
        // onLoadFinished supplies groups.
        mAdapter = new ChannelListAdapter(mApp, imageLoader);
        mListView.setAdapter(mAdapter);

        mListView.setChoiceMode(mChoiceMode);

        mListView.setOnChildClickListener(this);

        // Restoring only sets the fields; the list uses them once the loader delivers data.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_GROUP_POSITION)) {
            mActivatedGroupPosition = savedInstanceState.getInt(STATE_ACTIVATED_GROUP_POSITION);
            mActivatedChildPosition = savedInstanceState.getInt(STATE_ACTIVATED_CHILD_POSITION);
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // After the base call, initLoader with id 0 reuses a loader that already exists for this
        // fragment, such as after a rotation, and delivers its last result again instead of
        // starting anew.
        super.onActivityCreated(savedInstanceState);
        // load ChannelGroups
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The no-op callbacks keep a late click or a pending automatic selection from reaching an
        // activity that is gone.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        mActivatedGroupPosition = groupPosition;
        // Remembering both positions lets a rebuilt fragment reselect this channel.
        mActivatedChildPosition = childPosition;

        Channel channel = mAdapter.getChild(groupPosition, childPosition);
        mCallbacks.onChannelSelected(channel);

        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until a channel has been clicked, so the bundle then has no keys and
        // onCreateView keeps the invalid defaults.
        if (mActivatedGroupPosition != AdapterView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_GROUP_POSITION, mActivatedGroupPosition);
            outState.putInt(STATE_ACTIVATED_CHILD_POSITION, mActivatedChildPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        mChoiceMode = activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE;
        if (mListView != null) {
            mListView.setChoiceMode(mChoiceMode);
        }
    }

    @Override
    public Loader<ChannelGroupCollection> onCreateLoader(int id, Bundle args) {
        return new ChannelGroupCollectionLoader(mApp);
    }

    @Override
    public void onLoadFinished(Loader<ChannelGroupCollection> loader, ChannelGroupCollection collection) {
        // A null result leaves the list unchanged.
        if (collection != null) {
            List<ChannelGroup> channelGroups = collection.getChannelGroups();
            mAdapter.updateData(channelGroups);

            if (mActivatedGroupPosition != AdapterView.INVALID_POSITION
                    && mActivatedGroupPosition < channelGroups.size()
                    && mActivatedChildPosition < mAdapter.getChildrenCount(mActivatedGroupPosition)) {
                // Restored positions are applied only where the new data still has them. They
                // assume the groups arrive in the same order as when they were saved.
                mListView.setSelectedChild(mActivatedGroupPosition, mActivatedChildPosition, true);
            } else {
                // we always expand the first group
                if (channelGroups.size() > 0) {
                    mListView.expandGroup(0);

                    // Automatic selection happens only when no restored position applied and the
                    // host asks for it; an empty first group selects nothing.
                    if (mCallbacks.isSelectFirstChannel()) {
                        List<Channel> channels = channelGroups.get(0).getChannels();
                        if (channels != null && channels.size() > 0) {
                            final Channel channel = channels.get(0);
                            // The callback is posted rather than called here, so it runs after
                            // onLoadFinished returns. run reads mCallbacks at that time, so a
                            // detach in between turns the call into a no-op.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallbacks.onChannelSelected(channel);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ChannelGroupCollection> loader) {
        // nothing todo here
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        void onChannelSelected(Channel channel);

        /**
         * Read after each load that does not restore a selection, to decide whether the first
         * channel of the first group is picked automatically.
         */
        boolean isSelectFirstChannel();
    }

}
