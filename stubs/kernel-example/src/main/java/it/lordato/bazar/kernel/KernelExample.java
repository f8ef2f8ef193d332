/*
 * The kernel example (stubs/kernel-example/run): starts a plain Felix with the autonomic kernel,
 * plays the other bundles' part (two example bundles, and an ISensor service "thermometer" whose
 * readings come from the command line) and calls each kernel service once, printing what comes
 * back. Arguments: [--reading ID=VALUE ...] [--component FILE] [--rules FILE].
 */
package it.lordato.bazar.kernel;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.osgi.framework.Bundle;

public class KernelExample {

	private static final String[] STATES = { "", "UNINSTALLED", "INSTALLED", "", "RESOLVED", "", "", "", "STARTING", "", "", "", "", "", "", "", "STOPPING", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "ACTIVE" };

	public static void main(String[] args) throws Throwable {
		Map<String, String> readings = new HashMap<String, String>();
		String component = "component.xml", rules = "rules.xml";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--reading")) {
				String[] reading = args[++i].split("=", 2);
				readings.put(reading[0], reading[1]);
			} else if (args[i].equals("--component")) {
				component = args[++i];
			} else if (args[i].equals("--rules")) {
				rules = args[++i];
			}
		}
		Kernel kernel = new Kernel(Files.createTempDirectory("kernel").toFile());
		try {
			run(kernel, readings, new File(component).getAbsolutePath(), new File(rules).getAbsolutePath());
		} finally {
			kernel.stop();
		}
	}

	private static void run(Kernel kernel, Map<String, String> readings, String component, String rules) throws Throwable {
		for (Bundle b : kernel.context.getBundles()) {
			System.out.println("bundle " + b.getSymbolicName() + " " + STATES[b.getState()]);
		}

		System.out.println("\n-- BundleManager: install by URI, start by id and by name");
		Object bundles = kernel.service("it.zenvetec.ipojo.ikernel.IBundleManager", null);
		Bundle one = (Bundle) Kernel.call(bundles, "installBundle", kernel.emptyBundle("example.one", "1.0.0").toURI().toString());
		Bundle two = (Bundle) Kernel.call(bundles, "installBundle", kernel.emptyBundle("example.two", "1.0.0").toURI().toString());
		Kernel.call(bundles, "startBundle", one.getBundleId());
		Kernel.call(bundles, "startBundle", "example.two");
		System.out.println("example.one " + STATES[one.getState()] + ", example.two " + STATES[two.getState()]);
		try {
			Kernel.call(bundles, "stopBundle", "no.such.bundle");
		} catch (Exception e) {
			System.out.println("stopBundle(no.such.bundle): " + e.getMessage());
		}

		System.out.println("\n-- ComponentBuilder: " + component);
		Object builder = kernel.service("it.zenvetec.ipojo.ikernel.IComponentBuilder", null);
		Object type = Kernel.call(builder, "create", kernel.bundle("it.zenvetec.ipojo.autonomiclayer").getBundleContext(), component);
		Object factory = Kernel.call(type, "getFactory");
		System.out.println("component type " + Kernel.call(factory, "getName") + " of class " + Kernel.call(factory, "getClassName")
				+ ", factory state " + Kernel.call(factory, "getState") + ":\n" + Kernel.call(factory, "getComponentMetadata"));

		System.out.println("\n-- SimpleFactory: an instance by component type, one by factory name");
		Object instances = kernel.service("it.zenvetec.ipojo.ikernel.InstanceFactory", null);
		kernel.sensor("thermometer", readings);
		Object first = Kernel.call(instances, "createInstance", type, "link-1");
		Properties properties = new Properties();
		properties.put("instance", "hygrometer");
		Object second = Kernel.call(instances, "createInstance", "sensor-link", "link-2", properties);
		System.out.println(Kernel.call(first, "getInstanceName") + " state " + Kernel.call(first, "getState")
				+ ", " + Kernel.call(second, "getInstanceName") + " state " + Kernel.call(second, "getState"));

		System.out.println("\n-- InstanceReconfigurator: link-2 by name");
		Object reconfigurator = kernel.service("it.zenvetec.ipojo.ikernel.IReconfigurator", null);
		Properties changed = new Properties();
		changed.put("instance", "barometer");
		Kernel.call(reconfigurator, "reconfigureByName", "sensor-link", "link-2", changed);
		System.out.println("link-2 instance property: " + property(second, "instance"));
		System.out.println("disposed link-1: " + Kernel.call(instances, "disposeInstance", "sensor-link", "link-1")
				+ ", no-such: " + Kernel.call(instances, "disposeInstance", "sensor-link", "no-such"));

		System.out.println("\n-- JRuleControl: " + rules + " with readings " + readings);
		// JRuleControl gives each iPOJO instance that uses it a control of its own: here link-2's
		Object control = Kernel.call(kernel.service("it.zenvetec.ipojo.ikernel.IControl", null), "getService", second);
		Kernel.call(control, "setRules", rules);
		Kernel.call(control, "executeControl");
		System.out.println("example.one " + STATES[one.getState()] + ", example.two " + STATES[two.getState()]);
	}

	/** The value of a configurable property of an instance, as its architecture describes it. */
	static Object property(Object instance, String name) throws Throwable {
		Object description = Kernel.call(instance, "getInstanceDescription");
		Object handler = Kernel.call(description, "getHandlerDescription", "org.apache.felix.ipojo:properties");
		for (Object p : (Object[]) Kernel.call(handler, "getProperties")) {
			if (name.equals(Kernel.call(p, "getName"))) {
				return Kernel.call(p, "getValue");
			}
		}
		return null;
	}
}
