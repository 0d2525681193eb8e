/*
 * List adapter that shows each Channel as a row with its number and id, and shows a play icon only
 * on the row whose id equals selectedId. Rows are recycled through a view holder kept in the
 * view's tag. While the parent MListView is in a measure pass, getView returns rows without
 * binding data.
 */
package com.utils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ulife.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends BaseAdapter {
    private List<Channel> channels;
    private String selectedId;
    /**
     * Reused for every row label and emptied with setLength(0) before each one.
     */
    private StringBuilder labelBuilder;
    public ChannelAdapter(List<Channel> channels) {
        labelBuilder = new StringBuilder();
        // The caller's list is kept by reference, so changes to it show after
        // notifyDataSetChanged. A null list becomes an empty one.
        this.channels = channels;
        if (this.channels == null) {
            this.channels = new ArrayList<Channel>();
        }
    }
    public void setSelectedId(String selectedId) {
        // Takes effect only on the next getView, so the list must be redrawn to move the icon.
        this.selectedId = selectedId;
    }
    @Override
    public int getCount() {
        return channels.size();
    }
    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KindViewHolder holder;
        if (convertView != null) {
            holder = (KindViewHolder) convertView.getTag();
        } else {
            holder = new KindViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_item, null);
            holder.iconView = convertView.findViewById(R.id.imgPlayTag);
            holder.nameView = convertView.findViewById(R.id.channelName);
            convertView.setTag(holder);
        }
        // The parent must be an MListView; with any other parent this cast throws.
        MListView listView = (MListView) parent;
        if (listView.measuring) {
            return convertView;
        }

        Channel channel = channels.get(position);
        labelBuilder.setLength(0);
        // Number 0 is shown as blank. For example, number 5 with id "news" gives "5 news", and
        // number 0 gives " news" with a leading space.
        holder.nameView.setText(labelBuilder.append(channel.getNumber() ==0 ? "" : channel.getNumber()).append(" ").append(channel.getChannelId()));
        // An empty or null selectedId marks no row.
        if (!TextUtils.isEmpty(selectedId) && selectedId.equals(channel.getChannelId())) {
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

}
