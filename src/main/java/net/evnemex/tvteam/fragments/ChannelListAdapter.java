/*
 * Adapts a list of ChannelGroup objects to an ExpandableListView: each group becomes a group row
 * and the group's channels become its child rows. Row views are inflated once and then recycled,
 * with a holder object kept in the view's tag so later binds skip the findViewById lookups.
 * updateData swaps in the whole list and tells the view to redraw; channel logos are loaded
 * through the shared ImageLoader.
 */
package net.evnemex.tvteam.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.evnemex.tvteam.R;
import net.evnemex.tvteam.models.Channel;
import net.evnemex.tvteam.models.ChannelGroup;

public class ChannelListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater mLayoutInflater;
    private final ImageLoader mImageLoader;

    /**
     * Starts as an empty list so the count methods work before any data arrives. updateData
     * replaces it with the caller's list instead of copying it.
     */
    private List<ChannelGroup> mChannelGroups;

    public ChannelListAdapter(Context context, ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        mLayoutInflater = LayoutInflater.from(context);
        mChannelGroups = new ArrayList<ChannelGroup>();
    }

    public void updateData(List<ChannelGroup> channelGroups) {
        mChannelGroups = channelGroups;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mChannelGroups.size();
    }

    @Override
    public ChannelGroup getGroup(int groupPosition) {
        return mChannelGroups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the hash of the group's string id rather than its position, so a group
        // keeps its id when the list is reloaded in another order, as hasStableIds promises.
        return getGroup(groupPosition).getId().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ChannelGroupHolder channelGroupHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_channel_group, parent, false);
            channelGroupHolder = new ChannelGroupHolder(convertView);
            convertView.setTag(channelGroupHolder);
        } else {
            // A recycled view carries the ChannelGroupHolder that was stored in its tag when it
            // was inflated here.
            channelGroupHolder = (ChannelGroupHolder) convertView.getTag();
        }

        ChannelGroup channelGroup = getGroup(groupPosition);
        channelGroupHolder.setChannelGroup(groupPosition, channelGroup);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ChannelGroup channelGroup = getGroup(groupPosition);
        List<Channel> groupChannels = channelGroup.getChannels();
        // A group whose channel list is null counts as having no children.
        return groupChannels != null ? groupChannels.size() : 0;
    }

    @Override
    public Channel getChild(int groupPosition, int childPosition) {
        ChannelGroup channelGroup = getGroup(groupPosition);
        List<Channel> groupChannels = channelGroup.getChannels();
        // Returns null when the group has no channel list; with a non-null list, an out-of-range
        // childPosition throws.
        return groupChannels != null ? groupChannels.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Like the group ids, child ids hash the channel's string id.
        return getChild(groupPosition, childPosition).getId().hashCode();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChannelHolder channelHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.listitem_channel, parent, false);
            channelHolder = new ChannelHolder(convertView);
            convertView.setTag(channelHolder);
        } else {
            channelHolder = (ChannelHolder) convertView.getTag();
        }

        Channel channel = getChild(groupPosition, childPosition);
        channelHolder.setChannel(childPosition, channel);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * A non-static inner class, so it can call the adapter's getChildrenCount for the count label.
     */
    public class ChannelGroupHolder {

        private final TextView nameView;
        private final TextView countView;

        public ChannelGroupHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.name);
            countView = (TextView) rootView.findViewById(R.id.count);
        }

        public void setChannelGroup(int position, ChannelGroup channelGroup) {
            String groupName = channelGroup.getName();
            nameView.setText(groupName);

            // position is the group position here, so the label shows how many channels that group
            // holds.
            int channelsCount = getChildrenCount(position);
            countView.setText(String.valueOf(channelsCount));
        }

    }

    public class ChannelHolder {

        private final ImageView logoView;
        private final TextView nameView;
        private final TextView descriptionView;

        public ChannelHolder(View rootView) {
            logoView = (ImageView) rootView.findViewById(R.id.logo);
            nameView = (TextView) rootView.findViewById(R.id.name);
            descriptionView = (TextView) rootView.findViewById(R.id.description);
        }

        public void setChannel(int position, Channel channel) {
            String logoUrl = channel.getLogoUrl();
            // Each bind passes this row's logo URL to ImageLoader for the recycled ImageView.
            mImageLoader.displayImage(logoUrl, logoView);

            String channelName = channel.getName();
            nameView.setText(channelName);

            String channelDescription = channel.getDescription();
            descriptionView.setText(channelDescription);
        }

    }

}
