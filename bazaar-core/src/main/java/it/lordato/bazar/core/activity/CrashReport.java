/*
 * An Application subclass that sets up crash reporting when the process starts. ACRA is
 * initialised first; then the Analytics tracker gets the application context and is made the
 * default tracker. If the default uncaught exception handler is the Analytics ExceptionReporter,
 * it gets a parser that sends the full stack trace as the exception description.
 */
package it.lordato.bazar.core.activity;

import android.app.Application;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "YOUR_ACRA_FORM_KEY"
        )

public class CrashReport extends Application
{

	private static final String TAG = "CrashReport";

    @Override
    public void onCreate()
    {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();
        
		Log.i(TAG, "CrashReport: onCreate");
		
		// The tracker needs its context before getTracker is called, so this order must be kept.
		EasyTracker.getInstance().setContext(this);
		Tracker tk = EasyTracker.getInstance().getTracker();
		GoogleAnalytics.getInstance(this).setDefaultTracker(tk);

		final Thread.UncaughtExceptionHandler exh =
		        Thread.getDefaultUncaughtExceptionHandler();
		
		// This check passes only if an ExceptionReporter is already installed as the default
		// handler; otherwise no parser is set.
		if (exh instanceof ExceptionReporter) {
			((ExceptionReporter) exh).setExceptionParser(
					new ExceptionParser() {
						
		                @Override
		                public String getDescription(String p_Thread, Throwable p_Throwable) {
		                    // The whole stack trace, including its cause chain, is printed into a
		                    // string that becomes the description.
		                    Writer result = new StringWriter();
		                    PrintWriter printWriter = new PrintWriter(result);
		                    try {
		                    	p_Throwable.printStackTrace(printWriter);
		                    	printWriter.flush();
		                    	return result.toString();
		                    } finally {
		                    	try {
									printWriter.close();
		                    		// Closing a StringWriter has no effect; the catch is there
		                    		// only because close declares IOException.
		                    		result.close();
								} catch (IOException e) {
				                    e.printStackTrace();
								}
		                    }
		                    
		                }
		            });
		}
    }
}
