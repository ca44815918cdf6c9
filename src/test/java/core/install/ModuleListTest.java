/*
 * Parses a two-module XML catalogue through ModuleList and checks each field filled for a full
 * module, plus the nulls left for a sparse one. Xml.parse is shadowed so that the JDK's SAX parser
 * feeds the same ContentHandler the code under test passes in.
 */
package core.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads a module catalogue into Modules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModuleListTest.ShadowXmlParse.class)
public class ModuleListTest {
	/** Xml.parse needs the device's native parser; here the JDK's SAX parser does its part. */
	@Implements(android.util.Xml.class)
	public static class ShadowXmlParse {
		/**
		 * Sets the handler on a namespace-aware JDK reader and parses the whole Reader; a
		 * ParserConfigurationException is wrapped in SAXException to fit the declared throws.
		 */
		@Implementation
		protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
			try {
				SAXParserFactory f = SAXParserFactory.newDefaultInstance();
				f.setNamespaceAware(true);
				XMLReader r = f.newSAXParser().getXMLReader();
				r.setContentHandler(handler);
				r.parse(new InputSource(in));
			} catch (ParserConfigurationException e) {
				throw new SAXException(e);
			}
		}
	}

	/**
	 * mp1 fills every element, with two paks, two maps and two multiplayer maps; mp2 has no price,
	 * dependencies or asset, and an empty MPMaps.
	 */
	private static final String CATALOGUE = "<ModuleList>"
			+ "<Module id=\"mp1\" paks=\"2\">"
			+ "<name>Harbour</name><dir>harbour</dir><Price>1.99</Price>"
			+ "<pak name=\"pak0.pak\" size=\"34257\">http://dl/mp1_pak0.pak.gz</pak>"
			+ "<pak name=\"pak1.pak\" size=\"1024\">http://dl/mp1_pak1.pak.gz</pak>"
			+ "<dependencies>base,extra</dependencies><asset>http://dl/mp1_assets.zip</asset>"
			+ "<Map><name>hb1</name><icon>hb1.png</icon><description>The Docks</description></Map>"
			+ "<Map><name>hb2</name><icon>hb2.png</icon><description>The Warehouse</description></Map>"
			+ "<MPMaps>hbdm1,hbdm2</MPMaps>"
			+ "</Module>"
			+ "<Module id=\"mp2\" paks=\"1\">"
			+ "<name>Foundry</name><dir>foundry</dir>"
			+ "<pak name=\"pak0.pak\" size=\"42\">http://dl/mp2_pak0.pak.gz</pak>"
			+ "<Map><name>fd1</name><icon>fd1.png</icon><description>The Furnace</description></Map>"
			+ "<MPMaps></MPMaps>"
			+ "</Module>"
			+ "</ModuleList>";

	@Test
	public void catalogueGivesModulesWithTheirMaps() throws Exception {
		ModuleList list = new ModuleList(new StringReader(CATALOGUE));
		assertEquals(2, list.getSize());

		Module mp1 = list.findByName("Harbour");
		assertEquals("mp1", mp1.id);
		assertEquals("harbour", mp1.dir);
		assertEquals("1.99", mp1.price);
		assertArrayEquals(new String[] { "pak0.pak", "pak1.pak" }, mp1.paks);
		// The size attributes come back as longs, in the order of the pak elements.
		assertArrayEquals(new long[] { 34257, 1024 }, mp1.pakLens);
		assertArrayEquals(new String[] { "http://dl/mp1_pak0.pak.gz", "http://dl/mp1_pak1.pak.gz" }, mp1.urls);
		// The comma-separated dependencies split into separate names.
		assertArrayEquals(new String[] { "base", "extra" }, mp1.requires);
		assertEquals("http://dl/mp1_assets.zip", mp1.assetsUrl);
		// GZIP is expected for these paks, whose URLs end in .gz.
		assertEquals(ModInstaller.eCompression.GZIP, mp1.compression);
		assertEquals("[{map:hb1, icon:hb1.png, desc:The Docks}, {map:hb2, icon:hb2.png, desc:The Warehouse}]",
				mp1.maps.toString());
		assertArrayEquals(new String[] { "hbdm1", "hbdm2" }, mp1.dmmaps);

		// Index 1 is the second Module in document order.
		Module mp2 = list.getModule(1);
		assertEquals("Foundry", mp2.name);
		assertEquals("fd1", mp2.getFirstMap());
		assertEquals(1, mp2.maps.size());
		// An empty MPMaps and an absent dependencies element both give null, not an empty array.
		assertNull(mp2.dmmaps);
		assertNull(mp2.requires);
	}
}
