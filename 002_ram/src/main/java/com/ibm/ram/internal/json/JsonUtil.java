package com.ibm.ram.internal.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.ArtifactReference;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetID;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.Attachment;
import com.ibm.ram.internal.jaxb.AttributeValue;
import com.ibm.ram.internal.jaxb.Authorization;
import com.ibm.ram.internal.jaxb.Category;
import com.ibm.ram.internal.jaxb.CategorySchema;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.ConfigurationDetail;
import com.ibm.ram.internal.jaxb.Coordinates;
import com.ibm.ram.internal.jaxb.CustomReturnCode;
import com.ibm.ram.internal.jaxb.EventConfiguration;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Forum;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.Option;
import com.ibm.ram.internal.jaxb.Permissions;
import com.ibm.ram.internal.jaxb.Policy;
import com.ibm.ram.internal.jaxb.PolicyConfiguration;
import com.ibm.ram.internal.jaxb.PolicyGovernor;
import com.ibm.ram.internal.jaxb.PolicyResult;
import com.ibm.ram.internal.jaxb.PolicyResultDetail;
import com.ibm.ram.internal.jaxb.Post;
import com.ibm.ram.internal.jaxb.RelatedAsset;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.Repository;
import com.ibm.ram.internal.jaxb.ReviewConfiguration;
import com.ibm.ram.internal.jaxb.Reviewer;
import com.ibm.ram.internal.jaxb.Rule;
import com.ibm.ram.internal.jaxb.SearchFilter;
import com.ibm.ram.internal.jaxb.SearchFilterItem;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.SimpleLiteral;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.Topic;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.UserGroup;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.atom.CategoryType;
import com.ibm.ram.internal.jaxb.atom.ContentType;
import com.ibm.ram.internal.jaxb.atom.DateTimeType;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.atom.FeedType;
import com.ibm.ram.internal.jaxb.atom.GeneratorType;
import com.ibm.ram.internal.jaxb.atom.IconType;
import com.ibm.ram.internal.jaxb.atom.IdType;
import com.ibm.ram.internal.jaxb.atom.LinkType;
import com.ibm.ram.internal.jaxb.atom.LogoType;
import com.ibm.ram.internal.jaxb.atom.PersonType;
import com.ibm.ram.internal.jaxb.atom.SourceType;
import com.ibm.ram.internal.jaxb.atom.TextType;
import com.ibm.ram.internal.jaxb.atom.UriType;
import com.ibm.ram.internal.jaxb.util.RAMJaxbNameSpaceMapper;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility class for reading and writing JSON
 */
public class JsonUtil {
	
	/**
	 * Created lazily by getDateTypeFactory() and then shared; only read or written under that
	 * synchronized method.
	 */
	private static DatatypeFactory DATE_TYPE_FACTORY;
	
	/**
	 * Lets Gson build an empty XMLGregorianCalendar, since the type is abstract and has no no-arg
	 * constructor Gson could use.
	 */
	public static class XMLGregorianCalendarInstanceCreator implements
			InstanceCreator<XMLGregorianCalendar> {

		@Override
		public XMLGregorianCalendar createInstance(Type type) {

			XMLGregorianCalendar xmlGregorianCalendar = null;
			try {
				// If the factory cannot be created the stack trace is printed and null is
				// returned, so callers must handle a null calendar.
				xmlGregorianCalendar = JsonUtil.getDateTypeFactory().newXMLGregorianCalendar();
			} catch (DatatypeConfigurationException e) {
				e.printStackTrace();
			}
			return xmlGregorianCalendar;
		}

	}

	/**
	 * Synchronized so that concurrent first calls create and publish only one factory.
	 */
	private static synchronized DatatypeFactory getDateTypeFactory() throws DatatypeConfigurationException {
		if (DATE_TYPE_FACTORY == null) {
			DATE_TYPE_FACTORY = DatatypeFactory.newInstance();
		}
		return DATE_TYPE_FACTORY;
	}

	/**
	 * Built once at class load and reused for every getGson() call without a mapper; this builder
	 * calls serializeNulls().
	 */
	private static GsonBuilder gsonBuilder = initializeGsonBuilder(null);
	
	/**
	 * Prefixing builder, also built once; unlike the plain builder it does not serialize null
	 * fields.
	 */
	private static GsonBuilder gsonBuilderDefaultPrefixMapper = initializeGsonBuilder(new RAMJaxbNameSpaceMapper());
	/**
	 * Get a {@link Gson} object without a {@link NamespacePrefixMapper}
	 * @return a Gson object
	 */
	public static Gson getGson(){
		return getGson(null);
		
	}

	/**
	 * Get a {@link Gson} object for with {@link RAMJaxbNameSpaceMapper} as its NamespacePrefix Mapper
	 * @return a Gson object
	 */
	public static Gson getGsonWithDefaultNamespacePrefixMapper() {
		return gsonBuilderDefaultPrefixMapper.create();
	}

	/**
	 * Get a Gson object where the GsonBuilder is initialized with the given mapper
	 * for json namespace handling
	 * 
	 * @param namespacePrefixMapper - this namespace prefix mapper is used to initialize the
	 * Gson builder for namespace prefixing in case that not all JSON fields have the namespace prefix
	 *
	 * @return a Gson object
	 */
	public static Gson getGson(NamespacePrefixMapper namespacePrefixMapper) {
		GsonBuilder builder = null;
		if (namespacePrefixMapper != null) {
			// A non-null mapper gets a brand new builder on every call, so the 65-class
			// registration runs each time; only a null mapper uses the cached builder.
			builder = initializeGsonBuilder(namespacePrefixMapper);
		} else{
			builder = gsonBuilder;
		}
		return builder.create();
	}

	/**
	 * Reads JSON from the specified input stream and return a POJO
	 * containing the data described by the JSON.
	 * 
	 * @param in
	 *            - the input stream containing the JSON data
	 * @param pojoClass
	 *            - Class type of the POJO
	 * @param closeInput
	 *            - boolean to indicate whether the stream should be closed
	 * @return the build POJO represented by the JSON
	 * @throws IOException
	 *             - If unable to read the stream
	 * @throws IllegalAccessException
	 * @throws InstantiationException 
	 */
	public static <T> T readJsonObjectFromStream(InputStream in, Class<T> pojoClass, boolean closeInput) throws IOException, IllegalAccessException, InstantiationException {
		return readJsonObjectFromStream(in, pojoClass, closeInput, null);
	}

	/**
	 * Reads JSON from the specified input stream and return a POJO containing
	 * the data described by the JSON.
	 * 
	 * @param in
	 *            - the input stream containing the JSON data
	 * @param pojoClass
	 *            - Class type of the POJO
	 * @param closeInput
	 *            - boolean to indicate whether the stream should be closed
	 * @param gson - the Gson Object to use for generating the POJO
	 * @return the build POJO represented by the JSON
	 * @throws IOException
	 *             - If unable to read the stream
	 * @throws IllegalAccessException
	 * @throws InstantiationException 
	 */
	public static <T> T readJsonObjectFromStream(InputStream in, Class<T> pojoClass, boolean closeInput, Gson gson) throws IOException, IllegalAccessException, InstantiationException {
				
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Fills the 100000-byte buffer across several reads and copies it out only when full;
			// a 250000-byte stream is copied as 100000, 100000, then the remaining 50000.
			byte[] buffer = new byte[100000]; //load in 100KB chunks
			int read, start = 0; 
			// read() returns -1 only at end of stream; a read of 0 simply repeats, and the loop
			// never exits early.
			while ((read = in.read(buffer,start,buffer.length-start)) > -1){
				start += read;
				if (start >= buffer.length){
					bytes.write(buffer, 0, buffer.length);
					start = 0;
				}
			}			
			// Flushes the partial last chunk; an empty stream leaves bytes empty and an empty JSON
			// string is parsed.
			if (start > 0)
				bytes.write(buffer, 0, start);
			// decode once so multi-byte characters are not split at chunk borders
			String json = new String(bytes.toByteArray(), "UTF-8");
			Object object = null;
			if (null == gson){
				object = getGson().fromJson(json, pojoClass);
			}
			else{
				object = gson.fromJson(json, pojoClass);
			}
			// Unchecked cast; fromJson already returned an instance of pojoClass, or null for
			// empty input.
			return (T)object;

		} finally {
			
			// The stream is closed even when reading or parsing throws; a failure to close is
			// swallowed so it cannot hide the first exception.
			if (closeInput) {
				
				try {
					in.close();

				} catch (IOException e) {
				}
			}
		}
	}
	
	private static GsonBuilder initializeGsonBuilder(NamespacePrefixMapper namespacePrefixMapper) {

		Set<Class<?>> jaxbTypeAdapterSet = initializeJaxbTypeAdapterSet();

		GsonBuilder gsonBuilder = new GsonBuilder();
		if (null != namespacePrefixMapper) {
			// With a mapper, serializeNulls is not set, so the two builders differ in how null
			// fields are written; the mapper goes to the JAXB adapters registered below.
		} else {
			gsonBuilder.serializeNulls();
		}
		
		// Later registrations for the same type replace earlier ones in Gson, but this creator
		// implements a different adapter interface from the deserializer registered below.
		gsonBuilder.registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarInstanceCreator());

		/*
		 * Loop through the list of classes that require customized Json
		 * serialization.
		 */
		for (Class<?> clazz : jaxbTypeAdapterSet) {
			// Register new type adapter for this class
			gsonBuilder.registerTypeAdapter(clazz, new JaxbSerializer(namespacePrefixMapper));
	
		}
		// Link is not in the JAXB set, so this is its only serializer and its output is written by
		// hand.
		gsonBuilder.registerTypeAdapter(Link.class, new LinkSerializer());
		
		// Supplies deserialization for XMLGregorianCalendar alongside the instance creator
		// registered above.
		gsonBuilder.registerTypeAdapter(XMLGregorianCalendar.class, new XMLGregorianCalendarDeserializer());
		
		/*
		 * Loop through the list of classes that require customized Json
		 * deserialization.
		 */
		for (Class<?> clazz : jaxbTypeAdapterSet) {
			// Register new type adapter for this class
			gsonBuilder.registerTypeAdapter(clazz, new JaxbDeserializer(namespacePrefixMapper));
	
		}
		return gsonBuilder;
	}

	/**
	 * Every class listed here gets both JaxbSerializer and JaxbDeserializer; a new JAXB type that
	 * needs prefix handling must be added to this set.
	 */
	private static Set<Class<?>> initializeJaxbTypeAdapterSet() {
		/*
		 * Create a list of classes that require customized Json serialization
		 * and deserialization.
		 */
		Set<Class<?>> set = new HashSet<Class<?>>();
		set.add(Action.class);
		set.add(Artifact.class);
		set.add(ArtifactReference.class);
		set.add(Asset.class);
		set.add(AssetAttribute.class);
		set.add(AssetID.class);
		set.add(AssetType.class);
		set.add(Attachment.class);
		set.add(AttributeValue.class);
		set.add(Authorization.class);
		set.add(Category.class);
		set.add(CategorySchema.class);
		set.add(Comment.class);
		set.add(Community.class);
		set.add(ConfigurationDetail.class);
		set.add(Coordinates.class);
		set.add(CustomReturnCode.class);
		// Fully qualified so it is not confused with java.lang.Error.
		set.add(com.ibm.ram.internal.jaxb.Error.class);
		set.add(EventConfiguration.class);
		set.add(ExitCondition.class);
		set.add(Forum.class);
		set.add(Lifecycle.class);
		set.add(Option.class);
		set.add(Permissions.class);
		set.add(Policy.class);
		set.add(PolicyConfiguration.class);
		set.add(PolicyGovernor.class);
		set.add(PolicyResult.class);
		set.add(PolicyResultDetail.class);
		set.add(Post.class);
		set.add(RelatedAsset.class);
		set.add(RelationshipLink.class);
		set.add(Repository.class);
		set.add(ReviewConfiguration.class);
		set.add(Reviewer.class);
		set.add(Rule.class);
		set.add(SearchFilter.class);
		set.add(SearchFilterItem.class);
		set.add(SearchResult.class);
		set.add(SearchResultEntry.class);
		set.add(SimpleLiteral.class);
		set.add(State.class);
		set.add(StateConfiguration.class);
		set.add(StateHistory.class);
		set.add(Topic.class);
		set.add(User.class);
		set.add(UserGroup.class);
		set.add(Vote.class);
		set.add(VoteChoice.class);
		set.add(Workflow.class);
		// ATOM pojos
		set.add(CategoryType.class);
		set.add(ContentType.class);
		set.add(DateTimeType.class);
		set.add(EntryType.class);
		set.add(FeedType.class);
		set.add(GeneratorType.class);
		set.add(IconType.class);
		set.add(IdType.class);
		set.add(LinkType.class);
		set.add(LogoType.class);
		set.add(PersonType.class);
		set.add(SourceType.class);
		set.add(TextType.class);
		set.add(UriType.class);
		return set;
	}

}
