package it.lordato.bazar.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/** The autonomic kernel's services as a plain Felix runs them, and its rule engine. */
public class KernelTest {

	private static final String KERNEL = "it.zenvetec.ipojo.ikernel.";
	private Kernel kernel;
	private File dir;

	@Before
	public void startKernel() throws Exception {
		dir = Files.createTempDirectory("kernel").toFile();
		kernel = new Kernel(dir);
	}

	@After
	public void stopKernel() throws Exception {
		kernel.stop();
	}

	private static String failure(Object target, String method, Object... args) throws Throwable {
		try {
			Kernel.call(target, method, args);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail(method + " did not fail");
		return null;
	}

	@Test
	public void bundleManagerRunsBundlesByIdAndByName() throws Throwable {
		Object manager = kernel.service(KERNEL + "IBundleManager", null);
		Bundle b = (Bundle) Kernel.call(manager, "installBundle", kernel.emptyBundle("example.one", "1.0.0").toURI().toString());
		assertEquals(Bundle.INSTALLED, b.getState());

		Kernel.call(manager, "startBundle", b.getBundleId());
		assertEquals(Bundle.ACTIVE, b.getState());
		Kernel.call(manager, "stopBundle", "example.one");
		assertEquals(Bundle.RESOLVED, b.getState());
		Kernel.call(manager, "startBundle", "example.one");
		Kernel.call(manager, "stopBundle", b.getBundleId());
		assertEquals(Bundle.RESOLVED, b.getState());

		kernel.emptyBundle("example.one", "1.1.0");
		Kernel.call(manager, "updateBundle", b.getBundleId());
		assertEquals("1.1.0", b.getVersion().toString());

		assertEquals("No Bundle with id 999", failure(manager, "startBundle", 999L));
		assertEquals("No Bundle with name no.such", failure(manager, "uninstallBundle", "no.such"));
		Kernel.call(manager, "uninstallBundle", "example.one");
		assertEquals(Bundle.UNINSTALLED, b.getState());
		Bundle again = (Bundle) Kernel.call(manager, "installBundle", kernel.emptyBundle("example.two", "1.0.0").toURI().toString());
		Kernel.call(manager, "uninstallBundle", again.getBundleId());
		assertNull(kernel.bundle("example.two"));
	}

	private Object componentType(String description) throws Throwable {
		File file = new File(dir, "component.xml");
		FileWriter out = new FileWriter(file);
		out.write(description);
		out.close();
		return componentType(file);
	}

	/** The type that the ComponentBuilder builds from the description in that file. */
	private Object componentType(File file) throws Throwable {
		Object builder = kernel.service(KERNEL + "IComponentBuilder", null);
		return Kernel.call(builder, "create", kernel.bundle("it.zenvetec.ipojo.autonomiclayer").getBundleContext(), file.getPath());
	}

	@Test
	public void componentBuilderMakesTypesFromValidDescriptionsOnly() throws Throwable {
		Object type = componentType(new File("component.xml"));
		Object factory = Kernel.call(type, "getFactory");
		assertEquals("sensor-link", Kernel.call(factory, "getName"));
		assertEquals("it.zenvetec.ipojo.kernel.control.Sensor", Kernel.call(factory, "getClassName"));
		assertEquals(1, Kernel.call(factory, "getState"));
		String metadata = Kernel.call(factory, "getComponentMetadata").toString();
		assertTrue(metadata, metadata.contains("requires field=\"sensor\""));
		assertTrue(metadata, metadata.contains("provides"));
		assertTrue(metadata, metadata.contains("callback transition=\"validate\" method=\"getInstanceName\""));
		assertTrue(metadata, metadata.contains("property name=\"instance\" value=\"thermometer\" field=\"instanceName\""));

		String provided = Kernel.call(Kernel.call(componentType("<ipojo><component name=\"provided\" "
				+ "classname=\"it.zenvetec.ipojo.kernel.control.Sensor\"><provides><property name=\"kind\" type=\"string\" value=\"link\"/>"
				+ "</provides></component></ipojo>"), "getFactory"), "getComponentMetadata").toString();
		assertEquals(provided, provided.indexOf("provides"), provided.lastIndexOf("provides"));
		assertTrue(provided, provided.matches("(?s).*provides[^\\n]*\\n\\s*property name=\"kind\" type=\"string\" value=\"link\".*"));

		try {
			componentType("<ipojo><component name=\"no-class\"/></ipojo>");
			fail("a component without class was built");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ComponentBuilder: Error during metadata parsing at line 1"));
			assertTrue(e.getMessage(), e.getMessage().contains("classname"));
		}
	}

	@Test
	public void simpleFactoryCreatesAndDisposesInstancesBothWays() throws Throwable {
		Object type = componentType(new File("component.xml"));
		Object factory = kernel.service(KERNEL + "InstanceFactory", null);
		kernel.sensor("thermometer", new HashMap<String, String>());

		Object first = Kernel.call(factory, "createInstance", type, "link-1");
		Properties properties = new Properties();
		properties.put("instance", "hygrometer");
		Object second = Kernel.call(factory, "createInstance", "sensor-link", "link-2", properties);
		assertEquals(2, Kernel.call(first, "getState"));
		assertEquals("hygrometer", KernelExample.property(second, "instance"));

		assertTrue((Boolean) Kernel.call(factory, "disposeInstance", "sensor-link", "link-2"));
		assertEquals(-1, Kernel.call(second, "getState"));
		assertFalse((Boolean) Kernel.call(factory, "disposeInstance", "sensor-link", "link-2"));
		Object third = Kernel.call(factory, "createInstance", type, "link-3");
		assertTrue((Boolean) Kernel.call(factory, "disposeInstance", type, "link-1"));
		assertEquals(-1, Kernel.call(first, "getState"));
		assertEquals("the type's other instance stays", 2, Kernel.call(third, "getState"));
	}

	@Test
	public void reconfiguratorChangesPropertiesAndFilters() throws Throwable {
		componentType(new File("component.xml"));
		Properties configured = new Properties();
		configured.put("managed.service.pid", "link.config");
		Object instance = Kernel.call(kernel.service(KERNEL + "InstanceFactory", null), "createInstance", "sensor-link", "link", configured);
		Object reconfigurator = kernel.service(KERNEL + "IReconfigurator", null);
		Properties changed = new Properties();

		changed.put("instance", "barometer");
		Kernel.call(reconfigurator, "reconfigure", instance, changed);
		assertEquals("barometer", KernelExample.property(instance, "instance"));
		changed.put("instance", "anemometer");
		Kernel.call(reconfigurator, "reconfigureByName", "sensor-link", "link", changed);
		assertEquals("anemometer", KernelExample.property(instance, "instance"));

		changed.put("instance", "rain-gauge");
		Kernel.call(reconfigurator, "reconfigure", "link.config", kernel.bundle("it.zenvetec.ipojo.autonomiclayer").getLocation(), changed);
		for (int i = 0; i < 40 && !"rain-gauge".equals(KernelExample.property(instance, "instance")); i++) {
			Thread.sleep(50);
		}
		assertEquals("rain-gauge", KernelExample.property(instance, "instance"));
		Object admin = kernel.service("org.osgi.service.cm.ConfigurationAdmin", null);
		assertNotNull("the configuration is kept", Kernel.call(admin, "listConfigurations", "(service.pid=link.config)"));

		Kernel.call(reconfigurator, "reconfigureFilterByName", "sensor-link", "link", KERNEL + "ISensor", "(instance.name=thermometer)");
		kernel.sensor("hygrometer", new HashMap<String, String>());
		assertEquals(1, Kernel.call(instance, "getState"));
		kernel.sensor("thermometer", new HashMap<String, String>());
		assertEquals(2, Kernel.call(instance, "getState"));
		assertTrue(failure(reconfigurator, "reconfigureFilter", instance, KERNEL + "ISensor", "(broken").startsWith("InstanceReconfigurator: "));
		assertEquals(2, Kernel.call(instance, "getState"));
	}

	private Map<String, String> readings = new HashMap<String, String>();
	private Bundle one, two;
	private ServiceRegistration thermometer;

	private Object control() throws Throwable {
		Object manager = kernel.service(KERNEL + "IBundleManager", null);
		one = (Bundle) Kernel.call(manager, "installBundle", kernel.emptyBundle("example.one", "1.0.0").toURI().toString());
		two = (Bundle) Kernel.call(manager, "installBundle", kernel.emptyBundle("example.two", "1.0.0").toURI().toString());
		one.start();
		two.start();
		thermometer = kernel.sensor("thermometer", readings);
		Object type = componentType(new File("component.xml"));
		Object user = Kernel.call(type, "createInstance", "user");
		Object control = Kernel.call(kernel.service(KERNEL + "IControl", null), "getService", user);
		Kernel.call(control, "setRules", new File("rules.xml").getAbsolutePath());
		return control;
	}

	@Test
	public void rulesFireInOrderOnWhatTheSensorsRead() throws Throwable {
		readings.put("temperature", "hot");
		Kernel.call(control(), "executeControl");

		assertEquals(Bundle.RESOLVED, one.getState());
		assertEquals("the second rule saw the state the first one set", Bundle.RESOLVED, two.getState());
	}

	@Test
	public void aRuleWhoseConditionFailsFiresNothing() throws Throwable {
		readings.put("temperature", "cold");
		Kernel.call(control(), "executeControl");

		assertEquals(Bundle.ACTIVE, one.getState());
		assertEquals(Bundle.ACTIVE, two.getState());
	}

	@Test
	public void aRemovedSensorNoLongerMakesItsConditionsHold() throws Throwable {
		readings.put("temperature", "hot");
		Object control = control();
		thermometer.unregister();
		Kernel.call(control, "executeControl");

		assertEquals(Bundle.ACTIVE, one.getState());
		assertEquals(Bundle.ACTIVE, two.getState());
	}
}
