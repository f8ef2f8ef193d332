/*
 * Lists the app history when the activity is created, passing the history from
 * AppFinderNotificationReceiver to a HistoryAdapter; onCreate and onStart otherwise only log.
 */
package it.lordato.bazar.core.activity;

import android.app.ListActivity;
import android.os.Bundle;

import it.lordato.bazar.core.AppFinderNotificationReceiver;
import it.lordato.bazar.core.R;

import java.util.logging.Logger;

/**
 *  History view for app installed.
 */
public class HistoryView extends ListActivity {

    private static final Logger logger = Logger.getLogger(HistoryView.class.getName());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("onCreate");
        setTitle(R.string.history);
        // The history is fetched once here, so the list shows whatever it held when this activity
        // was created.
        this.setListAdapter(new HistoryAdapter(this,R.layout.history,AppFinderNotificationReceiver.getBazaarHistory().getHistory()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        logger.info("onStart");
    }

}
