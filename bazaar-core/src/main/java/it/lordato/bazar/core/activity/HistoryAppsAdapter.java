package it.lordato.bazar.core.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.R;

public class HistoryAppsAdapter extends BaseAdapter {

    private Context mContext;
    private BazarApp[] apps;

    public HistoryAppsAdapter(Context c, BazarApp[] apps) {
        mContext = c;
        this.apps = apps;
    }

    public int getCount() {
        return apps.length;
    }

    public Object getItem(int position) {
        return apps[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    // Reuses convertView only when its tag matches the app's URL.
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout gridItem;

        BazarApp bazarApp = apps[position];

        // Every view this method returns carries its app's URL as tag, so a recycled view is
        // reused only for the same app and anything else is inflated fresh.
        if (convertView != null && convertView.getTag().equals(bazarApp.getUrl())) {
            gridItem = (LinearLayout) convertView;
        } else {

            // inflate layout

            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            gridItem = (LinearLayout) inflater.inflate(R.layout.appsgrid_item, null);
            gridItem.setTag(bazarApp.getUrl());


            // convert 64dp to pixels
            float scale = parent.getContext().getResources().getDisplayMetrics().density;
            // Rounds 64dp to the nearest pixel, e.g. density 1.5 gives 64 * 1.5 + 0.5 = 96.5, cast
            // to 96.
            int pixel = (int) (64 * scale + 0.5f);


            // set icon
            ImageView button = (ImageView) gridItem.findViewById(R.id.appButton);
            // The icon is loaded once, off the UI thread, and cached on the app object, so later
            // inflations for the same app skip the load (the task looks at the cache first).
            new DownloadAppIconTask(button, mContext).execute(bazarApp);
            button.setScaleType(ImageView.ScaleType.CENTER_CROP);
            button.setLayoutParams(new LinearLayout.LayoutParams(pixel, pixel));

            // set label
            TextView appsName = (TextView) gridItem.findViewById(R.id.appName);
            appsName.setText(bazarApp.getName());
        }

        return gridItem;
    }
}
