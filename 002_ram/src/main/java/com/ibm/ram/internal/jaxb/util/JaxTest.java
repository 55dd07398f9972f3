/*
 * Builds a sample asset by hand, wraps it in a search result entry, and prints the asset and then
 * an Atom feed holding that entry twice as formatted XML. Both marshal calls share one marshaller
 * and one namespace mapper, and the mapper's default namespace is changed between them. Any JAXB
 * failure is printed, and the run then ends.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.SimpleLiteral;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.atom.FeedType;
import com.ibm.ram.internal.rest.RestContext;

import java.math.BigInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class JaxTest {

	/**
	 * Wraps one string as the only content of a literal.
	 */
	private static SimpleLiteral getLiteral(String s) {
		SimpleLiteral l = new SimpleLiteral();
		l.getContent().add(s);
		return l;
	}

	/**
	 * Raw Link with title, href and rel set; its other fields stay unset.
	 */
	private static Link getLink(String title, String ref, String rel) {
		Link r = new Link();
		r.setTitle(getLiteral(title));
		r.setHref(ref);
		r.setRel(rel);
		return r;
	}

	public static void main(String[] args) {
		Asset a = new Asset();

		a.setDescription(getLiteral("Description"));
		a.setCommunity(JAXBLinksUtil.getLink("Community Reference", "http://Community", "via", null));

		AssetID id = new AssetID();
		id.setGUID("GUID");
		id.setVersion("Version");

		a.setId(id);

		a.setTitle(getLiteral("Asset's Name"));

		a.setType(JAXBLinksUtil.getLink("Type", "http://asset/type", "related"));

		RelationshipLink rlink = new RelationshipLink();
        rlink.setTitle(getLiteral("Related Assets"));
		rlink.setRel("related");
		rlink.setHref("http://asset/related");
		a.getRelationships().add(rlink);
		
		a.getArtifacts().add(getLink("Artifacts", "http://asset/artifacts", "related"));

		a.setAvgRating(3.0);
		a.setRatings(getLink("Ratings", "http://asset/ratings", "related"));
		a.setForums(getLink("Forums", "http://asset/forums", "related"));
		a.getTags().add(getLink("TAgs","http://asset/tags", "related"));
		a.getCategories().add(getLink("Categories","http://asset/categories", "related"));
		a.setRatings(getLink("Ratings","http://asset/ratings", "related"));

		SearchResultEntry e = new SearchResultEntry();
		e.setAsset(a);
		e.setRelevance(new BigInteger("1"));

		// The entry is built in ATOM format with no extra argument, and the same entry object
		// fills both slots of the feed.
		EntryType entry = JAXButil.createAtomEntry(e, null, RestContext.SerializationFormat.ATOM);
		EntryType[] entries = new EntryType[] { entry, entry };
		FeedType feed = JAXButil.createAtomFeed(entries, "Feed Name", "Feed URL", "Base URL", null);
		
		try {
			// The context covers both the asset package and the Atom package, loaded with the
			// asset's class loader, so one marshaller can write both kinds of root.
			JAXBContext context =
				JAXBContext.newInstance("com.ibm.ram.internal.jaxb:com.ibm.ram.internal.jaxb.atom", a.getClass().getClassLoader());

			Marshaller marshaller = context.createMarshaller();

			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			RAMJaxbNameSpaceMapper mapper = new RAMJaxbNameSpaceMapper();
			mapper.setDefaultNameSpace("http://jazz.net/xmlns/ecalm/ram/internal/v7.2");
			// This property name belongs to the JAXB reference implementation; with another
			// provider, setting it can raise a JAXBException, which is caught below.
			marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", mapper);

			ObjectFactory f = new ObjectFactory();
			// The asset is wrapped in a JAXBElement from the object factory so that it is written
			// under its root element name.
			JAXBElement<Asset> jaxa = f.createAsset(a);
			marshaller.marshal(jaxa, System.out);
			
			JAXBElement<FeedType> fe = new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createFeed(feed);
			// The feed is marshalled in the Atom namespace
			mapper.setDefaultNameSpace("http://www.w3.org/2005/Atom");
			marshaller.marshal(fe, System.out);
			

		} catch (JAXBException ex) {
			ex.printStackTrace();
		}

	}
}
