package it.lordato.bazar.core.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Init Splash Screen. This activity is shown while Bazaar framework is coming
 * up. It is also responsible of starting the framework or to switch to the
 * Main Activity if the framework is already up.
 */
public class InitSplashScreen extends TrackedActivity {

  private static final Logger logger =
      Logger.getLogger(InitSplashScreen.class.getName());

  private Context context;
  private Timer felixTimer;

  // maximum milliseconds for starting Felix
  private static final long felixTimeout = 12000;

  // keep the starting instant of time of Felix
  private long start;

  // Broadcast receiver
  private BroadcastReceiver broadcastReceiver;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The splash, service start and timeout happen only while Felix is not up; otherwise
    // MainActivity opens at once. The receiver is registered in both cases.
    if( !FelixService.started )
    {

      // Kept so the elapsed startup time can be logged when FRAMEWORK_STARTED arrives.
      start = System.currentTimeMillis();

      // Calling set content view.
      setContentView(R.layout.init_splash_screen);

      this.context = this;

      // start the Felix service
      logger.info("Starting Felix Service...");
      ComponentName c =
          new ComponentName(this.getPackageName(),
              FelixService.class.getName());

      startService(new Intent().setComponent(c));

      // Armed after the start request: MainActivity opens after felixTimeout (12000 ms, i.e. 12 s)
      // even if the framework never reports in.
      scheduleFelixTimer();
    } else {
        Intent intent = new Intent(InitSplashScreen.this, MainActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("INIT_ACTIVITY", true);
        intent.putExtras(b);
        startActivity(intent);

    }

    broadcastReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

        // Sticky broadcasts handed over on registration are removed and not acted on, so only a
        // fresh FRAMEWORK_STARTED moves on.
        boolean sticky = isInitialStickyBroadcast();
        if (sticky) {

          context.removeStickyBroadcast(intent);

        } else {

          logger
              .info("received intent:" + intent.getAction() + " " + "sticky "
                  + sticky);

          // Matches the filter action registered below, which is this class's own name.
          if (intent.getAction().equals("it.lordato.bazar.core.activity.InitSplashScreen")) {

            String a = intent.getExtras().getString("ACTION");
            logger.info(" received intent with action: " + a);

            if (a.equals("FRAMEWORK_STARTED")) {
              // The flag makes a timer task that still runs do nothing; cancel drops one not yet
              // run.
              FelixService.isIntentArrived = true;
              felixTimer.cancel();
              logger.info("FelixTimer cancelled... ");
              System.out
                  .println("Bazaar Framework started in : "
                      + ((System.currentTimeMillis() - start) / 1000)
                      + " sec");

              FelixService.started = true;

              Intent mainActivityIntent =
                  new Intent(InitSplashScreen.this, MainActivity.class);
              Bundle b = new Bundle();
              b.putBoolean("INIT_ACTIVITY", true);
              mainActivityIntent.putExtras(b);
              startActivity(mainActivityIntent);


            }

          }

        }

      }
    };
    registerReceiver(broadcastReceiver, new IntentFilter(this.getClass()
        .getName()));

  }

  private void scheduleFelixTimer() {

    felixTimer = new Timer();

    logger.info("Scheduling FelixTimer... ");
    felixTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        // Fires on the Timer's own thread; the check runs on the UI thread, where the receiver
        // sets the flag, so a start report that came first is always seen.
        runOnUiThread(new Runnable() {
          public void run() {
            if (FelixService.isIntentArrived == false) {
              logger.info("Executing Felix Timer...");
              // start the main activity---

              Intent intent = new Intent(InitSplashScreen.this, MainActivity.class);
              Bundle b = new Bundle();
              b.putBoolean("INIT_ACTIVITY", true);
              intent.putExtras(b);
              // ---start a new activity---
              startActivity(intent);
            }
          }
        });

      }
    }, felixTimeout);

  }

  /**
   * On start.
   */
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * On resume.
   */
  @Override
  protected void onResume() {
    super.onResume();

  }
  /**
   * On pause.
   */
  @Override
  protected void onPause() {
    logger.info("onPause");
    super.onPause();
    // The receiver from onCreate is released here, and finish() ensures this activity is never
    // resumed, so each register has exactly one unregister. The timer goes with it: a splash
    // left behind opens nothing later.
    unregisterReceiver(broadcastReceiver);
    if (felixTimer != null) {
      felixTimer.cancel();
    }
    finish();
  }
  /**
   * On stop.
   */
  @Override
  protected void onStop() {
    super.onStop();
  }
  /**
   * On destroy.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }




}
