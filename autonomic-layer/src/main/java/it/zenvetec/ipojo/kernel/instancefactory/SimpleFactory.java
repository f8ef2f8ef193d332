package it.zenvetec.ipojo.kernel.instancefactory;

import it.zenvetec.ipojo.ikernel.InstanceFactory;
import it.zenvetec.kernel.utils.Utils;

import java.util.Properties;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.api.PrimitiveComponentType;
import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * Component that creates and disposes iPOJO instances, either by factory name or from a
 * PrimitiveComponentType. Each public method and the two field accessors go through the
 * InstanceManager only when that member was registered with it; otherwise they run directly.
 */
@Component
@Provides
public class SimpleFactory implements InstanceFactory, Pojo {

	private boolean factoryIntercepted,logServiceIntercepted;
	/**
	 * Marks this class as already manipulated for the iPOJO manipulator, which looks for this field;
	 * the manager itself is kept in instanceManager.
	 */
	private InstanceManager __IM;

	private InstanceManager instanceManager;
	private boolean createInstanceStrStrIntercepted,createInstanceStrStrPropsIntercepted,createInstanceCompPrimStrIntercepted,
	createInstanceCompPrimStrPropsIntercepted,debugIntercepted,disposeInstanceStrStrIntercepted,disposeInstanceCompPrimStrIntercepted,errorIntercepted,
	warnIntercepted;

	
	@Requires(from="it.zenvetec.ipojo.kernel.instancefactory.SimpleFactory")
	private Factory factory; 
	
	@Requires
	private LogService logService; 


	/**
	 * The InstanceManager is passed in here; the public no-arg constructor passes null, which
	 * leaves every interception flag false.
	 */
	private SimpleFactory(InstanceManager instanceManager) {
		_setInstanceManager(instanceManager);
	}

	/**
	 * Returns false when pct is null: error() logs and throws, and the catch turns that into the
	 * return value.
	 */
	private boolean doDisposeInstance (PrimitiveComponentType pct,String instanceName) {
		boolean result = false;
		if (pct == null){
			try {
				error( "SimpleFactory.disposeInstance" + " component == null");
			}
			catch (Exception e) {
				return result;
			}
		}
		debug( "SimpleFactory: disposed instance *** " + instanceName + " *** created by factory " + pct.getFactory().getName() + " ");
		// Only the named instance goes; the type's other instances and its factory stay.
		result = pct.disposeInstance(instanceName);
		return result;
}

	/**
	 * A null pct makes error() throw, so pct is never dereferenced below.
	 */
	private ComponentInstance doCreateInstance (PrimitiveComponentType pct,String instanceName,Properties props) throws Exception {
		if (pct == null){
			error( "SimpleFactory.createInstance: component == null");
		}
		// This writes into the caller's Properties, replacing any "instance.name" already set
		// there.
		props.put("instance.name" , instanceName);
		ComponentInstance instance = pct.createInstance(props);
		debug( "SimpleFactory: instance *** " + instanceName + " *** created by factory " + pct.getFactory().getName() + " " );
		return instance;
}

	private ComponentInstance doCreateInstance (PrimitiveComponentType pct,String instanceName) throws Exception  {
		if (pct == null){
			error( "SimpleFactory.createInstance: component == null");
		}
		ComponentInstance instance = pct.createInstance(instanceName);
		return instance;
	}

	/**
	 * Delegates to the public three-argument createInstance, not to the private method, so
	 * interception registered for that overload also fires here.
	 */
	private ComponentInstance doCreateInstance (String factoryName, String instanceName) throws Exception  {
		return createInstance(factoryName, instanceName, new Properties());
}

	private ComponentInstance doCreateInstance (String factoryName, String instanceName, Properties props) throws Exception {
		// The required factory supplies the bundle context used to look up the factory named by
		// factoryName.
		BundleContext bx = this.getFactoryField().getBundleContext();
		Factory reqFactory = null;
		try{
			reqFactory = Utils.getFactoryByName(bx,factoryName);
	    }
		catch (Exception e){
			// Lookup failures are rethrown through error(), so the caller sees the lookup message
			// rather than the later null check.
			error( e.getMessage());
		}
		if (reqFactory == null){
			error( "SimpleFactory.createInstance: reqFactory == null");
		}
		// This mutates the caller's Properties, as in the PrimitiveComponentType overload.
		props.put("instance.name" , instanceName);
	    ComponentInstance instance = reqFactory.createComponentInstance(props);
		debug( "SimpleFactory: instance *** " + instanceName + " *** created by factory " + factoryName + " " );
		return instance;
}

	/**
	 * Lookup failures are logged straight to the log service and reported as false; error() is not
	 * used, so nothing is thrown.
	 */
	private boolean doDisposeInstance (String factoryName,String instanceName) {
		ComponentInstance instance = null;
		try {
			 	instance = Utils.getComponentInstanceByName(this.getFactoryField().getBundleContext(),factoryName,instanceName);
				}
		catch (Exception e) {
			this.getLogServiceField().log(LogService.LOG_ERROR, e.getMessage());
			return false;
	}
	 	instance.stop();
		instance.dispose();
		debug( "disposed instance *** " + instanceName + " *** created by factory " + factoryName + " ");
		return true;	 		 		
	}

	private void doWarn (String inString) {
		this.getLogServiceField().log(LogService.LOG_WARNING,inString);
}

	/**
	 * Always throws after logging; the create methods rely on this to stop before dereferencing a
	 * null value.
	 */
	private void doError (String inString) throws Exception
	{	
		this.getLogServiceField().log(LogService.LOG_ERROR, inString);
		throw new Exception(inString);
	}

	private void doDebug (String inString) {
		this.getLogServiceField().log(LogService.LOG_DEBUG, inString);
	}

	/**
	 * Built this way, instanceManager stays null and the fields are read and written directly.
	 */
	public SimpleFactory() {
		this(null);
}

	
	/**
	* set instanceManager
	* @param instanceManager
	*/
	private void _setInstanceManager(InstanceManager instanceManager)
	{
		//set instanceManager
		if (instanceManager != null)
		{
			// Must be set before the flags are computed, since the intercepted branches call back
			// into it.
			this.instanceManager = instanceManager;
			//get the list of intercepted Fields
			Set registredFields = this.instanceManager.getRegistredFields();
		    if (registredFields != null)
		    {		
				//analyze the list of the intercepted fields
				if (registredFields.contains("logService"))
				{
					logServiceIntercepted = true;
				}
				//analyze the list of the intercepted fields
				if (registredFields.contains("factory"))
				{
					factoryIntercepted = true;
				}


			}

		//get the list of the intercepted Methods
		Set registredMethods = this.instanceManager.getRegistredMethods();
		// Method ids are the method name followed by each parameter type with dots replaced by
		// underscores, joined by '$'. For example, createInstance(String, String) is
		// "createInstance$java_lang_String$java_lang_String". A renamed method or changed
		// parameter list must update both the id here and the matching string in that method.
		if (registredMethods != null)
		{
			//analyze the list
			if (registredMethods.contains("disposeInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String"))
			{	
				disposeInstanceCompPrimStrIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String$java_util_Properties"))
			{	
				createInstanceCompPrimStrPropsIntercepted = true;
			}

			//analyze the list
			if (registredMethods.contains("createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String"))
			{	
				createInstanceCompPrimStrIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("createInstance$java_lang_String$java_lang_String"))
			{	
				createInstanceStrStrIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("createInstance$java_lang_String$java_lang_String$java_util_Properties"))
			{	
				createInstanceStrStrPropsIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("disposeInstance$java_lang_String$java_lang_String"))
			{	
				disposeInstanceStrStrIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("warn$java_lang_String"))
			{	
				warnIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("error$java_lang_String"))
			{	
				errorIntercepted=true;
			}

			//analyze the list
			if (registredMethods.contains("debug$java_lang_String"))
			{	
				debugIntercepted=true;
			}

		}
		}
	}


	
	/**
	* implementation of debug
	* @param method
	*/
	private void debug(String method)
	{
		//generate the fully qualified method signature
		if (!debugIntercepted)
		{
			doDebug(method);
		}
		else
		{
			try
			{
				String methodSignature = "debug$java_lang_String";
				Object[] param = {method};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				// Intercepted path: onEntry before the call, onExit with the result after it,
				// onError and rethrow on any failure.
				doDebug(method);
				// notify onExit
				instanceManager.onExit(this,methodSignature,null);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"debug$java_lang_String",throwable);
				// Rethrowing a Throwable compiles only because the try body throws no checked
				// exception; adding one would require changing this method's throws clause.
				throw throwable;
			}
		}

	}
		
	/**
	* implementation of error
	* @param method
	*/
	private void error(String method) throws Exception
	{
		//generate the fully qualified method signature
		if (!errorIntercepted)
		{
			doError(method);
		}
		else
		{
			try
			{
				String methodSignature = "error$java_lang_String";
				Object[] param = {method};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				// doError always throws, so the onExit below is never reached; interceptors see
				// onError for every error() call.
				doError(method);
				// notify onExit
				instanceManager.onExit(this,methodSignature,null);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"error$java_lang_String",throwable);
				// The precise rethrow keeps the declared type at Exception because the try body
				// throws nothing broader.
				throw throwable;
			}
		}
	}
		
	/**
	* implementation of warn
	* @param method
	*/
	private void warn(String method)
	{
		//generate the fully qualified method signature
		if (!warnIntercepted)
		{
			doWarn(method);
		}
		else
		{
			try
			{
				String methodSignature = "warn$java_lang_String";
				Object[] param = {method};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				doWarn(method);
				// notify onExit
				instanceManager.onExit(this,methodSignature,null);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"warn$java_lang_String",throwable);
				throw throwable;
			}
		}
	}
		
	/**
	* getter interceptor in charge of 'factory' field
	* @return factory
	*/
	org.apache.felix.ipojo.Factory getFactoryField()
	{
		if (!factoryIntercepted)
		{
			return this.factory;
		}
		else
		{
				// When intercepted, the value comes from the InstanceManager, and the field itself
				// may stay unset; always read through this getter.
				return (org.apache.felix.ipojo.Factory) instanceManager.onGet(this,"factory");
		}
	}
		
	/**
	* getter interceptor in charge of 'logService' field
	* @return logService
	*/
	org.osgi.service.log.LogService getLogServiceField()
	{
		if (!logServiceIntercepted)
		{
			return this.logService;
		}
		else
		{
				// Same rule as for factory: the logService field is only meaningful when not
				// intercepted.
				return (org.osgi.service.log.LogService) instanceManager.onGet(this,"logService");
		}
	}
		
	/**
	* setter interceptor in charge of 'factory' field
	* @param factory
	*/
	void setFactoryField(org.apache.felix.ipojo.Factory factory)
	{
		if (!factoryIntercepted)
		{
			this.factory = factory;
		}
		else
		{
			// When intercepted, the field is not written; the InstanceManager holds the value.
			instanceManager.onSet(this,"factory",factory);
		}
	}
		
	/**
	* setter interceptor in charge of 'logService' field
	* @param logService
	*/
	void setLogServiceField(org.osgi.service.log.LogService logService)
	{
		if (!logServiceIntercepted)
		{
			this.logService = logService;
		}
		else
		{
			instanceManager.onSet(this,"logService",logService);
		}
	}
		
	/**
	* implementation of createInstance
	* @param factoryName
	* @param instanceName
	* @throws Exception
	* @return result
	*/
	public org.apache.felix.ipojo.ComponentInstance createInstance(String factoryName, String instanceName) throws Exception
	{
		org.apache.felix.ipojo.ComponentInstance result;
		//generate the fully qualified method signature
		if (!createInstanceStrStrIntercepted)
		{
			result = doCreateInstance(factoryName,instanceName);
		}
		else
		{
			//call method impl
			try
			{
				// This id must equal the string checked in _setInstanceManager, or the flag and
				// the reported signature disagree.
				String methodSignature = "createInstance$java_lang_String$java_lang_String";
				Object[] param = {factoryName,instanceName};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doCreateInstance(factoryName,instanceName);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"createInstance$java_lang_String$java_lang_String",throwable);
				// Every throwable is reported to onError before it propagates to the caller.
				throw throwable;
			}
		}
		return result;
	}
		
	/**
	* implementation of createInstance
	* @param factoryName
	* @param instanceName
	* @param properties
	* @throws Exception
	* @return result
	*/
	public org.apache.felix.ipojo.ComponentInstance createInstance(String factoryName, String instanceName,java.util.Properties properties) throws Exception
	{
		org.apache.felix.ipojo.ComponentInstance result;
		//generate the fully qualified method signature
		if (!createInstanceStrStrPropsIntercepted)
		{
			result = doCreateInstance(factoryName,instanceName,properties);
		}
		else
		{
			//call method impl
			try
			{
				String methodSignature = "createInstance$java_lang_String$java_lang_String$java_util_Properties";
				Object[] param = {factoryName,instanceName,properties};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doCreateInstance(factoryName,instanceName,properties);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"createInstance$java_lang_String$java_lang_String$java_util_Properties",throwable);
				throw throwable;
			}
		}
		return result;
	}
		
	/**
	* implementation of createInstance
	* @param pct
	* @param instanceName
	* @throws Exception
	* @return result
	*/
	public org.apache.felix.ipojo.ComponentInstance createInstance(org.apache.felix.ipojo.api.PrimitiveComponentType pct, String instanceName) throws Exception
	{
		org.apache.felix.ipojo.ComponentInstance result;
		//generate the fully qualified method signature
		if (!createInstanceCompPrimStrIntercepted)
		{
			result = doCreateInstance(pct,instanceName);
		}
		else
		{
			//call method impl
			try
			{
				String methodSignature = "createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String";
				Object[] param = {pct,instanceName};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doCreateInstance(pct,instanceName);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String",throwable);
				throw throwable;
			}
		}
		return result;
	}
		
	/**
	* implementation of createInstance
	* @param pct
	* @param instanceName
	* @param properties
	* @throws Exception
	* @return result
	*/
	public org.apache.felix.ipojo.ComponentInstance createInstance(org.apache.felix.ipojo.api.PrimitiveComponentType pct, String instanceName,java.util.Properties properties) throws Exception
	{
		org.apache.felix.ipojo.ComponentInstance result;
		//generate the fully qualified method signature
		if (!createInstanceCompPrimStrPropsIntercepted)
		{
			result = doCreateInstance(pct,instanceName,properties);
		}
		else
		{
			//call method impl
			try
			{
				String methodSignature = "createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String$java_util_Properties";
				Object[] param = {pct,instanceName,properties};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doCreateInstance(pct,instanceName,properties);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"createInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String$java_util_Properties",throwable);
				throw throwable;
			}
		}
		return result;
	}
		
	/**
	* implementation of disposeInstance
	* @param factoryName
	* @param instanceName
	* @return result
	*/
	public boolean disposeInstance(String factoryName, String instanceName)
	{
		boolean result = false;
		//generate the fully qualified method signature
		if (!disposeInstanceStrStrIntercepted)
		{
			// Returns false only for a null pct or a failed lookup; other failures propagate.
			result = doDisposeInstance(factoryName,instanceName);
		}
		else
		{
			//call method impl
			try
			{
				String methodSignature = "disposeInstance$java_lang_String$java_lang_String";
				Object[] param = {factoryName,instanceName};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doDisposeInstance(factoryName,instanceName);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"disposeInstance$java_lang_String$java_lang_String",throwable);
				throw throwable;
			}
		}
		return result;
	}
		
	/**
	* implementation of disposeInstance
	* @param pct
	* @param instanceName
	* @return result
	*/
	public boolean disposeInstance(org.apache.felix.ipojo.api.PrimitiveComponentType pct, String instanceName)
	{
		boolean result = false;
		//generate the fully qualified method signature
		if (!disposeInstanceCompPrimStrIntercepted)
		{
			result = doDisposeInstance(pct,instanceName);
		}
		else
		{
			//call method impl
			try
			{
				String methodSignature = "disposeInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String";
				Object[] param = {pct,instanceName};
				// notify onEntry
				instanceManager.onEntry(this,methodSignature,param);
				result = doDisposeInstance(pct,instanceName);
				//notify onExit
				instanceManager.onExit(this,methodSignature,result);
			}
			catch (Throwable throwable)
			{
				instanceManager.onError(this,"disposeInstance$org_apache_felix_ipojo_api_PrimitiveComponentType$java_lang_String",throwable);
				throw throwable;
			}
		}
		return result;
	}
		
	/** 
	 * Returns the instance manager of this InstanceFactory.
	 * 
	 * @return the instance manager of this InstanceFactory
	 */
	public ComponentInstance getComponentInstance() {
		// This is null when the no-arg constructor was used.
		return this.instanceManager;
	}
}
