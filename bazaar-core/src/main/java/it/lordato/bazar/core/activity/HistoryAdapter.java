/*
 * ArrayAdapter over history entries: each row shows the hotspot name and the entry's date, and a
 * click opens MapsActivity with the entry's position as the "index" extra. Rows are inflated once
 * and then refilled on every call.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.lordato.bazar.core.History;
import it.lordato.bazar.core.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<History.HistoryEntry> {

	public HistoryAdapter(Context context, int textViewResourceId,
			List<History.HistoryEntry> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View v = convertView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.history_item, null);
		}

		// A recycled row gets this position's text and click too.
		// Date format follows the device locale settings.
		DateFormat dt = android.text.format.DateFormat
				.getLongDateFormat(parent.getContext());
		// getTime is passed to Date as milliseconds since the epoch.
		History.HistoryEntry hItem = getItem(position);

		TextView tv = (TextView) v.findViewById(R.id.bazarTitle);
		tv.setText(hItem.getHotSpotName() + " "
				+ dt.format(new Date(hItem.getTime())));

		ImageView mapsButton = (ImageView) v.findViewById(R.id.mapsButton);
		// clicking the row opens the map for this history entry
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(parent.getContext(), MapsActivity.class);
				// Only the position is passed, not the entry itself.
				i.putExtra("index", position);
				parent.getContext().startActivity(i);
			}
		});
		return v;
	}
}
