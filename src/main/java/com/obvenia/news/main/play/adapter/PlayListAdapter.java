/*
 * Binds news items into recycled list rows showing title and publish time, and highlights the one
 * row whose category id and item id both match the stored selection with green text and the "on"
 * icon. The caller sets the selected channel and item ids, and the next getView calls pick them
 * up. Each row keeps a ViewHolder in its tag so later binds skip the view lookups.
 */
package com.obvenia.news.main.play.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenia.news.BaseListAdapter;
import com.obvenia.news.R;
import com.obvenia.news.service.NewsItem;

public class PlayListAdapter extends BaseListAdapter {

	private int selectedChannelId;
	private int selectedItemId;

	public PlayListAdapter(Context context) {
		super(context);
	}

	public void setSelectedChannelId(int id) {
		selectedChannelId = id;
	}

	public void setSelectedItemId(int id) {
		selectedItemId = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsItem newsItem = (NewsItem) items.get(position);
		ViewHolder holder = null;

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled view that has no ViewHolder tag is treated like a missing view and inflated
		// again, so holder is never used while null.
		if (convertView == null || holder == null) {
			convertView = inflater.inflate(R.layout.news_list_item, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.nameText);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.timeText);
			holder.leftImageView = (ImageView) convertView
					.findViewById(R.id.leftImg);
			convertView.setTag(holder);
		}

		// Both branches set every color and the icon because a recycled row may still carry the
		// highlight of the item it showed before. Both ids must match: with category 3 and item 8
		// selected, category 3 item 7 stays white.
		if (newsItem.getCategoryId() == selectedChannelId && newsItem.getItemId() == selectedItemId) {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.green_08d084));
			holder.timeView.setTextColor(context.getResources().getColor(
					R.color.green_08d084));
			holder.leftImageView.setImageResource(R.mipmap.icon_news_left_on);

		} else {
			holder.nameView.setTextColor(context.getResources().getColor(
					R.color.white_ffffff));
			holder.timeView.setTextColor(context.getResources().getColor(
					R.color.white_ffffff));
			holder.leftImageView.setImageResource(R.mipmap.icon_news_left);
		}
		holder.nameView.setText(newsItem.getTitle());
		holder.timeView.setText(newsItem.getPublishTime());
		return convertView;
	}

	private static class ViewHolder {
		private TextView nameView;
		private TextView timeView;
		private ImageView leftImageView;
	}
}
