/*
 * Builds a list of Module records by parsing an XML description with a SAX handler during
 * construction. ModuleHandler fills in the current Module as elements open and close. Start tags
 * create modules, maps and pak slots, and end tags copy the text gathered by characters into
 * fields of the current module or map. Callers then read the finished list through getModules,
 * getSize, getModule and findByName.
 */
package core.install;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ModuleList {
	/**
	 * Filled only by the handler while parsing; as a copy-on-write list, iterating it in
	 * findByName or dump never throws a concurrent-modification error.
	 */
	private List<Module> mModules = new CopyOnWriteArrayList<Module>();
	
	private static final String TAG = "ModuleList";

	/**
	 * Parsing runs to completion here; malformed XML, or a paks or size attribute that is not a
	 * number, propagates as an exception and no ModuleList is created.
	 */
	public ModuleList(Reader reader) throws IOException, SAXException {
		Xml.parse(reader, new ModuleHandler());
	}

	public List<Module> getModules() {
		return mModules;
	}

	public int getSize() {
		return mModules.size();
	}

	public Module getModule(int index) {
		Module ret = null;
		if (mModules == null)
			Log.e(TAG, "Invalid channel list!");
		else
			ret = mModules.get(index);
		return ret;
	}
	
	/**
	 * Scans by exact, case-sensitive name and returns null when nothing matches; a module that
	 * never got a name element makes the equals call throw.
	 */
	public Module findByName(String name) {
		for (Module m : mModules)
			if (m.name.equals(name))
				return m;
		return null;
	}

	public void dump() {
		for (Module m : mModules)
			m.dump();
	}

	class ModuleHandler extends DefaultHandler {
		/**
		 * Next free slot in the current module's pak arrays; it is reset for each Module and
		 * advanced only when a pak element closes.
		 */
		int pakIndex = 0;
		boolean inMap = false;
		StringBuffer buffer;
		Module module;
		Module.Map map;

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// Each start tag discards earlier text, so at an end tag the buffer holds only the
			// text after the most recent opening tag.
			buffer = new StringBuffer();
			if (localName.equalsIgnoreCase("Module")) {
				// The paks count sizes all three pak arrays, so a module with more pak elements
				// than this count overflows them.
				int len = Integer.parseInt(attributes.getValue("paks"));
				pakIndex = 0;
				module = new Module();
				mModules.add(module);
				module.id = attributes.getValue("id");
				module.paks = new String[len];
				module.pakLens = new long[len];
				module.urls = new String[len];
				module.maps = new ArrayList<Module.Map>();
				module.compression = ModInstaller.eCompression.GZIP;
			} else if (localName.equalsIgnoreCase("pak")) {
				module.paks[pakIndex] = attributes.getValue("name");
				module.pakLens[pakIndex] = Long.parseLong(attributes.getValue("size"));
			} else if (localName.equalsIgnoreCase("Map")) {
				inMap = true;
				map = new Module.Map();
				module.maps.add(map);
			}

		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			// Module and ModuleList ends carry no text. A pak end stores the URL and advances
			// pakIndex. A name end goes to the map while inside a Map, and to the module
			// otherwise. Dependencies are always split on commas, while an empty MPMaps becomes
			// null, so "a,b" gives two entries and "" gives null. Unknown elements are only
			// logged.
			if (localName.equalsIgnoreCase("Module") || localName.equalsIgnoreCase("ModuleList"))
				return;
			if (localName.equalsIgnoreCase("dir"))
				module.dir = buffer.toString();
			else if (localName.equalsIgnoreCase("dependencies")) 
				module.requires = buffer.toString().split(",");
			else if (localName.equalsIgnoreCase("asset"))
				module.assetsUrl = buffer.toString();
			else if (localName.equalsIgnoreCase("pak")) {
				module.urls[pakIndex] = buffer.toString();
				pakIndex++;
			} else if (localName.equalsIgnoreCase("name"))
				if (inMap)
					map.name = buffer.toString();
				else 
					module.name = buffer.toString();
			else if (localName.equalsIgnoreCase("Map")) 
				inMap = false;
			else if (localName.equalsIgnoreCase("icon"))
				map.icon = buffer.toString();
			else if (localName.equalsIgnoreCase("description"))
				map.description = buffer.toString();
			else if (localName.equalsIgnoreCase("MPMaps")) 
				module.dmmaps = buffer.toString().length() == 0 ? null : buffer.toString().split(",");
			else if (localName.equalsIgnoreCase("Price"))
				module.price = buffer.toString();
			else 
				Log.e(TAG, "Invalid XML element " + localName);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (buffer != null)
				buffer.append(ch, start, length);
		}
	}
}
