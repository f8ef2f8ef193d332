/*
 * A request listener for asynchronous Graph API calls that only logs: the response on completion
 * and the message of any error, with the state argument ignored.
 */
package it.lordato.bazar.core.activity;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Logger;

public class FacebookRequestListener implements AsyncFacebookRunner.RequestListener{
	
	private final static Logger logger = Logger
			.getLogger(FacebookRequestListener.class.getName());
	
	@Override
	public void onComplete(String response, Object state) {
		// The Italian log text means "graph call finished", followed by the raw response.
		logger.info("Terminata la chiamata al grafo: " + response);	
	}

	@Override
	public void onIOException(IOException e, Object state) {
		logger.info(e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		logger.info(e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		logger.info(e.getMessage());
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		logger.info(e.getMessage());
	}

}
