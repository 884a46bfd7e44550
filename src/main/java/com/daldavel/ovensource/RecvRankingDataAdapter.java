/*
 * Turns RecvRankingData items into list rows. It fills four text views and shows the player's
 * picture from a nickname-named .hub file when that file exists, falling back to a default icon.
 * It marks the player's own row with a blue background.
 */
package com.daldavel.ovensource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldavel.hub.R;

import java.io.File;
import java.util.List;

public class RecvRankingDataAdapter extends ArrayAdapter<RecvRankingData> {
	private final int resource;

	public RecvRankingDataAdapter(Context context, int resource, List<RecvRankingData> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses the recycled row when the list passes one. Otherwise it inflates with
		// attachToRoot false, so the list, not the inflater, adds the row.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		RecvRankingData data = getItem(position);
		((TextView) row.findViewById(R.id.rankingid)).setText(data.rank);
		((TextView) row.findViewById(R.id.nickname)).setText(data.nickname);
		((TextView) row.findViewById(R.id.score)).setText(data.score);
		((TextView) row.findViewById(R.id.flag)).setText(data.country);

		ImageView icon = row.findViewById(R.id.userhubicon);
		// This path must match where the picture is written; the engine shadow writes username
		// plus .hub into this same folder.
		File file = new File("/data/data/" + getContext().getPackageName() + "/" + data.nickname + ".hub");
		if (file.exists()) {
			icon.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			icon.setImageResource(R.drawable.hub_usericon);
		}
		// Both branches set a colour, because a recycled row may still carry the blue of an
		// earlier own row.
		row.setBackgroundColor(data.mystate == 1 ? getContext().getColor(R.color.HubBlue) : Color.TRANSPARENT);
		return row;
	}
}
