/*
 * Drives a stateful rule session as a control component. The constructor looks up a rule service
 * provider and its administrator. setRules parses an XML rule file, registers it, opens a stateful
 * session and inserts the effector services, a new StateHolder and every buffered sensor.
 * executeControl then fires the rules. Sensor bind and unbind callbacks keep bks and, once a
 * session exists, the session in step. Each field is read and written through accessors that defer
 * to the InstanceManager when it has registered that field. Until setRules has run the session is
 * null, so executeControl, addEffectorComponent and setMonitorComponent need setRules first.
 */
package it.zenvetec.ipojo.kernel.control;

import it.zenvetec.ipojo.ikernel.IBundleManager;
import it.zenvetec.ipojo.ikernel.IControl;
import it.zenvetec.ipojo.ikernel.IReconfigurator;
import it.zenvetec.ipojo.ikernel.ISensor;
import it.zenvetec.ipojo.ikernel.InstanceFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.rules.InvalidHandleException;
import javax.rules.InvalidRuleSessionException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.StatefulRuleSession;
import javax.rules.admin.RuleAdministrator;
import javax.rules.admin.RuleExecutionSet;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.annotations.Unbind;
import org.dallefen.HandleImpl;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Implementation of a Control Component.
 */
@Component
@Provides(strategy = "INSTANCE")
public class JRuleControl implements IControl, Pojo {

	/**
	 * setRules inserts bundleManager, instanceFactory and reconfigurator into the session as
	 * effector facts; logService records each sensor insertion.
	 */
	@Requires
	private IBundleManager bundleManager;

	@Requires
	private InstanceFactory instanceFactory;

	@Requires
	private LogService logService;

	@Requires
	private IReconfigurator reconfigurator;

	/**
	 * Filled once by the constructor from serviceProvider; it stays null when the provider lookup
	 * fails.
	 */
	private RuleAdministrator ruleAdministrator;

	/**
	 * Optional, so the component can run with no ISensor present; arrivals and departures reach
	 * this class through the bind and unbind callbacks with id sensors.
	 */
	@Requires(id = "sensors", optional = true)
	private List sensors;

	/**
	 * Null until setRules runs, which is why the bind and unbind callbacks check it before
	 * touching the session.
	 */
	private StatefulRuleSession statefulRuleSession;
	private RuleServiceProvider serviceProvider;
	/**
	 * Sensor wrappers for every bound sensor, kept so that setRules can insert sensors that were
	 * bound before any session existed; list removal relies on Sensor.equals.
	 */
	private List bks;

	/**
	 * The effector becomes a plain fact in the session's working memory; unlike sensors, nothing
	 * checks whether it is already present.
	 */
	private void __addEffectorComponent(final Object effector) throws Exception {
		__getstatefulRuleSession().addObject(effector);
	}

	/**
	 * A monitor is inserted exactly like an effector; a later setRules opens a new session that
	 * does not hold it.
	 */
	private void __setMonitorComponent(final Object monitor) throws Exception {
		__getstatefulRuleSession().addObject(monitor);

	}

	private void __setRules(final String ruleXMLFile) throws Exception {

		InputStream inStream = null;
		// The stream is opened before the try, so a missing file throws straight to the caller and
		// there is nothing to close.
		inStream = new FileInputStream(ruleXMLFile);
		String uri;
		RuleExecutionSet ruleExecutionSet;
		try {
			// Parses with no provider or creation properties; a parse failure still propagates,
			// after the close below.
			ruleExecutionSet =
				__getruleAdministrator().getLocalRuleExecutionSetProvider(null)
						.createRuleExecutionSet(inStream, null);
		} finally {
			// closed whether the rules parse or not
			inStream.close();
		}

		// The execution set's own name serves as its registration URI, so the session below binds
		// to whatever name the XML declares.
		uri = ruleExecutionSet.getName();

		__getruleAdministrator().registerRuleExecutionSet(uri, ruleExecutionSet, null);

		RuleRuntime ruleRuntime = __getserviceProvider().getRuleRuntime();

		// Each call creates a fresh session and replaces the field, and only the facts added below
		// go into it.
		__setstatefulRuleSession((StatefulRuleSession) ruleRuntime.createRuleSession(
				uri,
				new HashMap(),
				RuleRuntime.STATEFUL_SESSION_TYPE));

		// Goes through the public wrapper so any method interception applies; the StateHolder
		// starts in state "State0".
		this.addEffectorComponent(__getreconfigurator());
		this.addEffectorComponent(__getbundleManager());
		this.addEffectorComponent(__getinstanceFactory());
		this.addEffectorComponent(new StateHolder());

		__getlogService().log(LogService.LOG_INFO, "Set XML rules :" + ruleXMLFile);

		// Replays the buffered sensors; a sensor is skipped when the session already holds a
		// handle for its ISensor service, otherwise its wrapper is inserted and logged.
		Iterator i = __getbks().iterator();
		Sensor sensor;
		while (i.hasNext()) {
			sensor = (Sensor) i.next();
			if (!__getstatefulRuleSession().containsObject(new HandleImpl(sensor.getSensor()))) {
				__getstatefulRuleSession().addObject(sensor);
				__getlogService().log(
						LogService.LOG_INFO,
						this + " added newSensor " + sensor.getClass().getName() + " "
								+ sensor.getInstanceName());
			}
		}
	}

	/**
	 * Fires the rules over every fact inserted since setRules created the session.
	 */
	private void __executeControl() throws Exception {
		__getstatefulRuleSession().executeRules();
	}

	/**
	 * The wrapper pairs the service with its instance.name property. It joins bks even when there
	 * is no session yet or the insert fails. Session errors are only printed, so binding never
	 * fails.
	 */
	@Bind(id = "sensors")
	private void __bindSensor(final ISensor sensorService, ServiceReference reference) {
		Sensor sensor = new Sensor();
		sensor.setInstanceName((String) reference.getProperty("instance.name"));
		sensor.setSensor(sensorService);

		__getbks().add(sensor);
		try {

			if (__getstatefulRuleSession() != null) {
				__getstatefulRuleSession().addObject(sensor);
				__getlogService().log(
						LogService.LOG_INFO,
						this + " added newSensor " + sensorService.getClass().getName() + " "
								+ reference.getProperty("instance.name"));
			}
		}
		catch (InvalidRuleSessionException e) {
			e.printStackTrace();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A freshly built wrapper equals the stored one when the name and service match, so
	 * List.remove drops the first such entry. The session fact is removed through a handle on the
	 * raw service.
	 */
	@Unbind(id = "sensors")
	private void __unbindSensor(ISensor sensorService, ServiceReference reference) {
		Sensor sensor = new Sensor();
		sensor.setInstanceName((String) reference.getProperty("instance.name"));
		sensor.setSensor(sensorService);

		__getbks().remove(sensor);
		try {
			if (__getstatefulRuleSession() != null) {
				__getstatefulRuleSession().removeObject(new HandleImpl(sensorService));
			}
		}
		catch (InvalidHandleException e) {
			e.printStackTrace();
		}
		catch (InvalidRuleSessionException e) {
			e.printStackTrace();
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null manager leaves every interception flag false, so every accessor uses its plain field.
	 */
	public JRuleControl() {
		this(null);
	}

	/**
	 * Also handed out as the ComponentInstance, so it is null after the no-argument constructor.
	 */
	private InstanceManager __IM;

	/**
	 * Each flag is set when the manager registered that method signature; the public wrapper then
	 * reports entry, exit and errors to it.
	 */
	private boolean __MexecuteControl;
	private boolean __MbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference;
	private boolean __MaddEffectorComponent$java_lang_Object;
	private boolean __MunbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference;
	private boolean __MsetMonitorComponent$java_lang_Object;
	private boolean __MsetRules$java_lang_String;

	/**
	 * Each flag is set when the manager registered that field; reads then go to onGet and writes
	 * to onSet instead of the plain field.
	 */
	private boolean __FinstanceFactory;
	private boolean __Fsensors;
	private boolean __Fbks;
	private boolean __FserviceProvider;
	private boolean __FruleAdministrator;
	private boolean __Freconfigurator;
	private boolean __FlogService;
	private boolean __FbundleManager;
	private boolean __FstatefulRuleSession;

	/**
	 * The manager is set first so that the flags are in place before the setters below decide
	 * where to store the values.
	 */
	private JRuleControl(final InstanceManager manager) {
		_setInstanceManager(manager);
		this.__setsensors(new ArrayList());
		this.__setbks(new ArrayList());

		// Loading the class runs its static initialisation, which the lookup by URI below depends
		// on.
		try {
			// Initiate the Rule Engine Implementation.
			Class.forName("org.dallefen.RuleServiceProviderImpl");

			/*
			 * The Rule Service Provider is the entry point to the Rules Engine. A
			 * Rule Service Provider is identified by a URI known as the Rule Service
			 * Provider URI. Through this URI user applications get access to a
			 * specific Rule Service Provider.
			 */
			this.__setserviceProvider(RuleServiceProviderManager
					.getRuleServiceProvider("org.dallefen"));

			/*
			 * The created RuleServiceProvider builds a new RuleAdministrator
			 * which provides administrative functionality and can be used to
			 * create new RuleExecutionSets from various sources.
			 */
			// XXX: Check exeptions here
			this.__setruleAdministrator(this.__getserviceProvider().getRuleAdministrator());

		}
		catch (NoClassDefFoundError e) {
			// Failures are only printed, and the constructor completes with serviceProvider and
			// ruleAdministrator possibly still null.
			if (e.getMessage().indexOf("Exception") != -1) {
				System.err
						.println("Error: The Rule Engine Implementation could not be found.");
			}
			else {
				System.err.println("Error: " + e.getMessage());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * With a null manager nothing is recorded and all flags stay false.
	 */
	private void _setInstanceManager(final InstanceManager manager) {

		if (manager != null) {
			__IM = manager;

			/* detect if the fields are injected */
			final Set fieldSet = __IM.getRegistredFields();
			// Only the field names listed here can switch to manager access; any other field keeps
			// direct access.
			if (fieldSet != null) {
				if (fieldSet.contains("sensors")) {
					__Fsensors = true;
				}
				if (fieldSet.contains("statefulRuleSession")) {
					__FstatefulRuleSession = true;
				}
				if (fieldSet.contains("bks")) {
					__Fbks = true;
				}
				if (fieldSet.contains("logService")) {
					__FlogService = true;
				}
				if (fieldSet.contains("bundleManager")) {
					__FbundleManager = true;
				}
				if (fieldSet.contains("instanceFactory")) {
					__FinstanceFactory = true;
				}
				if (fieldSet.contains("serviceProvider")) {
					__FserviceProvider = true;
				}
				if (fieldSet.contains("reconfigurator")) {
					__Freconfigurator = true;
				}
				if (fieldSet.contains("ruleAdministrator")) {
					__FruleAdministrator = true;
				}

			}
			/* detect if the methods are intercepted */
			final Set methodSet = __IM.getRegistredMethods();
			// Method ids join the name and parameter types with $, as in
			// "setRules$java_lang_String".
			if (methodSet != null) {
				if (methodSet.contains("addEffectorComponent$java_lang_Object")) {
					__MaddEffectorComponent$java_lang_Object = true;
				}
				if (methodSet.contains("setMonitorComponent$java_lang_Object")) {
					__MsetMonitorComponent$java_lang_Object = true;
				}
				if (methodSet.contains("setRules$java_lang_String")) {
					__MsetRules$java_lang_String = true;
				}
				if (methodSet.contains("executeControl")) {
					__MexecuteControl = true;
				}
				if (methodSet
						.contains("bindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference")) {
					__MbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference = true;
				}
				if (methodSet
						.contains("unbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference")) {
					__MunbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference = true;
				}
			}

		}
	}

	/**
	 * Wraps the bind callback like the public methods: onError runs before the throwable is
	 * rethrown unchanged.
	 */
	private void bindSensor(final ISensor sensorService,
			ServiceReference serviceReference) {

		if (!__MbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference) {
			this.__bindSensor(sensorService, serviceReference);
		}
		else {
			try {
				__IM
						.onEntry(
								this,
								"bindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								new Object[] { sensorService, serviceReference });
				this.__bindSensor(sensorService, serviceReference);
				__IM
						.onExit(this,
								"bindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM
						.onError(this,
								"bindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								e);
				throw e;
			}
		}
		return;
	}

	/**
	 * The same wrapping, around the unbind callback.
	 */
	private void unbindSensor(final ISensor sensorService,
			ServiceReference serviceReference) {

		if (!__MunbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference) {
			this.__unbindSensor(sensorService, serviceReference);
		}
		else {
			try {
				__IM
						.onEntry(
								this,
								"unbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								new Object[] { sensorService, serviceReference });
				this.__unbindSensor(sensorService, serviceReference);
				__IM
						.onExit(this,
								"unbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM
						.onError(this,
								"unbindSensor$it_zenvetec_ipojo_ikernel_ISensor$org_osgi_framework_ServiceReference",
								e);
				throw e;
			}
		}
		return;
	}

	/**
	 * Every getter and setter picks the plain field or the manager by its flag; code in this class
	 * reaches state only through them.
	 */
	List __getbks() {
		return !__Fbks ? bks : (List) __IM.onGet(this, "bks");
	}

	IBundleManager __getbundleManager() {
		return !__FbundleManager ? bundleManager : (IBundleManager) __IM
				.onGet(this, "bundleManager");
	}

	InstanceFactory __getinstanceFactory() {
		return !__FinstanceFactory ? instanceFactory : (InstanceFactory) __IM
				.onGet(this, "instanceFactory");
	}

	LogService __getlogService() {
		return !__FlogService ? logService : (LogService) __IM
				.onGet(this, "logService");
	}

	IReconfigurator __getreconfigurator() {
		return !__Freconfigurator ? reconfigurator : (IReconfigurator) __IM
				.onGet(this, "reconfigurator");
	}

	RuleAdministrator __getruleAdministrator() {
		return !__FruleAdministrator ? ruleAdministrator : (RuleAdministrator) __IM
				.onGet(this, "ruleAdministrator");
	}

	List __getsensors() {
		return !__Fsensors ? sensors : (List) __IM.onGet(this, "sensors");
	}

	RuleServiceProvider __getserviceProvider() {
		return !__FserviceProvider ? serviceProvider : (RuleServiceProvider) __IM.onGet(
				this, "serviceProvider");
	}

	StatefulRuleSession __getstatefulRuleSession() {
		return !__FstatefulRuleSession ? statefulRuleSession
				: (StatefulRuleSession) __IM.onGet(this, "statefulRuleSession");
	}

	void __setbks(List value) {
		if (!__Fbks) {
			this.bks = value;
		}
		else {
			__IM.onSet(this, "bks", value);
		}
	}

	void __setbundleManager(IBundleManager value) {
		if (!__FbundleManager) {
			this.bundleManager = value;
		}
		else {
			__IM.onSet(this, "bundleManager", value);
		}
	}

	void __setinstanceFactory(InstanceFactory value) {
		if (!__FinstanceFactory) {
			this.instanceFactory = value;
		}
		else {
			__IM.onSet(this, "instanceFactory", value);
		}
	}

	void __setlogService(LogService value) {
		if (!__FlogService) {
			this.logService = value;
		}
		else {
			__IM.onSet(this, "logService", value);
		}
	}

	void __setreconfigurator(IReconfigurator value) {
		if (!__Freconfigurator) {
			this.reconfigurator = value;
		}
		else {
			__IM.onSet(this, "reconfigurator", value);
		}
	}

	void __setruleAdministrator(RuleAdministrator value) {
		if (!__FruleAdministrator) {
			this.ruleAdministrator = value;
		}
		else {
			__IM.onSet(this, "ruleAdministrator", value);
		}
	}

	void __setsensors(List value) {
		if (!__Fsensors) {
			this.sensors = value;
		}
		else {
			__IM.onSet(this, "sensors", value);
		}
	}

	void __setserviceProvider(RuleServiceProvider value) {
		if (!__FserviceProvider) {
			this.serviceProvider = value;
		}
		else {
			__IM.onSet(this, "serviceProvider", value);
		}
	}

	void __setstatefulRuleSession(StatefulRuleSession value) {
		if (!__FstatefulRuleSession) {
			this.statefulRuleSession = value;
		}
		else {
			__IM.onSet(this, "statefulRuleSession", value);
		}
	}

	/**
	 * Without interception it calls the body directly. Otherwise onEntry gets the argument array
	 * and onExit gets null, since there is no return value.
	 */
	public void addEffectorComponent(final Object effector) throws Exception {

		if (!__MaddEffectorComponent$java_lang_Object) {
			this.__addEffectorComponent(effector);
		}
		else {
			try {
				__IM.onEntry(this, "addEffectorComponent$java_lang_Object",
						new Object[] { effector });
				this.__addEffectorComponent(effector);
				__IM.onExit(this, "addEffectorComponent$java_lang_Object", null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM.onError(this, "addEffectorComponent$java_lang_Object", e);
				throw e;
			}
		}
		return;
	}

	/**
	 * The entry hook gets an empty argument array because the method takes no parameters.
	 */
	public void executeControl() throws Exception {

		if (!__MexecuteControl) {
			this.__executeControl();
		}
		else {
			try {
				__IM.onEntry(this, "executeControl", new Object[] {});
				this.__executeControl();
				__IM.onExit(this, "executeControl", null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM.onError(this, "executeControl", e);
				throw e;
			}
		}
		return;
	}

	/**
	 * Returns the manager passed at construction.
	 */
	public ComponentInstance getComponentInstance() {
		return __IM;
	}

	public void setMonitorComponent(final Object monitor) throws Exception {

		if (!__MsetMonitorComponent$java_lang_Object) {
			this.__setMonitorComponent(monitor);
		}
		else {
			try {
				__IM.onEntry(this, "setMonitorComponent$java_lang_Object",
						new Object[] { monitor });
				this.__setMonitorComponent(monitor);
				__IM.onExit(this, "setMonitorComponent$java_lang_Object", null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM.onError(this, "setMonitorComponent$java_lang_Object", e);
				throw e;
			}
		}
		return;
	}

	/**
	 * Any checked exception from reading, parsing, registering or session creation reaches the
	 * caller after onError.
	 */
	public void setRules(final String ruleXMLFile) throws Exception {

		if (!__MsetRules$java_lang_String) {
			this.__setRules(ruleXMLFile);
		}
		else {
			try {
				__IM.onEntry(this, "setRules$java_lang_String", new Object[] { ruleXMLFile });
				this.__setRules(ruleXMLFile);
				__IM.onExit(this, "setRules$java_lang_String", null);
				return;
			}
			catch (java.lang.Throwable e) {
				__IM.onError(this, "setRules$java_lang_String", e);
				throw e;
			}
		}
		return;
	}
}
