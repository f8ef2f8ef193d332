/*
 * Part of the kernel example (stubs/kernel-example): a plain Felix running the autonomic kernel's
 * bundles and what they need (target/bundles), with helpers to play the bundles that use it.
 */
package it.lordato.bazar.kernel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Kernel {

	public final Felix felix;
	public final BundleContext context;
	private final File storage;

	/** Starts Felix in storage with every bundle of target/bundles, in name order. */
	public Kernel(File storage) throws Exception {
		this.storage = storage;
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("org.osgi.framework.storage", new File(storage, "cache").getPath());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("felix.log.level", "1");
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		File[] jars = new File("target/bundles").listFiles();
		if (jars == null) {
			throw new IllegalStateException("no target/bundles here: build the reactor first");
		}
		Arrays.sort(jars);
		for (File jar : jars) {
			context.installBundle(jar.toURI().toString());
		}
		for (Bundle b : context.getBundles()) {
			b.start();
		}
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(10000);
	}

	/** The bundle with that symbolic name, or null. */
	public Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}

	/** The service of that interface (and instance name, if given), waiting for it a while. */
	public Object service(String interfaceName, String instanceName) throws Exception {
		String filter = instanceName == null ? null : "(instance.name=" + instanceName + ")";
		for (int i = 0; i < 100; i++) {
			ServiceReference[] refs = context.getServiceReferences(interfaceName, filter);
			if (refs != null) {
				return context.getService(refs[0]);
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("no " + interfaceName + " service");
	}

	/** Calls the public method of that name whose parameters take the arguments. */
	public static Object call(Object target, String name, Object... args) throws Throwable {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
				try {
					return m.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name + " on " + target.getClass().getName());
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = types[i] == long.class ? Long.class : types[i];
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** Plays a bundle offering an ISensor service of that instance name, reading from readings. */
	public ServiceRegistration sensor(String instanceName, final Map<String, String> readings) throws Exception {
		Class<?> type = bundle("it.zenvetec.ipojo.kernelinterface").loadClass("it.zenvetec.ipojo.ikernel.ISensor");
		Object sensor = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, a) -> {
			if (method.getName().equals("getValue")) {
				return readings.get(a[0]);
			}
			return method.getName().equals("equals") ? proxy == a[0]
					: method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "sensor " + instanceName;
		});
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("instance.name", instanceName);
		return context.registerService(type.getName(), sensor, properties);
	}

	/** An empty bundle of that symbolic name, as a file whose URI can be installed. */
	public File emptyBundle(String symbolicName, String version) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
		manifest.getMainAttributes().putValue("Bundle-Version", version);
		File jar = new File(storage, symbolicName + ".jar");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}
}
