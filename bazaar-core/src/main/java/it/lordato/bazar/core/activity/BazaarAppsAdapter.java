/*
 * Feeds a list view with the apps currently held by a Bazar object, one row per map entry.
 * getCount refreshes the cached map from bazar.getCurrentApps(), and getItem, getItemId and
 * getView then index that cached map by position, following the order of its key set. Each newly
 * built row starts a DownloadAppIconTask that fills in the icon in the background, and every row
 * shares one click listener. The map is only refreshed in getCount, so getView depends on the list
 * having asked for the count first.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.lordato.bazar.core.Bazar;
import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarAppTag;
import it.lordato.bazar.core.BazarHotSpot;
import it.lordato.bazar.core.R;

import java.util.HashMap;

public class BazaarAppsAdapter extends BaseAdapter {

	private Context mContext;
	private Bazar bazar;
	private HashMap<CharSequence, BazarApp> currentApps;
	private BazarAppsClickListener clickListener = new BazarAppsClickListener();
    public BazaarAppsAdapter(Context c, Bazar bazar) {
        mContext = c;
        this.bazar = bazar;
    }

    public int getCount() {
    	// Refreshed on every count call, so the other methods see the map as it was at the latest
    	// getCount.
    	currentApps = bazar.getCurrentApps();
        return (currentApps == null) ? 0 : currentApps.size();
    }

    public Object getItem(int position) {
        // A position maps to a key by the HashMap's iteration order, which is not sorted and may
        // change whenever the map changes.
        return (currentApps != null && position < currentApps.size()) ? 
        		currentApps.get(currentApps.keySet().toArray()[position]) : null;
    }

    public long getItemId(int position) {
        return (currentApps != null && position < currentApps.size()) ? 
        		currentApps.get(currentApps.keySet().toArray()[position]).hashCode() : 0;
    }

    // builds a list row for the app, reusing convertView when its tag matches
    public View getView(int position, View convertView, ViewGroup parent) {
    	BazarApp bazarApp = currentApps.get(currentApps.keySet().toArray()[position]);
    	RelativeLayout listItem;
    	// The tag holds a type flag (0 for a BazarHotSpot, 1 otherwise), the app and the position.
    	// A recycled view is kept only if its tag equals, by BazarAppTag.equals, a freshly built
    	// one; otherwise a new row is inflated.
    	if (convertView == null || !convertView.getTag().equals(
    			new BazarAppTag((bazar instanceof BazarHotSpot ) ? 0 : 1, bazarApp, position))) {
    		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		listItem = (RelativeLayout ) inflater.inflate(R.layout.appslist_row, null);
    		listItem.setTag(new BazarAppTag((bazar instanceof BazarHotSpot ) ? 0 : 1, bazarApp, position));
    		listItem.setClickable(true);
    		final float scale = parent.getContext().getResources().getDisplayMetrics().density;
    		// Converts 48 dp to pixels, rounded to the nearest value: at a density of 1.5,
    		// 48*1.5+0.5 = 72.5, which is cast to 72.
    		int pixels = (int) (48 * scale + 0.5f);
    		ImageView icon = (ImageView) listItem.findViewById(R.id.appIcon);
    		// The icon loads off the UI thread and is set when the task finishes, so the row first
    		// shows without it.
    		DownloadAppIconTask task = new DownloadAppIconTask(icon, mContext);
    		task.execute(bazarApp);
    		icon.setLayoutParams(new RelativeLayout.LayoutParams(pixels, pixels));
    		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		listItem.setOnClickListener(clickListener);
    		TextView firstLine = (TextView) listItem.findViewById(R.id.firstLine);
    		firstLine.setText(bazarApp.getName());
    		TextView secondLine = (TextView) listItem.findViewById(R.id.secondLine);
			secondLine.setText(bazarApp.getDescription());
    	} else {
    		listItem = (RelativeLayout) convertView;
    	}
        return listItem;
    }
    
}
