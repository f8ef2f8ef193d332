/*
 * Shows a list of Game objects as rows, each with an icon, a name and a score. The list is held by
 * reference, so entries the owner adds to it appear once the owner notifies the adapter. A
 * recycled row is reused only when its tag equals the game at that position.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.lordato.bazar.core.Game;
import it.lordato.bazar.core.R;

import java.util.List;

public class BazaarGamesAdapter extends BaseAdapter {

	private List<Game> games;
	
    public BazaarGamesAdapter(List<Game> games) {
        this.games = games;
    }

    public int getCount() {
        // A null list reads as empty here and in getItem and getItemId.
        return (games != null) ? games.size() : 0;
    }

    public Object getItem(int position) {
        return (games != null) ? games.get(position) : null;
    }

    public long getItemId(int position) {
        return (games != null) ? games.get(position).hashCode() : 0;
    }

    // builds a list row for the game, reusing convertView when its tag matches
    public View getView(int position, View convertView, ViewGroup parent) {
    	Game currentGame = games.get(position);
    	RelativeLayout listItem;
    	// A recycled row is kept only if its tag equals this game; otherwise a fresh row is
    	// inflated and tagged with the game.
    	if (convertView == null || !convertView.getTag().equals(currentGame)) {
    		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		listItem = (RelativeLayout ) inflater.inflate(R.layout.games_list_row, null);
    		listItem.setTag(currentGame);
    		listItem.setClickable(true);
    		final float scale = parent.getContext().getResources().getDisplayMetrics().density;
    		// 48 dp in pixels, rounded: a density of 2.0 gives 96.5, which is cast to 96.
    		int pixels = (int) (48 * scale + 0.5f);
    		ImageView icon = (ImageView) listItem.findViewById(R.id.gameIcon);
    		icon.setLayoutParams(new RelativeLayout.LayoutParams(pixels, pixels));
    		// The game's bitmap goes in as the background and is sized by the 48 dp layout params
    		// set above.
    		icon.setBackgroundDrawable(new BitmapDrawable(currentGame.getIcon()));
    		icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		TextView name = (TextView) listItem.findViewById(R.id.gameName);
    		name.setText(currentGame.getName());
    		TextView score = (TextView ) listItem.findViewById(R.id.gameScore);
    		score.setText(currentGame.getScore());
    	} else {
    		listItem = (RelativeLayout) convertView;
    	}
        return listItem;
    }
}
