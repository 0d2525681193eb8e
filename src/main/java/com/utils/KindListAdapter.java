/*
 * Lists the kind entries held in the static AppMain.kindKeys, one text row per entry showing its
 * name.
 */
package com.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ulife.R;

public class KindListAdapter extends BaseAdapter
{
	@Override
	public int getCount()
	{
		return AppMain.kindKeys.size();
	}

	@Override
	public Object getItem(int i)
	{
		return AppMain.kindKeys.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup)
	{
		KindViewHolder holder = null;
		// New rows get a holder stored as the view tag; recycled rows reuse that holder.
		if (view == null)
		{
			holder = new KindViewHolder();
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kind_item, null);
			holder.nameView = view.findViewById(R.id.kind_name);
			view.setTag(holder);
		}
		else
		{
			holder = (KindViewHolder) view.getTag();
		}
		// The parent must be an MListView; while it is measuring, rows are returned without
		// binding any text.
		if (((MListView) viewGroup).measuring)
		{
			return view;
		}
		holder.nameView.setText(AppMain.kindKeys.get(i).getName());
		return view;
	}
}
