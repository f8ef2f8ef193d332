package it.lordato.bazar.core.util;

import it.lordato.bazar.core.Bazar;
import it.lordato.bazar.core.BazarApp;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlUtil {
	private static XMLReader xr;

	private static LocalRepoXmlHandler xmlHandler;

	static {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			try {
				// These features stop external entities from being resolved where the parser
				// supports them. An unsupported feature is ignored.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support these features
			}
			// One reader and one handler are shared by both methods below. If setup fails, xr
			// stays null and every parse throws.
			xmlHandler = new LocalRepoXmlHandler();
			xr.setContentHandler(xmlHandler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}

	public static Bazar xmlToBazar(String xmlString) {
		Bazar bazar = null;
		try {

			// Any parse or setup exception is printed and null is returned.
			xr.parse(new InputSource(new StringReader(replaceXMLPredefinedEntities(xmlString))));
			bazar = xmlHandler.getBazar();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bazar;
	}

	private static String replaceXMLPredefinedEntities(String xmlString) {
		// The accented letters' entity names are not predefined in XML and would fail to parse,
		// so they are replaced with their letters before parsing. &amp; stays for the parser,
		// which reads it as '&'.
		return xmlString.replace("&apos;", "'")
				.replace("&agrave;", "à").replace("&egrave;", "è")
				.replace("&eacute;", "é").replace("&igrave;", "ì")
				.replace("&ograve;", "ò").replace("&ugrave;", "ù");

	}

	public static HashMap<CharSequence, BazarApp> xmlToApps(String xml) {
		HashMap<CharSequence, BazarApp> apps = null;
		try {

			xr.parse(new InputSource(new StringReader(replaceXMLPredefinedEntities(xml))));

			// Returns the apps of the last list element parsed, or null if the document had none.
			apps = xmlHandler.getApps();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apps;
	}

}
