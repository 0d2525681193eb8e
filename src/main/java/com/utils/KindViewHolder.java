/*
 * Caches a row's child views so recycled rows skip repeated view lookups.
 */
package com.utils;

import android.widget.ImageView;
import android.widget.TextView;

public class KindViewHolder
{
	public TextView nameView;
	public ImageView iconView;
}
