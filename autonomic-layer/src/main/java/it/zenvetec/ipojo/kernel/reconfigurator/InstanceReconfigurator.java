/*
 * Reconfigures other iPOJO component instances at run time, either by pushing new properties
 * through ConfigurationAdmin (by pid and bundle location) or straight to a ComponentInstance, or
 * by replacing the LDAP filter of one service dependency of a primitive instance. Each public
 * method is a thin wrapper that, when its method id is registered with the InstanceManager,
 * reports entry, exit and errors to it around a private do* method that does the work. The three
 * service fields are read and written through getters and setters that go through the manager's
 * onGet/onSet when the field is registered, or through the plain field otherwise. The by-name
 * methods find the instance through Utils with the factory service's bundle context and then call
 * back into the public by-instance methods. The error helper logs and then throws, so failures
 * caught here are logged and then raised again as a plain Exception that carries only the message.
 */
package it.zenvetec.ipojo.kernel.reconfigurator;

import it.zenvetec.ipojo.ikernel.IReconfigurator;
import it.zenvetec.kernel.utils.Utils;

import java.util.Properties;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.Factory;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.PrimitiveInstanceDescription;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.Requires;
import org.apache.felix.ipojo.handlers.dependency.DependencyDescription;
import org.osgi.framework.Filter;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogService;

/**
 * Provides IReconfigurator as a service, and implements Pojo so that getComponentInstance can hand
 * back the manager.
 */
@Component
@Provides
public class InstanceReconfigurator implements IReconfigurator, Pojo {
    // Set when the instance manager intercepts the matching field or method
    private boolean configurationAdminRegistered;
    private boolean factoryRegistered;
    private boolean logServiceRegistered;
    /**
     * Marks this class as already manipulated for the iPOJO manipulator, which looks for this field;
     * the manager itself is kept in instanceManager.
     */
    private InstanceManager __IM;

    /**
     * Null when the object is built with the public no-arg constructor; in that case no flag is
     * ever set, and every call goes straight to the fields and do* methods.
     */
    private InstanceManager instanceManager;
    /**
     * Each of these method flags is true only when the manager listed the matching method id; the
     * wrapper for that method then reports to the manager.
     */
    private boolean debugRegistered;
    private boolean errorRegistered;
    private boolean reconfigureByLocationRegistered;
    private boolean reconfigureByInstanceRegistered;
    private boolean reconfigureByNameRegistered;
    private boolean reconfigureFilterRegistered;
    private boolean reconfigureFilterByNameRegistered;
    private boolean warnRegistered;

    /**
     * Read these services only through the getters below, because the value of a registered field
     * comes from the manager's onGet rather than from the field.
     */
    @Requires private ConfigurationAdmin configurationAdmin;
    /**
     * Bound only from the provider named by from; its bundle context is used both to find
     * instances by name and to build LDAP filters.
     */
    @Requires(from = "it.zenvetec.ipojo.kernel.reconfigurator.InstanceReconfigurator") private Factory factory;
    @Requires private LogService logService;



    /**
     * Records the manager and reads which fields and methods it intercepts; this must run before
     * any getter or wrapper, since they all consult the flags set here.
     */
    private InstanceReconfigurator(final InstanceManager manager) {
        _setInstanceManager(manager);
    }

    /**
     * Gets the Configuration for pid instanceName with bundleLocation, sets the location, and
     * pushes the properties with update, which hands them to the service registered under that
     * pid. Any exception is caught, including one from a null ConfigurationAdmin, whose
     * NullPointerException may give the message "InstanceReconfigurator: null". It is passed to
     * error, so the caller gets only the prefixed text, not the original type or stack.
     */
    private void doReconfigure(final String instanceName, final String bundleLocation, final Properties properties)
            throws Exception {
        try {
            final Configuration configuration = getConfigurationAdminService().getConfiguration(instanceName,
                    bundleLocation);
            // getConfiguration(pid, location) leaves the location of an existing configuration
            // unchanged, so this call makes sure the location is bundleLocation either way.
            configuration.setBundleLocation(bundleLocation);
            configuration.update(properties);
            // The configuration is kept, so the instance keeps the new properties.
            debug("InstanceReconfigurator: Update configuration of " + configuration.getPid() + "("
                    + configuration.getBundleLocation() + ")");

        } catch (final Exception e) {
            error("InstanceReconfigurator: " + e.getMessage());
        }
    }

    private void doReconfigureFilter(final ComponentInstance instance, final String field, final String filter)
            throws Exception {
        // error logs and then throws, so a null instance ends the call here with an Exception,
        // before the cast.
        if (instance == null) {
            error("InstanceReconfigurator: instance == null");
        }
        try {
            // The cast assumes a primitive instance; any other kind of instance fails here and
            // comes out through the catch below.
            final PrimitiveInstanceDescription desc = (PrimitiveInstanceDescription) instance.getInstanceDescription();
            final DependencyDescription dependency = desc.getDependency(field);
            // createFilter parses an LDAP string such as "(service.pid=foo)"; bad syntax raises
            // InvalidSyntaxException, which the catch below turns into a prefixed error.
            final Filter flt = getFactoryService().getBundleContext().createFilter(filter);
            // Replacing the filter changes which providers this dependency of the target instance
            // can bind.
            dependency.setFilter(flt);
        } catch (final Exception e) {
            error("InstanceReconfigurator: " + e.getMessage());
        }
    }

    /**
     * Passes the properties straight to ComponentInstance.reconfigure. Unlike the other do*
     * methods it has no catch, so exceptions from the target instance reach the caller unchanged.
     */
    private void doReconfigure(final ComponentInstance instance, final Properties properties) throws Exception {
        if (instance == null) {
            error("InstanceReconfigurator: instance == null");
        }
        instance.reconfigure(properties);
    }

    /**
     * Goes through the public reconfigure rather than doReconfigure, so the manager sees that
     * inner call too. An error already reported inside is reported again here: if the lookup
     * yields null, the log first shows "InstanceReconfigurator: instance == null" and then
     * "InstanceReconfigurator: InstanceReconfigurator: instance == null".
     */
    private void doReconfigureByName(final String factoryName, final String instanceName, final Properties properties)
            throws Exception {
        try {
            final ComponentInstance instance = Utils.getComponentInstanceByName(getFactoryService().getBundleContext(),
                    factoryName, instanceName);
            reconfigure(instance, properties);
        } catch (final Exception e) {
            error("InstanceReconfigurator: " + e.getMessage());
        }
    }

    /**
     * Uses the same lookup as doReconfigureByName and then calls the public reconfigureFilter, so
     * inner errors are reported a second time with the prefix doubled in the same way.
     */
    private void doReconfigureFilterByName(final String factoryName, final String instanceName, final String field,
            final String filter) throws Exception {
        try {
            final ComponentInstance instance = Utils.getComponentInstanceByName(getFactoryService().getBundleContext(),
                    factoryName, instanceName);
            reconfigureFilter(instance, field, filter);
        } catch (final Exception e) {
            error("InstanceReconfigurator: " + e.getMessage());
        }
    }

    private void doWarn(final String message) {
        getLogService().log(LogService.LOG_WARNING, message);
    }

    /**
     * Always throws after logging, so no caller of error continues past it; the thrown Exception
     * carries the same text that was logged.
     */
    private void doError(final String message) throws Exception {
        getLogService().log(LogService.LOG_ERROR, message);
        throw new Exception(message);
    }

    private void doDebug(final String message) {
        getLogService().log(LogService.LOG_DEBUG, message);
    }




    /**
     * Passing a null manager leaves every flag false, so this object works on its plain fields
     * alone and getComponentInstance returns null.
     */
    public InstanceReconfigurator() {
        this(null);
    }

    private void _setInstanceManager(final InstanceManager manager) {
        if (manager != null) {
            instanceManager = manager;
            // A field listed here is from then on reached only through the manager's onGet and
            // onSet.
            final Set registredFields = instanceManager.getRegistredFields();
            if (registredFields != null) {
                if (registredFields.contains("logService")) {
                    logServiceRegistered = true;
                }
                if (registredFields.contains("factory")) {
                    factoryRegistered = true;
                }
                if (registredFields.contains("configurationAdmin")) {
                    configurationAdminRegistered = true;
                }
            }
            // A method id is the method name followed by each parameter type, with dots turned
            // into underscores and all parts joined by $; for example, reconfigure(String, String,
            // Properties) becomes
            // reconfigure$java_lang_String$java_lang_String$java_util_Properties. If one character
            // differs, the flag stays false and that wrapper calls its do* method directly.
            final Set registredMethods = instanceManager.getRegistredMethods();
            if (registredMethods != null) {
                if (registredMethods.contains("reconfigure$java_lang_String$java_lang_String$java_util_Properties")) {
                    reconfigureByLocationRegistered = true;
                }
                if (registredMethods
                        .contains("reconfigureFilter$org_apache_felix_ipojo_ComponentInstance$java_lang_String$java_lang_String")) {
                    reconfigureFilterRegistered = true;
                }
                if (registredMethods.contains("reconfigure$org_apache_felix_ipojo_ComponentInstance$java_util_Properties")) {
                    reconfigureByInstanceRegistered = true;
                }
                if (registredMethods
                        .contains("reconfigureByName$java_lang_String$java_lang_String$java_util_Properties")) {
                    reconfigureByNameRegistered = true;
                }
                if (registredMethods
                        .contains("reconfigureFilterByName$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                    reconfigureFilterByNameRegistered = true;
                }
                if (registredMethods.contains("warn$java_lang_String")) {
                    warnRegistered = true;
                }
                if (registredMethods.contains("error$java_lang_String")) {
                    errorRegistered = true;
                }
                if (registredMethods.contains("debug$java_lang_String")) {
                    debugRegistered = true;
                }
            }
        }
    }

    /**
     * Every wrapper has this shape: onEntry with the arguments, then the do* body, then onExit
     * with null as the void result; on any Throwable it calls onError and rethrows. throw e
     * compiles thanks to Java's precise rethrow, which keeps only the exception types the try
     * block can actually throw.
     */
    private void debug(final String message) {
        if (!debugRegistered) {
            doDebug(message);
        } else {
            try {
                instanceManager.onEntry(this, "debug$java_lang_String", new Object[] { message });
                doDebug(message);
                instanceManager.onExit(this, "debug$java_lang_String", null);
            } catch (final Throwable e) {
                instanceManager.onError(this, "debug$java_lang_String", e);
                throw e;
            }

        }
    }

    /**
     * When error is intercepted, onExit is never reached, because doError always throws; the
     * manager instead gets onError with that Exception, which is then rethrown.
     */
    private void error(final String message) throws Exception {
        if (!errorRegistered) {
            doError(message);
        } else {
            try {
                instanceManager.onEntry(this, "error$java_lang_String", new Object[] { message });
                doError(message);
                instanceManager.onExit(this, "error$java_lang_String", null);
            } catch (final Throwable e) {
                instanceManager.onError(this, "error$java_lang_String", e);
                throw e;
            }
        }
    }

    private void warn(final String message) {
        if (!warnRegistered) {
            doWarn(message);
        } else {
            try {
                instanceManager.onEntry(this, "warn$java_lang_String", new Object[] { message });
                doWarn(message);
                instanceManager.onExit(this, "warn$java_lang_String", null);
            } catch (final Throwable e) {
                instanceManager.onError(this, "warn$java_lang_String", e);
                throw e;
            }
        }
    }

    /**
     * Each getter reads through onGet when its field is registered and from the field otherwise;
     * the do* methods use these getters rather than the fields so that both modes work.
     */
    ConfigurationAdmin getConfigurationAdminService() {
        return !configurationAdminRegistered ? configurationAdmin : (ConfigurationAdmin) instanceManager.onGet(this,
                "configurationAdmin");
    }

    Factory getFactoryService() {
        return !factoryRegistered ? factory : (Factory) instanceManager.onGet(this, "factory");
    }

    LogService getLogService() {
        return !logServiceRegistered ? logService : (LogService) instanceManager.onGet(this, "logService");
    }

    /**
     * The setters mirror the getters: onSet when the field is registered, plain assignment
     * otherwise.
     */
    void setConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        if (!configurationAdminRegistered) {
            this.configurationAdmin = configurationAdmin;
        } else {
            instanceManager.onSet(this, "configurationAdmin", configurationAdmin);
        }

    }

    void setFactory(final Factory factory) {
        if (!factoryRegistered) {
            this.factory = factory;
        } else {
            instanceManager.onSet(this, "factory", factory);
        }

    }

    void setLogService(final LogService logService) {
        if (!logServiceRegistered) {
            this.logService = logService;
        } else {
            instanceManager.onSet(this, "logService", logService);
        }

    }

    /**
     * Returns the manager as this object's ComponentInstance, which is null when the object was
     * built by the public constructor.
     */
    @Override
    public ComponentInstance getComponentInstance() {
        return instanceManager;
    }

    /**
     * Reconfigures by ConfigurationAdmin pid and bundle location; see debug for the wrapper shape
     * used here and in the methods below.
     */
    @Override
    public void reconfigure(final String instanceName, final String bundleLocation, final Properties properties)
            throws Exception {
        if (!reconfigureByLocationRegistered) {
            doReconfigure(instanceName, bundleLocation, properties);
        } else {
            try {
                instanceManager.onEntry(this, "reconfigure$java_lang_String$java_lang_String$java_util_Properties",
                        new Object[] { instanceName, bundleLocation, properties });
                doReconfigure(instanceName, bundleLocation, properties);
                instanceManager.onExit(this, "reconfigure$java_lang_String$java_lang_String$java_util_Properties",
                        null);
            } catch (final Throwable e) {
                instanceManager.onError(this, "reconfigure$java_lang_String$java_lang_String$java_util_Properties", e);
                throw e;
            }

        }

    }

    /**
     * Called directly and also from doReconfigureByName; exceptions from the target instance pass
     * through unchanged, apart from being reported to the manager's onError.
     */
    @Override
    public void reconfigure(final ComponentInstance instance, final Properties properties) throws Exception {
        if (!reconfigureByInstanceRegistered) {
            doReconfigure(instance, properties);
        } else {
            try {
                instanceManager.onEntry(this,
                        "reconfigure$org_apache_felix_ipojo_ComponentInstance$java_util_Properties", new Object[] {
                                instance, properties });
                doReconfigure(instance, properties);
                instanceManager.onExit(this,
                        "reconfigure$org_apache_felix_ipojo_ComponentInstance$java_util_Properties", null);
            } catch (final Throwable e) {
                instanceManager.onError(this,
                        "reconfigure$org_apache_felix_ipojo_ComponentInstance$java_util_Properties", e);
                throw e;
            }

        }

    }

    /**
     * Looks the instance up by factory name and instance name, then reconfigures it with the given
     * properties.
     */
    @Override
    public void reconfigureByName(final String factoryName, final String instanceName, final Properties properties)
            throws Exception {
        if (!reconfigureByNameRegistered) {
            doReconfigureByName(factoryName, instanceName, properties);
        } else {
            try {
                instanceManager.onEntry(this,
                        "reconfigureByName$java_lang_String$java_lang_String$java_util_Properties", new Object[] {
                                factoryName, instanceName, properties });
                doReconfigureByName(factoryName, instanceName, properties);
                instanceManager.onExit(this,
                        "reconfigureByName$java_lang_String$java_lang_String$java_util_Properties", null);
            } catch (final Throwable e) {
                instanceManager.onError(this,
                        "reconfigureByName$java_lang_String$java_lang_String$java_util_Properties", e);
                throw e;
            }

        }

    }

    /**
     * Changes the filter of the dependency held in the instance field named by field, so the
     * instance must be a primitive one.
     */
    @Override
    public void reconfigureFilter(final ComponentInstance instance, final String field, final String filter)
            throws Exception {
        if (!reconfigureFilterRegistered) {
            doReconfigureFilter(instance, field, filter);
        } else {
            try {
                instanceManager.onEntry(this,
                        "reconfigureFilter$org_apache_felix_ipojo_ComponentInstance$java_lang_String$java_lang_String",
                        new Object[] { instance, field, filter });
                doReconfigureFilter(instance, field, filter);
                instanceManager.onExit(this,
                        "reconfigureFilter$org_apache_felix_ipojo_ComponentInstance$java_lang_String$java_lang_String",
                        null);
            } catch (final Throwable e) {
                instanceManager
                        .onError(this,
                                "reconfigureFilter$org_apache_felix_ipojo_ComponentInstance$java_lang_String$java_lang_String",
                                e);
                throw e;
            }

        }

    }

    /**
     * Combines the name lookup with reconfigureFilter, so both the outer call and the inner call
     * report to the manager when registered.
     */
    @Override
    public void reconfigureFilterByName(final String factoryName, final String instanceName, final String field,
            final String filter) throws Exception {
        if (!reconfigureFilterByNameRegistered) {
            doReconfigureFilterByName(factoryName, instanceName, field, filter);
        } else {
            try {
                instanceManager
                        .onEntry(this,
                                "reconfigureFilterByName$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                                new Object[] { factoryName, instanceName, field, filter });
                doReconfigureFilterByName(factoryName, instanceName, field, filter);
                instanceManager
                        .onExit(this,
                                "reconfigureFilterByName$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                                null);
            } catch (final Throwable e) {
                instanceManager
                        .onError(this,
                                "reconfigureFilterByName$java_lang_String$java_lang_String$java_lang_String$java_lang_String",
                                e);
                throw e;
            }

        }

    }

}
