/*
 * Builds the Properties used to start a Felix OSGi framework under a given directory. They place
 * the bundle cache, set a directory watched for new bundles and list the host packages that
 * bundles may import. The constructor fills everything in one pass; getConfigProps hands out the
 * same live object, so later changes by callers affect it. The security property is only added
 * when FelixService.security is true at construction time; otherwise no security provider is set.
 */
package it.lordato.bazar.core;

import java.util.Properties;

/**
 * Felix OSGi configuration of the Android framework. Includes also some
 * additional external packages required for the application running in the
 * Android environment.
 * 
 */
public class FelixConfig {

	private Properties configProps;

	/**
	 * In OSGi header syntax, commas separate clauses, and semicolon-separated names in one clause
	 * share that clause's attributes. So every package from android through org.xmlpull.v1 is
	 * exported with version=2.2.1, and those after it have no version attribute. Adding a package
	 * means keeping track of which comma-delimited clause it falls into.
	 */
	private static final String ANDROID_FRAMEWORK_PACKAGES = "org.osgi.framework; version=1.4.0,org.osgi.service.packageadmin; version=1.2.0,org.osgi.service.startlevel; version=1.0.0,org.osgi.service.url; version=1.0.0,org.osgi.util.tracker,org.osgi.service.permissionadmin,org.osgi.service.condpermadmin,"
			+
			// Android packages
			"android; android.app;android.content;android.content.pm;android.content.res; android.database;android.database.sqlite;"
			+ "android.graphics; "
			+ "android.graphics.drawable; android.graphics.glutils; android.hardware; android.location; android.media; android.net; android.net.wifi; android.opengl; "
			+ "android.os; android.provider; android.sax; android.speech.recognition; android.telephony; android.telephony.gsm; android.text; android.text.format;"
			+ "android.text.method; android.text.style; android.text.util; android.util; android.view; android.view.animation; android.webkit; android.widget; "
			+ "com.google.android.maps; com.google.android.xmppService; "
			// Java packages
			+ "javax.crypto; javax.crypto.interfaces; javax.crypto.spec; javax.microedition.khronos.opengles; javax.net; "
			+ "javax.net.ssl; javax.security.auth; javax.security.auth.callback; javax.security.auth.login; "
			+ "javax.security.auth.x500; javax.security.cert; javax.sound.midi; javax.sound.midi.spi; javax.sound.sampled; "
			+ "javax.sound.sampled.spi; javax.sql; javax.xml.parsers; javax.xml.transform; javax.xml.transform.sax; "
			+ "javax.xml.transform.stream; junit.extensions; junit.framework; " +
			// Library packages

			"oauth.signpost.commonshttp; "
			+ "com.google.gdata.util.common.base; "
			+ "oauth.signpost; "
			+ "oauth.signpost.basic; "
			+ "oauth.signpost.exception; "
			+ "oauth.signpost.http; "
			+ "oauth.signpost.signature; "
			+ "org.apache.http;"
			+ "org.apache.http.auth;"
			+ "org.apache.http.auth.params;"
			+ "org.apache.http.client;"
			+ "org.apache.http.client.entity;"
			+ "org.apache.http.client.methods;"
			+ "org.apache.http.client.params;"
			+ "org.apache.http.client.protocol;"
			+ "org.apache.http.client.utils;"
			+ "org.apache.http.conn;"
			+ "org.apache.http.conn.params;"
			+ "org.apache.http.conn.routing;"
			+ "org.apache.http.conn.scheme;"
			+ "org.apache.http.conn.ssl;"
			+ "org.apache.http.conn.util;"
			+ "org.apache.http.cookie;"
			+ "org.apache.http.cookie.params;"
			+ "org.apache.http.entity;"
			+ "org.apache.http.impl;"
			+ "org.apache.http.impl.auth;"
			+ "org.apache.http.impl.client;"
			+ "org.apache.http.impl.conn;"
			+ "org.apache.http.impl.conn.tsccm;"
			+ "org.apache.http.impl.cookie;"
			+ "org.apache.http.impl.entity;"
			+ "org.apache.http.impl.io;"
			+ "org.apache.http.io;"
			+ "org.apache.http.message;"
			+ "org.apache.http.params;"
			+ "org.apache.http.protocol;"
			+ "org.apache.http.util;"
			+ "org.bluez; "
			+ "org.json; "
			+ "org.w3c.dom; "
			+ "org.xml.sax; "
			+ "org.xml.sax.ext; "
			+ "org.xml.sax.helpers;" +

			// XML PULL PARSER packages
			"org.xmlpull.v1; version=2.2.1,"
			+
			// Bazaar core packages
			"it.lordato.bazar.core.view;it.lordato.bazar.core.comm;it.lordato.bazar.core.location;it.lordato.bazar.core.osgi;it.lordato.bazar.core;it.lordato.bazar.core.sensing.model;"
			+

			// Facebook and Spring API
			"com.facebook.android;org.springframework.beans;org.springframework.beans.factory;org.springframework.core;org.springframework.core.io;"
			+ "org.springframework.util;org.springframework.util.support;org.springframework.http;org.springframework.http.client;"
			+ "org.springframework.http.client.support;org.springframework.http.converter;org.springframework.http.converter.feed;"
			+ "org.springframework.http.converter.json;org.springframework.http.converter.xml;org.springframework.web.client;"
			+ "org.springframework.web.client.support;org.springframework.web.util;" +

			// GSon API.
			"com.google.gson;com.google.gson.annotations;com.google.gson.internal;com.google.gson.internal.bind;com.google.gson.reflect;"
			+ "com.google.gson.stream";

	public FelixConfig(String absFilePath) {

		configProps = new Properties();
		// All framework storage goes under absFilePath/felix, so the caller's directory must be
		// writable.
		configProps.put("org.osgi.framework.storage", absFilePath + "/felix/cache");

		// With onFirstInit, the storage area is cleaned when the framework is first initialised,
		// so bundles installed in an earlier run are not kept across that point.
		configProps.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Disables Felix's URL stream and content handler service.
		configProps.put("felix.service.urlhandlers", "false");

		// Root Android package directory
		configProps.put("felix.cache.rootdir", absFilePath + "/felix");

		// Bundle source, where to read bundles from... Using the directory
		// scanner
		configProps.put("felix.fileinstall.dir", absFilePath + "/felix/newbundle");
		// Bundle files dropped into absFilePath/felix/newbundle are picked up by the directory
		// scanner, which logs at debug level 1.
		configProps.put("felix.fileinstall.debug", "1");

		// Include packages provided by the framework
		configProps.put("org.osgi.framework.system.packages.extra", ANDROID_FRAMEWORK_PACKAGES);

		// Security provider, only while security is enabled
		if (FelixService.security)
			configProps.put("org.osgi.framework.security", "osgi");

		// Debug
		configProps.put("felix.log.level", "4");
		// Felix start level
		configProps.put("felix.startlevel.bundle", "1");

		// Embedded shell
		configProps.put("osgi.shell.telnet.ip", "0.0.0.0");

		// Our repo
		configProps.put("obr.repository.url", "http://192.168.1.20:8888/repo/repository.xml");

	}

	/**
	 * Returns the live Properties object, not a copy.
	 */
	public Properties getConfigProps() {
		return configProps;
	}

}
