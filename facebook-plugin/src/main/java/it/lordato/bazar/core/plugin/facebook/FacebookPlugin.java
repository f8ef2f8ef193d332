/*
 * Exposes Facebook login as a plugin: execute takes a function name and JSON parameters,
 * dispatches to login or isLoginRequired, and answers through the stored PluginCallback and
 * callback id. One Facebook object per application id is cached in fbAuth. Access tokens persist
 * in SharedPreferences under "fb" plus the app id, so a later call can restore a session without a
 * dialog. The preferences exist only while the Android Context service is bound, so bindContext
 * must run before either function. Field reads and writes go through accessors, and each method
 * body sits behind a wrapper; both defer to the iPOJO InstanceManager for members it has
 * registered.
 */
package it.lordato.bazar.core.plugin.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import it.lordato.bazar.core.plugin.PluginCallback;
import it.lordato.bazar.core.plugin.PluginInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.json.JSONArray;
import org.json.JSONException;
import org.osgi.framework.ServiceReference;

/**
 * Authorize the application to access Facebook.
 * This is a plugin wrapper.
 * 
 */
@Component
@Provides
public class FacebookPlugin implements PluginInterface, Pojo {

	// Logger.
	static final Logger logger = Logger.getLogger(FacebookPlugin.class.getName());

	/**
	 * The facebook authorization objects, keyed by application id
	 */

	protected HashMap<String, Facebook> fbAuth;

	/**
	 * Application id of the login in progress, set by loginImpl. onActivityResult and the
	 * authorize listener use it to find the Facebook object in fbAuth and the token key, so a
	 * later login for another id redirects them.
	 */
	protected String currentFbAuth;

	/**
	 * Each read accessor returns the plain field unless the instance manager registered that
	 * field; in that case the manager's onGet supplies the value. The matching write accessors
	 * below likewise call onSet instead of assigning.
	 */
	Activity readAppActivity() {
		return !this.appActivityManaged ? this.appActivity : (Activity) this.instanceManager.onGet(this, "appActivity");
	}

	PluginCallback readCallback() {
		return !this.callbackManaged ? this.callback : (PluginCallback) this.instanceManager.onGet(this, "callback");
	}

	int readCallbackId() {
		// The manager holds the id boxed, so the Integer from onGet is unboxed here;
		// writeCallbackId boxes it on the way in.
		return !this.callbackIdManaged ? this.callbackId : ((Integer) this.instanceManager.onGet(this, "callbackId")).intValue();
	}

	Context readContext() {
		return !this.contextManaged ? this.context : (Context) this.instanceManager.onGet(this, "context");
	}

	String readCurrentFbAuth() {
		return !this.currentFbAuthManaged ? this.currentFbAuth : (String) this.instanceManager.onGet(this, "currentFbAuth");
	}

	HashMap readFbAuth() {
		return !this.fbAuthManaged ? this.fbAuth : (HashMap) this.instanceManager.onGet(this, "fbAuth");
	}

	SharedPreferences readFbAuthTokens() {
		return !this.fbAuthTokensManaged ? this.fbAuthTokens : (SharedPreferences) this.instanceManager.onGet(this, "fbAuthTokens");
	}

	void writeAppActivity(Activity appActivity) {
		if (!this.appActivityManaged) this.appActivity = appActivity;
		else this.instanceManager.onSet(this, "appActivity", appActivity);
	}

	void writeCallback(PluginCallback callback) {
		if (!this.callbackManaged) this.callback = callback;
		else this.instanceManager.onSet(this, "callback", callback);
	}

	void writeCallbackId(int callbackId) {
		if (!this.callbackIdManaged) this.callbackId = callbackId;
		else this.instanceManager.onSet(this, "callbackId", new Integer(callbackId));
	}

	void writeContext(Context context) {
		if (!this.contextManaged) this.context = context;
		else this.instanceManager.onSet(this, "context", context);
	}

	void writeCurrentFbAuth(String currentFbAuth) {
		if (!this.currentFbAuthManaged) this.currentFbAuth = currentFbAuth;
		else this.instanceManager.onSet(this, "currentFbAuth", currentFbAuth);
	}

	void writeFbAuth(HashMap fbAuth) {
		if (!this.fbAuthManaged) this.fbAuth = fbAuth;
		else this.instanceManager.onSet(this, "fbAuth", fbAuth);
	}

	void writeFbAuthTokens(SharedPreferences fbAuthTokens) {
		if (!this.fbAuthTokensManaged) this.fbAuthTokens = fbAuthTokens;
		else this.instanceManager.onSet(this, "fbAuthTokens", fbAuthTokens);
	}

	/**
	 * Android application context read from service registry. 
	 */
	@Requires(id="context", proxy=false)
	private Context context;

	/**
	 * Preferences file holding access tokens, opened from the bound Context; null before bind and
	 * after unbind.
	 */
	private SharedPreferences fbAuthTokens;

	/**
	 * Activity passed to the latest execute call, used as the parent of the Facebook authorize
	 * dialog.
	 */
	private Activity appActivity;

	/**
	 * Marks this class as already manipulated for the iPOJO manipulator, which looks for this field;
	 * the manager itself is kept in instanceManager.
	 */
	private InstanceManager __IM;

	/**
	 * Set only when a non-null manager is given; the public constructor leaves it null, and then
	 * every Managed and Woven flag stays false.
	 */
	private InstanceManager instanceManager;

	/**
	 * Each Managed flag is true when the manager registered the field of that name, and the
	 * accessors check it on every access.
	 */
	private boolean appActivityManaged;

	private boolean fbAuthTokensManaged;

	private boolean callbackIdManaged;

	private boolean contextManaged;

	private boolean callbackManaged;

	private boolean fbAuthManaged;

	private boolean currentFbAuthManaged;

	/**
	 * Each Woven flag is true when the manager registered that method; its wrapper then reports
	 * entry, exit and errors to the manager.
	 */
	private boolean pluginNameWoven;

	private boolean bindContextWoven;

	private boolean unbindContextWoven;

	private boolean executeWoven;

	private boolean onActivityResultWoven;

	private boolean isLoginRequiredWoven;

	private boolean loginWoven;

	private boolean jsonToStringArrayWoven;

	private FacebookPlugin(final InstanceManager manager) {
		this.setInstanceManager(manager);
		// The map is written after setInstanceManager so that, if fbAuth is a registered field,
		// the empty map goes to the manager rather than only to the local field.
		this.writeFbAuth(new HashMap<String, Facebook>());
	}

	public FacebookPlugin() {
		this(null);
	}

	private void setInstanceManager(final InstanceManager manager) {
		if (manager != null) {
			this.instanceManager = manager;
			// Either set may be null; then none of the fields or methods in it is treated as
			// managed.
			final Set registredFields = this.instanceManager.getRegistredFields();
			if (registredFields != null) {
				if (registredFields.contains("appActivity")) this.appActivityManaged = true;
				if (registredFields.contains("fbAuthTokens")) this.fbAuthTokensManaged = true;
				if (registredFields.contains("callbackId")) this.callbackIdManaged = true;
				if (registredFields.contains("context")) this.contextManaged = true;
				if (registredFields.contains("callback")) this.callbackManaged = true;
				if (registredFields.contains("fbAuth")) this.fbAuthManaged = true;
				if (registredFields.contains("currentFbAuth")) this.currentFbAuthManaged = true;
			}
			final Set registredMethods = this.instanceManager.getRegistredMethods();
			if (registredMethods != null) {
				if (registredMethods.contains("getPluginName")) this.pluginNameWoven = true;
				// Method ids join the method name and parameter type names with $, dots replaced
				// by underscores; the wrappers below pass the same strings to onEntry, onExit and
				// onError.
				if (registredMethods.contains("bindContext$android_content_Context$org_osgi_framework_ServiceReference")) this.bindContextWoven = true;
				if (registredMethods.contains("unbindContext$android_content_Context$org_osgi_framework_ServiceReference")) this.unbindContextWoven = true;
				if (registredMethods.contains("execute$java_lang_String$org_json_JSONArray$int$it_lordato_bazar_core_plugin_PluginCallback$android_app_Activity")) this.executeWoven = true;
				if (registredMethods.contains("onActivityResult$int$int$android_content_Intent")) this.onActivityResultWoven = true;
				if (registredMethods.contains("isLoginRequired$java_lang_String")) this.isLoginRequiredWoven = true;
				if (registredMethods.contains("login$java_lang_String$java_lang_String__")) this.loginWoven = true;
				if (registredMethods.contains("jsonToStringArray$org_json_JSONArray")) this.jsonToStringArrayWoven = true;
			}
		}
	}

	/**
	 * Returns null when the object was built with the public constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return this.instanceManager;
	}

	private String pluginNameImpl() {
		return "Facebook";
	}

	/**
	 * Wrapper pattern shared by the methods below: run the Impl directly when not registered;
	 * otherwise call onEntry with the arguments, run the Impl, report the result (null for void)
	 * through onExit, and on any Throwable call onError and rethrow it unchanged.
	 */
	public String getPluginName() {
		if (! this.pluginNameWoven) return this.pluginNameImpl();
		try {
			this.instanceManager.onEntry(this, "getPluginName", new Object[] {  });
			final String result = this.pluginNameImpl();
			this.instanceManager.onExit(this, "getPluginName", result);
			return result;
		} catch (final Throwable throwable) {
			this.instanceManager.onError(this, "getPluginName", throwable);
			throw throwable;
		}
	}

	@Bind(id = "context")
	private void bindContextImpl(final Context context, final ServiceReference reference) {
		// Runs when the required "context" dependency binds; the token store can only be opened
		// once a Context is available, so both are set together here.
		logger.info("Bind Android Context");
		this.writeContext(context);
		// Access tokens persist in the "fbAuth" preferences file, private to the app.
		this.writeFbAuthTokens(context.getSharedPreferences("fbAuth",Context.MODE_PRIVATE));
	}

	private void bindContext(final Context context, final ServiceReference reference) {
		if (! this.bindContextWoven) bindContextImpl(context, reference);
		else {
			try {
				this.instanceManager.onEntry(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", new Object[] { context, reference });
				bindContextImpl(context, reference);
				this.instanceManager.onExit(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "bindContext$android_content_Context$org_osgi_framework_ServiceReference", throwable);
				throw throwable;
			}
		}
	}

	@Unbind(id = "context")
	private void unbindContextImpl(final Context context, final ServiceReference reference) {
		// Clearing both means token lookups have no store again until the next bind.
		this.writeContext(null);
		this.writeFbAuthTokens(null);
	}

	private void unbindContext(final Context context, final ServiceReference reference) {
		if (! this.unbindContextWoven) unbindContextImpl(context, reference);
		else {
			try {
				this.instanceManager.onEntry(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", new Object[] { context, reference });
				unbindContextImpl(context, reference);
				this.instanceManager.onExit(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "unbindContext$android_content_Context$org_osgi_framework_ServiceReference", throwable);
				throw throwable;
			}
		}
	}

	private void executeImpl(final String functionName,
			final JSONArray params, 
			final int callbackId, 
			final PluginCallback caller,
			final Activity bazaarActivity) {

		// Dispatches on the exact, case-sensitive function name; an unknown name is reported to
		// the caller as an error rather than thrown.
		logger.info("calling method " + functionName );

		// These are stored before dispatch because the authorize listener reads them when it
		// fires, possibly after this call returns; a later execute overwrites them, so a pending
		// dialog then answers the newer call.
		this.writeCallbackId(callbackId);
		this.writeCallback(caller);
		this.writeAppActivity(bazaarActivity);

		if (functionName.equals("login")){
			try {
				// Expected params: [appId, [permission, ...]]. On a JSONException the trace is
				// printed and the caller gets the error.
				final String fbAppId = params.getString(0);
				// A missing index or a second element that is not an array raises JSONException,
				// which the catch turns into an error callback carrying its message; for example,
				// params ["123"] fails here.
				final JSONArray jsonPermissions = params.getJSONArray(1);
				final String[] permissions = this.jsonToStringArray(jsonPermissions);
				this.login(fbAppId,permissions);
			} catch (JSONException e) {
				e.printStackTrace();
				this.readCallback().returnError(callbackId, new String[] { e.getMessage() });
			}
		}
		else if (functionName.equals("isLoginRequired")) {
			try {
				// isLoginRequired takes only the app id at index 0; extra elements are ignored.
				final String fbAppId = params.getString(0);
				this.isLoginRequired(fbAppId);
			} catch (JSONException e) {
				e.printStackTrace();
				this.readCallback().returnError(callbackId, new String[] { e.getMessage() });
			}
		}else{
			logger.info("No " + functionName + " method available for this plugin");
			final String[] args = {"No " + functionName + " method available for this plugin"};
			this.readCallback().returnError(callbackId, args);
		}
	}

	public void execute(final String functionName,
			final JSONArray params, 
			final int callbackId, 
			final PluginCallback caller,
			final Activity bazaarActivity) {
		if (! this.executeWoven) executeImpl(functionName, params, callbackId, caller, bazaarActivity);
		else {
			try {
				this.instanceManager.onEntry(this, "execute$java_lang_String$org_json_JSONArray$int$it_lordato_bazar_core_plugin_PluginCallback$android_app_Activity", new Object[] { functionName, params, new Integer(callbackId), caller, bazaarActivity });
				executeImpl(functionName, params, callbackId, caller, bazaarActivity);
				this.instanceManager.onExit(this, "execute$java_lang_String$org_json_JSONArray$int$it_lordato_bazar_core_plugin_PluginCallback$android_app_Activity", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "execute$java_lang_String$org_json_JSONArray$int$it_lordato_bazar_core_plugin_PluginCallback$android_app_Activity", throwable);
				throw throwable;
			}
		}
	}

	private void onActivityResultImpl (int requestCode, int resultCode, Intent data){

		// Relies on loginImpl having set currentFbAuth and cached an object under it. The request
		// code, result code and intent go to the SDK so it can finish the authorize flow started
		// by login.
		Facebook fb = (Facebook) this.readFbAuth().get(this.readCurrentFbAuth());
		fb.authorizeCallback(requestCode, resultCode, data);
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (! this.onActivityResultWoven) onActivityResultImpl(requestCode, resultCode, data);
		else {
			try {
				this.instanceManager.onEntry(this, "onActivityResult$int$int$android_content_Intent", new Object[] { new Integer(requestCode), new Integer(resultCode), data });
				onActivityResultImpl(requestCode, resultCode, data);
				this.instanceManager.onExit(this, "onActivityResult$int$int$android_content_Intent", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "onActivityResult$int$int$android_content_Intent", throwable); 
				throw throwable;
			}
		}
	}


	private void isLoginRequiredImpl (final String fbAppId){
		/*
		 *  If the fb token is not stored in the shared preferences
		 *  we are creating a new facebook session
		 *  otherwise we restore the session
		 */

		Facebook fb;
		
		// Tokens are keyed "fb" + app id, so app id "123" is looked up as "fb123". With a stored
		// token, the cached object is reused, or created and cached, and given that token; without
		// one, a fresh object replaces any cached entry. Unlike login, this leaves currentFbAuth
		// unchanged.
		if (readFbAuthTokens().contains("fb"+fbAppId)){
			logger.info("application already authorized "+ fbAppId);
			logger.info("Trying to restore session");
			fb = (Facebook) readFbAuth().get(fbAppId);
			if (fb == null) {
				fb = new Facebook(fbAppId);
				readFbAuth().put(fbAppId, fb);
			}
			fb.setAccessToken(readFbAuthTokens().getString("fb" + fbAppId, ""));
		}else{
			logger.info("Create new facebook session");
			fb = new Facebook(fbAppId);
			readFbAuth().put(fbAppId, fb);
		}
		logger.info("return result");
		
		// The answer is the inverse of session validity: an invalid session yields {"true"} (login
		// needed) and a valid one {"false"}, both sent as results, not errors.
		if (!fb.isSessionValid()){
			String[] args = {"true"};
			readCallback().returnResult(readCallbackId(), args);
		}
		else {
			String[] args = {"false"};
			readCallback().returnResult(readCallbackId(), args);
		}
			
	}

	protected void isLoginRequired (final String fbAppId){
		if (! this.isLoginRequiredWoven) isLoginRequiredImpl(fbAppId);
		else {
			try {
				this.instanceManager.onEntry(this, "isLoginRequired$java_lang_String", new Object[] { fbAppId });
				isLoginRequiredImpl(fbAppId);
				this.instanceManager.onExit(this, "isLoginRequired$java_lang_String", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "isLoginRequired$java_lang_String", throwable);
				throw throwable;
			}
		}
	}


	private void loginImpl (final String fbAppId, final String[] permissions){
		
		// save the current app id in service variable
		writeCurrentFbAuth(fbAppId);
		logger.info("authorize app " + fbAppId);

		Facebook fb;

		// Same restore-or-create step as isLoginRequiredImpl, but the key is built from
		// currentFbAuth, which was just set to fbAppId.
		if (readFbAuthTokens().contains("fb"+readCurrentFbAuth())){
			logger.info("application already authorized "+ fbAppId);
			logger.info("Trying to restore session");
			fb = (Facebook) readFbAuth().get(fbAppId);
			if (fb == null) {
				fb = new Facebook(fbAppId);
				readFbAuth().put(fbAppId, fb);
			}
			fb.setAccessToken(this.readFbAuthTokens().getString("fb" + readCurrentFbAuth(), ""));
		}else{
			logger.info("Create new facebook session");
			fb = new Facebook(fbAppId);
			readFbAuth().put(fbAppId, fb);
		}
		
		// An invalid session starts the authorize dialog. Its outcome may arrive later through
		// onActivityResult; the listener answers the caller with the token or the error.
		if (!fb.isSessionValid()){
			
			// Permissions go to the dialog as given, and the listener below sends exactly one
			// callback per outcome: the token on success, an error for a Facebook error, a dialog
			// error or a cancel.
			fb.authorize(readAppActivity(), permissions, new Facebook.DialogListener() {

				@Override
				public void onFacebookError(FacebookError e) {
					readCallback().returnError(readCallbackId(), new String[] { e.getMessage() });
				}

				@Override
				public void onError(DialogError e) {
					readCallback().returnError(readCallbackId(), new String[] { e.getMessage() });
				}

				@Override
				public void onComplete(Bundle values) {
					
					// Re-reads the object by currentFbAuth rather than using the one that opened
					// the dialog; they match unless another login changed currentFbAuth meanwhile.
					Facebook fb = (Facebook) readFbAuth().get(readCurrentFbAuth());

					logger.info("facebook authorized");
					// store the access token for later session restores
					SharedPreferences.Editor fbAuth = readFbAuthTokens().edit();
					fbAuth.putString("fb" + readCurrentFbAuth(), fb.getAccessToken());
					// commit writes synchronously, so the token is on disk before the caller
					// gets it.
					fbAuth.commit();
					readCallback().returnResult(readCallbackId(), new String[] { fb.getAccessToken() });
				}

				@Override
				public void onCancel() {
					logger.info("Facebook login cancelled");
					readCallback().returnError(readCallbackId(), new String[] { "Facebook login cancelled" });
				}
			});
		}else{
			// A valid session answers with the token stored under the same key, falling back to ""
			// if the key is absent.
			String[] result = {readFbAuthTokens().getString("fb" + readCurrentFbAuth(), "")};
			logger.info("return result");
			readCallback().returnResult(readCallbackId(), result);
		}
	}

	protected void login (final String fbAppId, final String[] permissions){
		if (! this.loginWoven) loginImpl(fbAppId, permissions);
		else {
			try {
				this.instanceManager.onEntry(this, "login$java_lang_String$java_lang_String__", new Object[] { fbAppId, permissions });
				loginImpl(fbAppId, permissions);
				this.instanceManager.onExit(this, "login$java_lang_String$java_lang_String__", null);
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "login$java_lang_String$java_lang_String__", throwable);
				throw throwable;
			}
		}
	}


	private String[] jsonToStringArrayImpl(final JSONArray params) throws JSONException{

		ArrayList<String> arrays = new ArrayList<String>();

		// Copies each element as a string, keeping order; an empty array yields an empty String[],
		// and a JSONException from getString propagates to the catch in executeImpl.
		for (int i = 0; i < params.length(); i++){
			logger.info("permission " + params.getString(i));
			arrays.add(params.getString(i));
		}

		return arrays.toArray(new String[0]);
	}

	protected String[] jsonToStringArray(final JSONArray params) throws JSONException {
		if (! this.jsonToStringArrayWoven)
			return this.jsonToStringArrayImpl(params);
		else {
			try {
				this.instanceManager.onEntry(this, "jsonToStringArray$org_json_JSONArray", new Object[] { params });
				final String[] result = this.jsonToStringArrayImpl(params);
				this.instanceManager.onExit(this, "jsonToStringArray$org_json_JSONArray", result);
				return result;
			} catch (final Throwable throwable) {
				this.instanceManager.onError(this, "jsonToStringArray$org_json_JSONArray", throwable);
				throw throwable;
			}
		}
	}

	/**
	 * Callback used to return results to the caller
	 */
	protected PluginCallback callback;

	/**
	 * Identifies the java script call 
	 */
	protected int callbackId;

}
