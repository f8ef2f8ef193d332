/*
 * Resolves XML entities from XSD files on the class path, looking up only the last path segment of
 * the system identifier under the xsd folder.
 */
package org.apache.felix.ipojo.xml.parser;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaResolver implements EntityResolver {
	
	public static final String XSD_PATH = "xsd";
	
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		URL url = this.getURL(systemId);
		// Returning null lets the SAX parser fall back to its default resolution.
		return url == null ? null : new InputSource(url.openStream());
	}
	
	private URL getURL(String id) {
		int index = id.lastIndexOf('/');
		// The fragment keeps the leading slash, so "a/b/c.xsd" becomes "xsd/c.xsd"; an identifier
		// with no slash makes lastIndexOf give -1, and substring then throws.
		String fragment = id.substring(index);
		return getClass().getClassLoader().getResource(XSD_PATH + fragment);
	}
}
