/*
 * Serializable channel record whose identity is its channelId and whose sort order is its number.
 * equals requires both ids to be non-empty and equal, so a channel with no id is never equal to
 * anything, not even itself. compareTo casts its argument to Channel, so it accepts only Channel
 * instances.
 */
package com.utils;

import android.text.TextUtils;

import java.io.Serializable;

public class Channel implements Serializable,Comparable {
    private String channelId;
    private String group;
    private String name;
    private int number;

    @Override
    public int compareTo(Object o) {
        return compareByNumber((Channel) o);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            // Casting o means a non-Channel argument throws ClassCastException instead of
            // returning false.
            return !TextUtils.isEmpty(((Channel) o).channelId) && !TextUtils.isEmpty(channelId) && channelId.equals(((Channel) o).channelId);
        } else {
            return false;
        }
    }

    /**
     * Equal channels have equal ids, so the id's hash serves.
     */
    @Override
    public int hashCode() {
        return channelId == null ? 0 : channelId.hashCode();
    }

    public int compareByNumber(Channel that) {
        // Subtracts numbers to sort in ascending order. For example, channel 3 against channel 7
        // gives -4, so 3 sorts first.
        return number - that.number;
    }
}
