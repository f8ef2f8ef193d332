/*
 * Fetches application data as XML text from a REST server whose base address is injected as a
 * component property, keyed by latitude and longitude and optionally by a radius. Each query
 * method issues a conditional GET with the ETag it last stored, returns its cached body on 304,
 * and stores the new body and ETag on success. The two query methods keep separate cache and ETag
 * pairs but share one HTTP client, configured once in the constructor. A separate method hands
 * back a raw response stream for any URL.
 */
package it.lordato.bazar.core.appfinder.comm;

import android.location.Location;

import it.lordato.bazar.core.comm.SecureHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Logger;

import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@Component
@Provides
public class AppsRestReceiver implements it.lordato.bazar.core.comm.AppsReceiver{

	/**
	 * Set by iPOJO as the base URL that every query path is appended to.
	 */
	@Property
	private String restServer;
	
	/**
	 * Body of the last successful receiveApps response, returned again whenever the server answers
	 * 304 to the ETag stored beside it.
	 */
	private String cached_response;
	private String etag;
	
	/**
	 * Same pair as above for receiveAppsWithinArea, kept apart so neither method's validator
	 * overwrites the other's.
	 */
	private String cached_responseRadius;
	private String etagRadius;
	
	private DefaultHttpClient httpclient;
	private static final Logger logger = Logger.getLogger(AppsRestReceiver.class.getName()); 
	
	public  AppsRestReceiver() {
		cached_response="";
		etag=null;
		etagRadius=null;
		cached_responseRadius="";
		httpclient = new SecureHttpClient();  
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a 
		// connection is established.
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		// Both timeouts are 20000 ms (20 s) and apply to every request made through this shared
		// client.
		httpclient.setParams(httpParameters);
	}

	@Override
	public String receiveApps(Location currentLocation) {
		String result = null;
		HttpGet httpget = new HttpGet(restServer+"/applications/latitude/"+currentLocation.getLatitude()+"/longitude/"+currentLocation.getLongitude()+"/");
		httpget.setHeader("Accept", "application/xml");
		// The stored tag is sent whatever coordinates this call uses, so a 304 returns the body
		// fetched for the earlier location.
		if (etag!=null)
			httpget.setHeader("If-None-Match", this.etag);
		try {
			HttpResponse response = httpclient.execute(httpget);
			int httpStatus = response.getStatusLine().getStatusCode();
			logger.info("response status "+httpStatus);
			if(httpStatus==HttpStatus.SC_NOT_MODIFIED){
				logger.info("content not changed. Return cached response");
				result = cached_response;
			}
			else if (httpStatus >= 300) {
				// handle error
				logger.info("error httpstatus "+httpStatus);	
			}
			else {
				cached_response = inputStreamAsString(response.getEntity().getContent());
				Header etagHeader = response.getFirstHeader("ETag");
				// A reply without an ETag clears the stored one, so the next request is
				// unconditional.
				etag = etagHeader != null ? etagHeader.getValue() : null;
				result = cached_response;
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
	
	public String receiveAppsWithinArea(Location location, double radius) {
		String result = null;
		// With radius 2.5 the path gains "/radius/2.5/" after the longitude.
		HttpGet httpget = new HttpGet(restServer+"/applications/latitude/"+location.getLatitude()+"/longitude/"+location.getLongitude()+"/radius/"+radius+"/");
		httpget.setHeader("Accept", "application/xml");
		if (etagRadius!=null)
			httpget.setHeader("If-None-Match", this.etagRadius);
		try {
			HttpResponse response = httpclient.execute(httpget);
			int httpStatus = response.getStatusLine().getStatusCode();
			logger.info("response status "+httpStatus);
			if(httpStatus==HttpStatus.SC_NOT_MODIFIED){
				logger.info("content not changed. Return cached response");
				result = cached_responseRadius;
			}
			else if (httpStatus >= 300) {
				// handle error
				logger.info("error httpstatus "+httpStatus);	
			}
			else {
				cached_responseRadius = inputStreamAsString(response.getEntity().getContent());
				Header etagHeader = response.getFirstHeader("ETag");
				etagRadius = etagHeader != null ? etagHeader.getValue() : null;
				result = cached_responseRadius;
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}
		
	/**
	 * Rebuilds the text line by line with "\n" after each line, so every line ending becomes "\n"
	 * and a final newline is always added; it uses the platform default charset and closes the
	 * stream.
	 */
	protected static String inputStreamAsString(InputStream stream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line+"\n");
        }
        br.close();
        stream.close();
        return sb.toString();
    }

	/**
	 * Returns the entity stream whatever the status, leaving the caller to close it; it is null if
	 * the request throws.
	 */
	public InputStream getUrlContent(String urlContent) {
		InputStream inputStream = null;
		logger.info("GET URL content: "+urlContent);
		HttpGet httpget = new HttpGet(urlContent);
		try {
			HttpResponse response = httpclient.execute(httpget);
			response.getStatusLine().getStatusCode();
			inputStream =  response.getEntity().getContent();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}
}
