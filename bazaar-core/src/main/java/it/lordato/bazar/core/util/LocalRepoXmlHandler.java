package it.lordato.bazar.core.util;

import android.location.Location;
import android.location.LocationManager;

import it.lordato.bazar.core.Bazar;
import it.lordato.bazar.core.BazarApp;
import it.lordato.bazar.core.BazarHotSpot;
import it.lordato.bazar.core.BazarLocationBased;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LocalRepoXmlHandler extends DefaultHandler {
	private Boolean currentElement = false;
	private String currentValue = null;
	private StringBuffer buffer = new StringBuffer();
	// local variables
	private String url;
	private String app_name;
	private String icon;
	private String description;
	private String polygon;
	private String hotSpotName;
	private String location;
	private Long id;

	private HashMap<CharSequence,BazarApp> apps;

	/**
	 * A list with a name yields the hotspot bazar, otherwise the location-based one. Each call
	 * also clears the parsed name, location and apps, so the next parse starts empty.
	 */
	public Bazar getBazar() {
		Bazar bazar;
		if (hotSpotName != null) {
			bazar = BazarHotSpot.getBazar();
			Location l = new Location(LocationManager.GPS_PROVIDER);
			// The list's location attribute must be "lat:lon", for example "45.07:7.68", and is
			// required when the name is present.
			String[] ll = location.split(":");
			l.setLatitude(Double.parseDouble(ll[0]));
			l.setLongitude(Double.parseDouble(ll[1]));
			bazar.setBazarName(hotSpotName);
			bazar.setLocation(l);
		} else {
			bazar = BazarLocationBased.getBazar();
		}
		bazar.setCurrentApps(apps);
		hotSpotName = null;
		location = null;
		apps = null;
		return bazar;
	}

	/** Called when tag starts ( ex:- <name>AndroidPeople</name> -- <name> */
	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		currentElement = true;
		// An element's text starts at its own tag, not at the whitespace before it.
		buffer = new StringBuffer();
		
		// Each list element starts a new map, replacing apps from any earlier list.
		if(qName.equalsIgnoreCase("list")){
			hotSpotName = attributes.getValue("name");
			location = attributes.getValue("location");
			apps = new HashMap<CharSequence,BazarApp>();
		}
		
	}

	/** Called when tag closing ( ex:- <name>AndroidPeople</name> -- </name> */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		currentElement = false;
		if (qName.equalsIgnoreCase("name")) {
			app_name = buffer.toString();
		} else if (qName.equalsIgnoreCase("id")) {
			// A non-numeric id throws NumberFormatException and aborts the parse.
			id = Long.parseLong(buffer.toString());
		} else if (qName.equalsIgnoreCase("url")) {
			url = buffer.toString();
		} else if (qName.equalsIgnoreCase("icon")) {
			icon = buffer.toString();
		} else if (qName.equalsIgnoreCase("description")) {
			description = buffer.toString();
		} else if (qName.equalsIgnoreCase("location")) {
			// Inside an app, a location element carries the polygon; this is separate from the
			// list's location attribute.
			polygon = buffer.toString();
		} else if (qName.equalsIgnoreCase("app")) {
			// Application complete: add the
			// application with all its elements to
			// the map
			if (app_name != null && url != null && icon != null
					&& polygon != null && id != null) {
				// Description is optional. An app missing any other field is not added, and its
				// fields stay set until an app is added.
				BazarApp app = new BazarApp(url, app_name,icon);
				app.setDescription(description);
				app.setPolygon(polygon);
				app.setId(id);
				// Keyed by app name, so a later app with the same name replaces the earlier one.
				apps.put(app_name,app);
				// Set all local data to null
				url = null;
				app_name = null;
				icon = null;
				id=null;
				description = null;
				polygon = null;
			}

		}
		// The buffer is reset after every end tag and at every start tag, so an element's text
		// holds only what follows its own tag.
		buffer = new StringBuffer();
	}

	/** Called to get tag characters ( ex:- <name>AndroidPeople</name> -- to get AndroidPeople Character ) */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (currentElement) {
			// The parser may deliver one text node across several calls, so the chunks are
			// appended.
			buffer.append(new String(ch, start, length));

		}
	}

	public HashMap<CharSequence,BazarApp> getApps() {
		return apps;
	}

}
