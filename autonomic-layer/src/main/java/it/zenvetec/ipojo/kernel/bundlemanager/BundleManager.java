/*
 * Exposes OSGi bundle lifecycle operations (install, plus start, stop, update and uninstall by
 * numeric id or by symbolic name) as an iPOJO component service. Each public operation checks a
 * flag and either calls its private Impl method directly or brackets that call with the instance
 * manager's onEntry, onExit and onError callbacks. Field reads and writes go through getters and
 * setters that defer to onGet and onSet when the field is managed. The flags are set once, in
 * setInstanceManager, from the manager's registered field and method names. The bundle context is
 * only assigned through bindImpl from the bound Factory, so the operations rely on bind having run
 * first.
 */
package it.zenvetec.ipojo.kernel.bundlemanager;

import it.zenvetec.ipojo.ikernel.IBundleManager;

import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

@Component
@Provides
public class BundleManager implements IBundleManager, Pojo {
	
	// Set when the instance manager handles access to the field
	private boolean bxManaged;

	private boolean factoryManaged;

	private boolean logServiceManaged;

	/**
	 * Marks this class as already manipulated for the iPOJO manipulator, which looks for this field;
	 * the manager itself is kept in instanceManager.
	 */
	private InstanceManager __IM;

	/**
	 * Stays null when the object is built with the no-argument constructor; every interception
	 * callback and managed field access goes through it.
	 */
	private InstanceManager instanceManager;

	// Set when the instance manager intercepts calls to the method
	private boolean bindIntercepted;

	private boolean debugIntercepted;

	private boolean errorIntercepted;

	private boolean installBundleIntercepted;

	private boolean startBundleIdIntercepted;

	private boolean startBundleNameIntercepted;

	private boolean stopBundleIdIntercepted;

	private boolean stopBundleNameIntercepted;

	private boolean uninstallBundleIdIntercepted;

	private boolean uninstallBundleNameIntercepted;

	private boolean updateBundleIdIntercepted;

	private boolean updateBundleNameIntercepted;

	private boolean warnIntercepted;

	private BundleContext bx;

	/**
	 * The requirement is filtered to the factory of this same class; that factory's bundle context
	 * becomes bx in bindImpl.
	 */
	@Requires(from="it.zenvetec.ipojo.kernel.bundlemanager.BundleManager")
	private Factory factory;

	@Requires
	private LogService logService;

	/**
	 * Order matters: the factory is stored first and then read back through getFactory, so when
	 * the field is managed the context is taken from whatever onGet returns rather than from the
	 * parameter.
	 */
	@Bind
	private void bindImpl(Factory factory) {
		this.setFactory(factory);
		this.setBx(this.getFactory().getBundleContext());
	}

	public void bind(Factory factory) {
		if (!this.bindIntercepted) {
			this.bindImpl(factory);
			return;
		}
		// onExit runs only if bindImpl returns normally; on failure onError is notified and the
		// same throwable is rethrown unchanged, so callers see the original exception. Every
		// wrapper below follows this shape.
		try {
			this.instanceManager.onEntry(
				this, 
				"bind$org_apache_felix_ipojo_Factory", 
				new Object[] { 
					factory
				});
			this.bindImpl(factory);
			this.instanceManager.onExit(
				this, 
				"bind$org_apache_felix_ipojo_Factory", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"bind$org_apache_felix_ipojo_Factory", 
				th);
			throw th;
		}
		return;
	}

	public ComponentInstance getComponentInstance() {
		return this.instanceManager;
	}

	/**
	 * Returns the first bundle whose symbolic name equals name, or null when none matches,
	 * including when the framework lists no bundles. Bundles without a symbolic name never match.
	 */
	public static Bundle findBundle(BundleContext bx, String name) {
		// Linear scan in the order getBundles returns, so with duplicate symbolic names the first
		// one listed wins.
		Bundle[] b = bx.getBundles();
		Bundle result = null;
		for (int i = 0; i < b.length; i++) {
			// The name is on the left of equals, so bundles with a null symbolic name simply fail
			// to match, while a null name throws NullPointerException as soon as one bundle is
			// listed.
			if (name.equals(b[i].getSymbolicName())) {
				result = b[i];
				break;
			}
		}
		return result;
	}
	
	private Bundle installBundleImpl(String location) throws Exception {
		// The location string is handed to the framework unchanged and the framework's new Bundle
		// is returned.
		return this.getBx().installBundle(location);
	}

	public Bundle installBundle(String location) throws Exception {
		if (!this.installBundleIntercepted) {
			return this.installBundleImpl(location);
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"installBundle$java_lang_String", 
				new Object[] { 
					location
				});
			// The installed bundle is kept so it can be passed to onExit before being returned.
			Bundle result = this.installBundleImpl(location);
			this.instanceManager.onExit(
				this, 
				"installBundle$java_lang_String", 
				result);
			return result;
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"installBundle$java_lang_String", 
				th);
			throw th;
		}
	}

	private void startBundleImpl(long id) throws Exception {
		Bundle bundle = this.getBx().getBundle(id);
		if (bundle == null) {
			// error always ends by throwing, because errorImpl logs and then throws, so the state
			// check below only runs for an existing bundle.
			this.error("No Bundle with id " + id);
		}
		// Only an INSTALLED or RESOLVED bundle is started (starting resolves it); a STARTING or
		// already ACTIVE bundle is left as it is and no error is raised.
		if ((bundle.getState() & (Bundle.INSTALLED | Bundle.RESOLVED)) != 0) {
			bundle.start();
		}
		return;
	}

	public void startBundle(long id) throws Exception {
		if (!this.startBundleIdIntercepted) {
			this.startBundleImpl(id);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"startBundle$long", 
				new Object[] { 
					new Long(id)
				});
			this.startBundleImpl(id);
			this.instanceManager.onExit(
				this, 
				"startBundle$long", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"startBundle$long", 
				th);
			throw th;
		}
		return;
	}

	private void startBundleImpl(String bundleName) throws Exception {
		Bundle bundle = findBundle(this.getBx(), bundleName);
		if (bundle == null) {
			this.error("No Bundle with id " + bundleName);
		}
		// The state is a single bit tested against a mask of INSTALLED (2) and RESOLVED (4):
		// RESOLVED gives 4 & 6 = 4, so start is called; ACTIVE (32) gives 32 & 6 = 0, so nothing
		// happens.
		if ((bundle.getState() & (Bundle.INSTALLED | Bundle.RESOLVED)) != 0) {
			bundle.start();
		}
	}

	public void startBundle(String bundleName) throws Exception {
		if (!this.startBundleNameIntercepted) {
			this.startBundleImpl(bundleName);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"startBundle$java_lang_String", 
				new Object[] { 
					bundleName
				});
			this.startBundleImpl(bundleName);
			this.instanceManager.onExit(
				this, 
				"startBundle$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"startBundle$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	private void stopBundleImpl(long id) throws Exception {
		Bundle bundle = this.getBx().getBundle(id);
		if (bundle == null) {
			this.error("No Bundle with id " + id);
		}
		// Only a bundle exactly in ACTIVE is stopped; INSTALLED, RESOLVED, STARTING or STOPPING
		// bundles are left as they are and no error is raised.
		if (bundle.getState() == Bundle.ACTIVE) {
			bundle.stop();
		}
		
	}

	public void stopBundle(long id) throws Exception {
		if (!this.stopBundleIdIntercepted) {
			this.stopBundleImpl(id);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"stopBundle$long", 
				new Object[] { 
					new Long(id)
				});
			this.stopBundleImpl(id);
			this.instanceManager.onExit(
				this, 
				"stopBundle$long", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"stopBundle$long", 
				th);
			throw th;
		}
		return;
	}

	private void stopBundleImpl(String bundleName) throws Exception {
		Bundle bundle = findBundle(this.getBx(), bundleName);
		if (bundle == null) {
			this.error("No Bundle with id " + bundleName);
		}
		// Same rule as the id variant, with the bundle found by symbolic name through findBundle.
		if (bundle.getState() == Bundle.ACTIVE) {
			bundle.stop();
		}
	}

	public void stopBundle(String bundleName) throws Exception {
		if (!this.stopBundleNameIntercepted) {
			this.stopBundleImpl(bundleName);
			return;
		}
		try {
			this.instanceManager.onEntry(
					this, 
					"stopBundle$java_lang_String", 
					new Object[] { 
							bundleName
					});
			this.stopBundleImpl(bundleName);
			this.instanceManager.onExit(
				this, 
				"stopBundle$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"stopBundle$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	private void updateBundleImpl(long id) throws Exception {
		Bundle bundle = this.getBx().getBundle(id);
		if (bundle == null) {
			this.error("No Bundle with id " + id);
		}
		// Unlike start and stop, no state check is made; the framework's update is called whatever
		// state the bundle is in.
		bundle.update();
	}

	public void updateBundle(long id) throws Exception {
		if (!this.updateBundleIdIntercepted) {
			this.updateBundleImpl(id);
			return;
		}
		try {
			this.instanceManager.onEntry(
					this, 
					"updateBundle$long", 
					new Object[] { 
							new Long(id)
					});
			this.updateBundleImpl(id);
			this.instanceManager.onExit(
				this, 
				"updateBundle$long", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"updateBundle$long", 
				th);
			throw th;
		}
		return;
	}

	private void updateBundleImpl(String bundleName) throws Exception {
		Bundle bundle = findBundle(this.getBx(), bundleName);
		if (bundle == null) {
			// As with the other lookups, error logs and throws here, so update is never called on
			// a missing bundle.
			this.error("No Bundle with name " + bundleName);
		}
		bundle.update();		
	}

	public void updateBundle(String bundleName) throws Exception {
		if (!this.updateBundleNameIntercepted) {
			this.updateBundleImpl(bundleName);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"updateBundle$java_lang_String", 
				new Object[] { 
					bundleName
				});
			this.updateBundleImpl(bundleName);
			this.instanceManager.onExit(
				this, 
				"updateBundle$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"updateBundle$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	private void uninstallBundleImpl(String bundleName) throws Exception {
		Bundle bundle = findBundle(this.getBx(), bundleName);
		if (bundle == null) {
			// A missing bundle is reported by throwing directly, so nothing is written to the log
			// service, unlike start, stop and update.
			throw new Exception("No Bundle with name " + bundleName);
		}
		bundle.uninstall();		
	}

	private void uninstallBundleImpl(long id) throws Exception {
		Bundle bundle = this.getBx().getBundle(id);
		if (bundle == null) {
			// Same direct throw for a missing id, again without a log entry.
			throw new Exception("No Bundle with id " + id);
		}
		bundle.uninstall();
	}

	public void uninstallBundle(String bundleName) throws Exception {
		if (!this.uninstallBundleNameIntercepted) {
			this.uninstallBundleImpl(bundleName);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"uninstallBundle$java_lang_String", 
				new Object[] { 
					bundleName
				});
			this.uninstallBundleImpl(bundleName);
			this.instanceManager.onExit(
				this, 
				"uninstallBundle$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"uninstallBundle$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	public void uninstallBundle(
		long id) 
			throws Exception {
		if (!this.uninstallBundleIdIntercepted) {
			this.uninstallBundleImpl(id);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"uninstallBundle$long", 
				new Object[] { 
					new Long(id)
				});
			this.uninstallBundleImpl(id);
			this.instanceManager.onExit(
				this, 
				"uninstallBundle$long", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"uninstallBundle$long", 
				th);
			throw th;
		}
		return;
	}

	/**
	 * Warnings go to the injected log service.
	 */
	private void warnImpl(String inString) {
		this.getLogService().log(
			LogService.LOG_WARNING, 
			inString);
	}

	private void warn(String inString) {
		if (!this.warnIntercepted) {
			this.warnImpl(inString);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"warn$java_lang_String", 
				new Object[] { 
					inString
				});
			this.warnImpl(inString);
			this.instanceManager.onExit(
				this, 
				"warn$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"warn$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	private void errorImpl(String inString) throws Exception {
		this.getLogService().log(
			LogService.LOG_ERROR, 
			inString);
		// The message is logged at error level and then thrown, so every caller of error leaves
		// through this exception.
		throw new Exception(inString);
	}

	private void error(String inString) throws Exception {
		if (!this.errorIntercepted) {
			this.errorImpl(inString);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"error$java_lang_String", 
				new Object[] { 
					inString
				});
			this.errorImpl(inString);
			// errorImpl always throws, so in practice this onExit is never reached and onError is
			// the callback that runs.
			this.instanceManager.onExit(
				this, 
				"error$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"error$java_lang_String", 
				th);
			throw th;
		}
	}

	private void debugImpl(String inString) {
		this.getLogService().log(
			LogService.LOG_DEBUG, 
			inString);
	}

	private void debug(String inString) {
		if (!this.debugIntercepted) {
			this.debugImpl(inString);
			return;
		}
		try {
			this.instanceManager.onEntry(
				this, 
				"debug$java_lang_String", 
				new Object[] { 
					inString
				});
			this.debugImpl(inString);
			this.instanceManager.onExit(
				this, 
				"debug$java_lang_String", 
				null);
		} catch (Throwable th) {
			this.instanceManager.onError(
				this, 
				"debug$java_lang_String", 
				th);
			throw th;
		}
		return;
	}

	BundleContext getBx() {
		// When the field is managed its value comes from onGet and the stored field is not read,
		// so code must use this getter rather than bx directly.
		return !this.bxManaged 
			? this.bx 
			: (BundleContext) this.instanceManager.onGet(
				this, 
				"bx");
	}

	Factory getFactory() {
		return !this.factoryManaged 
			? this.factory 
			: (Factory) this.instanceManager.onGet(
				this, 
				"factory");
	}

	LogService getLogService() {
		return !this.logServiceManaged 
			? this.logService 
			: (LogService) this.instanceManager.onGet(
				this, 
				"logService");
	}

	private BundleManager(
		InstanceManager manager) {
		this.setInstanceManager(manager);
	}

	private void setInstanceManager(
		InstanceManager manager) {
		if (manager != null) {
			this.instanceManager = manager;
			// Field names are compared as plain strings against the declared field names; a null
			// set leaves all three managed flags false.
			Set registredFields = this.instanceManager.getRegistredFields();
			if (registredFields != null) {
				if (registredFields.contains("logService")) {
					this.logServiceManaged = true;
				}
				if (registredFields.contains("factory")) {
					this.factoryManaged = true;
				}
				if (registredFields.contains("bx")) {
					this.bxManaged = true;
				}
			}
			// Method ids are the method name, a dollar sign and the parameter types with dots
			// replaced by underscores, for example startBundle$long; they must match the strings
			// passed to onEntry in the wrappers exactly.
			Set registredMethods = this.instanceManager.getRegistredMethods();
			if (registredMethods != null) {
				if (registredMethods.contains("bind$org_apache_felix_ipojo_Factory")) {
					this.bindIntercepted = true;
				}
				if (registredMethods.contains("installBundle$java_lang_String")) {
					this.installBundleIntercepted = true;
				}
				if (registredMethods.contains("startBundle$long")) {
					this.startBundleIdIntercepted = true;
				}
				if (registredMethods.contains("startBundle$java_lang_String")) {
					this.startBundleNameIntercepted = true;
				}
				if (registredMethods.contains("stopBundle$long")) {
					this.stopBundleIdIntercepted = true;
				}
				if (registredMethods.contains("stopBundle$java_lang_String")) {
					this.stopBundleNameIntercepted = true;
				}
				if (registredMethods.contains("updateBundle$long")) {
					this.updateBundleIdIntercepted = true;
				}
				if (registredMethods.contains("updateBundle$java_lang_String")) {
					this.updateBundleNameIntercepted = true;
				}
				if (registredMethods.contains("uninstallBundle$java_lang_String")) {
					this.uninstallBundleNameIntercepted = true;
				}
				if (registredMethods.contains("uninstallBundle$long")) {
					this.uninstallBundleIdIntercepted = true;
				}
				if (registredMethods.contains("warn$java_lang_String")) {
					this.warnIntercepted = true;
				}
				if (registredMethods.contains("error$java_lang_String")) {
					this.errorIntercepted = true;
				}
				if (registredMethods.contains("debug$java_lang_String")) {
					this.debugIntercepted = true;
				}
			}
		}
	}
	
	public BundleManager() {
		// With a null manager setInstanceManager does nothing, so every flag stays false and all
		// fields and methods are used directly.
		this(null);
	}

	void setBx(BundleContext bx) {
		// When managed, the value is handed to onSet and the field itself is not written, which is
		// why reads must pair with getBx.
		if (!this.bxManaged) {
			this.bx = bx;
		} else {
			this.instanceManager.onSet(
				this, 
				"bx", 
				bx);
		}
	}

	void setFactory(Factory factory) {
		if (!this.factoryManaged) {
			this.factory = factory;
		} else {
			this.instanceManager.onSet(
				this, 
				"factory", 
				factory);
		}
	}

	void setLogService(LogService logService) {
		if (!this.logServiceManaged) {
			this.logService = logService;
		} else {
			this.instanceManager.onSet(
				this, 
				"logService", 
				logService);
		}
	}
}
