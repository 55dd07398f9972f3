/*
 * Checks that an Asset built by createAsset keeps its fields through JAXB XML marshalling and
 * through Gson JSON, with both the prefixed and the plain Gson set-ups. assertSameAsset compares
 * the results field by field instead of relying on Asset equality. It compares titles and
 * descriptions by their text through JAXButil.toString. It compares links by href and title, or
 * through list equality.
 */
package com.ibm.ram.internal.jaxb;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.ibm.ram.internal.jaxb.util.JAXBLinksUtil;
import com.ibm.ram.internal.jaxb.util.JAXButil;
import com.ibm.ram.internal.json.JsonUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

/**
 * An asset written the ways RestServlet writes it (XML marshaller, plain and prefixed JSON) and
 * read back.
 */
public class AssetSerializationTest {

	private static Asset createAsset() {
		Asset asset = new Asset();
		asset.setId(new AssetID("guid 1", "1.0"));
		asset.setTitle(JAXButil.getSimpleLiteral("Billing service"));
		asset.setDescription(JAXButil.getSimpleLiteral("Computes invoices"));
		asset.setType(JAXBLinksUtil.getLink("Component", "internal/types/component"));
		asset.getCategories().add(JAXBLinksUtil.getLink("Domain/Finance", "internal/categories/domain/finance"));
		asset.getOwners().add(JAXBLinksUtil.getLink("Alice", "internal/users/alice"));
		asset.setEtag("3");
		asset.setHref(JAXBLinksUtil.getAssetHref(asset));
		return asset;
	}

	private static void assertSameAsset(Asset expected, Asset actual) {
		assertEquals(expected.getId().getGUID(), actual.getId().getGUID());
		assertEquals(expected.getId().getVersion(), actual.getId().getVersion());
		// Literals are compared as text, so a read-back object of another identity still passes.
		assertEquals(JAXButil.toString(expected.getTitle()), JAXButil.toString(actual.getTitle()));
		assertEquals(JAXButil.toString(expected.getDescription()), JAXButil.toString(actual.getDescription()));
		assertEquals(expected.getType().getHref(), actual.getType().getHref());
		assertEquals(JAXButil.toString(expected.getType().getTitle()), JAXButil.toString(actual.getType().getTitle()));
		// List.equals is used here, so both the order of the links and each link's own equals
		// matter.
		assertEquals(expected.getCategories(), actual.getCategories());
		assertEquals(expected.getOwners(), actual.getOwners());
		assertEquals(expected.getEtag(), actual.getEtag());
		assertEquals(expected.getHref(), actual.getHref());
	}

	private static Asset jsonRoundTrip(Gson gson, Asset asset) {
		return gson.fromJson(gson.toJson(asset), Asset.class);
	}

	@Test
	public void roundTripsThroughXml() throws Exception {
		Asset asset = createAsset();
		Marshaller m = JAXButil.getXMLMarshaller("http://jazz.net/xmlns/ecalm/ram/internal/v7.2");
		StringWriter xml = new StringWriter();
		// marshal needs a root element, so the asset is wrapped in the ObjectFactory element.
		// unmarshal returns that wrapper, and JAXBIntrospector.getValue unwraps it again.
		m.marshal(new ObjectFactory().createAsset(asset), xml);

		Object read = JAXButil.getXMLunMarshaller().unmarshal(new StringReader(xml.toString()));
		assertSameAsset(asset, (Asset) JAXBIntrospector.getValue(read));
	}

	@Test
	public void roundTripsThroughPrefixedJson() {
		Asset asset = createAsset();
		// Both Gson set-ups go through the same toJson then fromJson path in jsonRoundTrip. Only
		// the Gson instance differs.
		assertSameAsset(asset, jsonRoundTrip(JsonUtil.getGsonWithDefaultNamespacePrefixMapper(), asset));
	}

	@Test
	public void roundTripsThroughPlainJson() {
		Asset asset = createAsset();
		assertSameAsset(asset, jsonRoundTrip(JsonUtil.getGson(), asset));
	}

	// Gson reads and writes the JDK's XMLGregorianCalendar by reflection: this needs the
	// --add-opens for java.xml that the build gives surefire (and the server JVM must get too).
	@Test
	public void lastModifiedRoundTripsThroughJson() {
		Asset asset = createAsset();
		// A fixed millisecond instant is used, so the expected value does not depend on when the
		// test runs.
		asset.setLastModified(JAXButil.getXMLCalendar(new Date(1262304000000L)));
		Asset read = jsonRoundTrip(JsonUtil.getGsonWithDefaultNamespacePrefixMapper(), asset);
		// XMLGregorianCalendar.equals compares the instants, so the calendar read back must denote
		// the same moment.
		assertEquals(asset.getLastModified(), read.getLastModified());
	}

	@Test
	public void idWithoutRasNamespaceIsRead() throws Exception {
		// When a declared type is given, the unmarshaller maps an id element in no namespace at
		// all onto AssetID.
		AssetID id = JAXButil.getXMLunMarshaller().unmarshal(new StreamSource(new StringReader(
				"<id><GUID>guid 1</GUID><version>1.0</version></id>")), AssetID.class).getValue();
		assertEquals("guid 1", id.getGUID());
		assertEquals("1.0", id.getVersion());
	}
}
