/*
 * Screen listing the user's game scores from Facebook. onCreate reads the saved access token; if
 * one is present it requests me/scores asynchronously, otherwise it shows a toast and the list
 * stays empty. The listener parses each score, fetches the game's logo URL with a second Graph
 * call and its icon through the AppsRestReceiver OSGi service, all on the runner's background
 * thread. It then adds the games to the shared list on the UI thread and notifies the adapter.
 * Back, from the title bar or the key, returns to SettingsActivity.
 */
package it.lordato.bazar.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.Game;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScoresActivity extends Activity {

	private final static Logger logger = Logger
			.getLogger(GameScoresActivity.class.getName());

	private SharedPreferences settings;
	private String access_token;
	private List<Game> games = new ArrayList<Game>();
	private BazaarGamesAdapter gamesAdapter;
	private AsyncFacebookRunner facebookRunner;
	private ListView gamesListView;
	private Facebook facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games_scores);

		RelativeLayout rl_backContainer = (RelativeLayout) findViewById(R.id.titleBarBackContainer);
		// Only reads the flag; the listener set next is what makes the view clickable.
		rl_backContainer.isClickable();
		rl_backContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		gamesListView = (ListView) findViewById(R.id.listOfScores);

		settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
		// Null when no token was ever saved; an empty string is also treated below as having no
		// connection.
		access_token = settings.getString("access_token", null);
		// Cerco di ottenere la lista degli scores solo se ho un access_token
		if (access_token != null && !access_token.equals("")) {
			facebook = new Facebook(
					"YOUR_FACEBOOK_APP_ID");
			facebook.setAccessToken(access_token);
			facebookRunner = new AsyncFacebookRunner(facebook);
			// The callback arrives on a background thread; the adapter is attached below with the
			// list still empty.
			facebookRunner.request("me/scores", new ScoresRequestListener());		
		} else {
			Toast noFbConnectionToast = Toast.makeText(this, getText(R.string.scores_no_facebook_connection), Toast.LENGTH_LONG);
			noFbConnectionToast.show();
		}

		// Shares the games list by reference, so items added later show up after a notify, without
		// a new adapter.
		gamesAdapter = new BazaarGamesAdapter(games);
		gamesListView.setAdapter(gamesAdapter);
	}

	/**
	 * onComplete runs on the runner's background thread, so it may block on the nested Graph
	 * request and icon download. The games found and the refresh are posted to the UI thread.
	 */
	private class ScoresRequestListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			JSONArray jarray = null;
			JSONObject jobject = null;
			// Filled here and handed to the adapter's list on the UI thread, which reads it.
			final List<Game> found = new ArrayList<Game>();
			try {
				jobject = new JSONObject(response);
				jarray = jobject.getJSONArray("data");
				// One Game per entry in "data". A JSONException anywhere ends the loop, and the
				// games parsed before it are still posted.
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject jsonScore = jarray.getJSONObject(i);
					Game game = new Game();
					game.setScore(jsonScore.getString("score"));
					JSONObject jsonApplication = new JSONObject(
							jsonScore.getString("application"));
					game.setName(jsonApplication.getString("name"));
					String id = jsonApplication.getString("id");
					JSONObject jsonId;
					// Stays empty if the Graph call for the id fails, and the icon download then
					// receives an empty URL.
					String icon_url = "";
					try {
						jsonId = new JSONObject(facebook.request(id));
						icon_url = jsonId.getString("logo_url");
					} catch (MalformedURLException e) {
						logger.info(e.getMessage());
					} catch (IOException e) {
						logger.info(e.getMessage());
					}
					// Scarica l'icona del gioco dal suo logo_url
					AppsReceiver appsReceiver = ((AppsReceiver) OsgiServiceUtil
							.getServiceObjectByName(FelixService.m_felix
									.getBundleContext(), AppsReceiver.class
									.getName(), "AppsRestReceiver"));
					// The receiver is looked up by service name in the Felix framework for every
					// game; decodeStream returns null for data it cannot decode, leaving the game
					// without an icon.
					game.setIcon(BitmapFactory.decodeStream(appsReceiver
							.getUrlContent(icon_url)));
					found.add(game);
				}
			} catch (JSONException e) {
				logger.info(e.getMessage());
			}
			// Aggiorna la UI nella UIThread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The list is only appended to; entries already in it are kept.
					games.addAll(found);
					onGamesChanged();
				}
			});

		}

		@Override
		public void onIOException(IOException e, Object state) {
			logger.info(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			logger.info(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			logger.info(e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			logger.info(e.getMessage());
		}
	}

	private void onGamesChanged() {
		if (games != null) {
			// Both notifications are sent; after notifyDataSetChanged the list reads the count and
			// rows again from the adapter.
			gamesAdapter.notifyDataSetInvalidated();
			gamesAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		((ImageView) findViewById(R.id.titleBarBackImage))
				.setImageResource(R.drawable.navigation_previous_dark);
		((TextView) findViewById(R.id.titleBarBackText))
				.setTextColor(getResources().getColor(R.color.icons_grey));
		// The back control is shown in its pressed look, then this screen finishes and opens
		// SettingsActivity with no history, sliding in from the left instead of the default back
		// behaviour.
		Intent backToPreferences = new Intent(this, SettingsActivity.class);
		backToPreferences.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		finish();
		startActivity(backToPreferences);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
