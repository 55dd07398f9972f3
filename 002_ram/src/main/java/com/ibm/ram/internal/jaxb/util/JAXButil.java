/*
 * Turns repository data objects into Atom feeds and entries, builds JAXB marshallers and
 * unmarshallers, converts between XML calendars and Java dates, encodes and decodes URL path
 * segments, and supplies equality and hash logic for links, lifecycles, states, workflows and
 * actions. Every marshaller and unmarshaller comes from one JAXBContext over three packages, built
 * lazily under a class lock; the DatatypeFactory used for calendar conversion is cached the same
 * way. Feed building runs from the typed createAtomFeed overloads, which build one EntryType per
 * item, into the array-based createAtomFeed. That overload calls createFeedType for the header and
 * links, then stamps the newest entry time or the current time. Errors are filled from a Throwable
 * by fillError and written as JSON or XML by serializeError.
 */
package com.ibm.ram.internal.jaxb.util;

import com.ibm.ram.common.data.CommunityInformation;
import com.ibm.ram.common.data.UserGroupInformation;
import com.ibm.ram.common.data.UserInformation;
import com.ibm.ram.internal.jaxb.Action;
import com.ibm.ram.internal.jaxb.Artifact;
import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.AssetAttribute;
import com.ibm.ram.internal.jaxb.AssetType;
import com.ibm.ram.internal.jaxb.CategorySchema;
import com.ibm.ram.internal.jaxb.Comment;
import com.ibm.ram.internal.jaxb.Community;
import com.ibm.ram.internal.jaxb.Error;
import com.ibm.ram.internal.jaxb.ExitCondition;
import com.ibm.ram.internal.jaxb.Lifecycle;
import com.ibm.ram.internal.jaxb.Link;
import com.ibm.ram.internal.jaxb.ObjectFactory;
import com.ibm.ram.internal.jaxb.Policy;
import com.ibm.ram.internal.jaxb.PolicyResult;
import com.ibm.ram.internal.jaxb.RelationshipLink;
import com.ibm.ram.internal.jaxb.SearchResult;
import com.ibm.ram.internal.jaxb.SearchResultEntry;
import com.ibm.ram.internal.jaxb.SimpleLiteral;
import com.ibm.ram.internal.jaxb.State;
import com.ibm.ram.internal.jaxb.StateConfiguration;
import com.ibm.ram.internal.jaxb.StateHistory;
import com.ibm.ram.internal.jaxb.User;
import com.ibm.ram.internal.jaxb.UserGroup;
import com.ibm.ram.internal.jaxb.Vote;
import com.ibm.ram.internal.jaxb.VoteChoice;
import com.ibm.ram.internal.jaxb.Workflow;
import com.ibm.ram.internal.jaxb.atom.ContentType;
import com.ibm.ram.internal.jaxb.atom.DateTimeType;
import com.ibm.ram.internal.jaxb.atom.EntryType;
import com.ibm.ram.internal.jaxb.atom.FeedType;
import com.ibm.ram.internal.jaxb.atom.GeneratorType;
import com.ibm.ram.internal.jaxb.atom.IdType;
import com.ibm.ram.internal.jaxb.atom.LinkType;
import com.ibm.ram.internal.jaxb.atom.PersonType;
import com.ibm.ram.internal.jaxb.atom.TextType;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.internal.rest.RestContext.SerializationFormat;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.melmezo.asset.internal.Resource;
import org.melmezo.asset.internal.ResourceRef;

/**
 * All members are static; the only mutable shared state is the two lazily filled caches below,
 * each touched only inside its own synchronized getter.
 */
public class JAXButil {
    
    /**
     * Prefix shared by feed ids from getFeedID and by the generator value from createFeedType,
     * which appends the URL host in parentheses after a colon.
     */
    public static final String RAMfeedID="RAM 7.x";
	/**
	 * Shared context, null until the first getJAXBContext call succeeds; read and written only
	 * inside that synchronized method.
	 */
	private static JAXBContext context = null;
	/**
	 * Cached factory, filled on first use by getDateTypeFactory so DatatypeFactory.newInstance, a
	 * provider lookup, is not repeated for every calendar conversion.
	 */
	private static DatatypeFactory DATE_TYPE_FACTORY;
	
	/**
	 * Synchronized on the class so concurrent first callers create one factory; if newInstance
	 * throws, the field stays null and the next call tries again.
	 */
	private static synchronized DatatypeFactory getDateTypeFactory() throws DatatypeConfigurationException {
		if (DATE_TYPE_FACTORY == null){
			DATE_TYPE_FACTORY = DatatypeFactory.newInstance();
		}
		return DATE_TYPE_FACTORY;
	}
	
	/**
	 * Get a jaxb marshaller for the default package, i.e., com.ibm.ram.internal.jaxb 
	 * The jaxb.formatted.output and the com.sun.xml.bind.namespacePrefixMapper properties are set for the return marshaller. 
	 * @param defaultNameSpace
	 * @return
	 * @throws JAXBException
	 */
	public static Marshaller getXMLMarshaller(String defaultNameSpace) throws JAXBException{
			
			// Each call creates a new Marshaller from the shared context, because JAXB marshallers
			// are not thread safe and must not be shared between concurrent callers.
			JAXBContext jc =getJAXBContext();
			Marshaller xmlMarshaller= jc.createMarshaller();
			// Output is indented UTF-8, with prefixes chosen by RAMJaxbNameSpaceMapper; that
			// property name belongs to the JAXB reference implementation, and setProperty throws
			// PropertyException on a provider that does not recognize it.
			xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			xmlMarshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper" , new RAMJaxbNameSpaceMapper());
			
			return xmlMarshaller;
		
		
		
	}

	/**
	 * Get a jaxb marshaller for the default package, i.e., com.ibm.ram.internal.jaxb 
	 * The jaxb.formatted.output and the com.sun.xml.bind.namespacePrefixMapper properties are set for the return marshaller.
	 * No specification of the default name space is required.
	 * @return
	 * @throws JAXBException
	 */
	public static Marshaller getXMLMarshaller() throws JAXBException{
			
			// Same setup as the one-argument overload, for callers that have no namespace to pass.
			JAXBContext jc =getJAXBContext();
			Marshaller xmlMarshaller= jc.createMarshaller();
			xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
			xmlMarshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper" , new RAMJaxbNameSpaceMapper());
			
			return xmlMarshaller;
		
		
		
	}
    /**
     * Same setup as getXMLMarshaller except that the declared output encoding is Cp1252, the Java
     * name of the Windows-1252 charset, rather than UTF-8.
     */
    public static Marshaller getWMLMarshaller(String defaultNameSpace) throws JAXBException{
            
            JAXBContext jc =getJAXBContext();
            Marshaller xmlMarshaller= jc.createMarshaller();
            xmlMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            xmlMarshaller.setProperty(Marshaller.JAXB_ENCODING, "Cp1252");
            xmlMarshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper" , new RAMJaxbNameSpaceMapper());
            
            return xmlMarshaller;
        
        
        
    }

	/**
	 * True for null or zero length only; a string of spaces counts as non-empty. The artifact
	 * entry builder uses it to choose between a name-only id and a path/name id.
	 */
	public static boolean isEmptyString (String teststring) {
		if (teststring == null || teststring.length() == 0)
			return true;
        return false;    
	}


	    /**
     * Get a jaxb un-marshaller 
     * @return
     * @throws JAXBException
     */
    public static Unmarshaller getXMLunMarshaller() throws JAXBException{
            
 
            // A new unmarshaller per call from the shared context, able to read any root element
            // from the three packages the context was built with.
            JAXBContext jc = getJAXBContext();
            Unmarshaller xmlUnMarshaller= jc.createUnmarshaller();
            return xmlUnMarshaller;
     
    }
    
    

	
	/**
	 * Builds the context once from three colon-separated package names, using this class's loader
	 * so their ObjectFactory classes are found even when the thread context loader differs. If
	 * newInstance throws, context stays null and a later call retries.
	 */
	private static synchronized JAXBContext getJAXBContext() throws JAXBException{
		if (context==null){
        
		        JAXBContext ret = JAXBContext.newInstance("org.melmezo.asset.internal"+":"+"com.ibm.ram.internal.jaxb.atom"+":"+"com.ibm.ram.internal.jaxb", 
		        												JAXButil.class.getClassLoader());
                context = ret;
		        
		}
			
		return context;
			
	}
	
	 /**
	  * Id text is the prefix, the URL in square brackets, a dash and the update time formatted
	  * with the default-locale SimpleDateFormat pattern, so the id follows the update time rather
	  * than staying fixed for a URL.
	  */
	 private static IdType getFeedID (final String feedURL, final Calendar update) {
		 
		   SimpleDateFormat  formatter =new SimpleDateFormat();
	        IdType id = new IdType();
	        id.setValue(RAMfeedID +" ["+feedURL+"] - "+formatter.format(update.getTime()));
	        return id;
	    }
	 
	 /**
	  * Wraps each Resource element in an entry, keeping list order, and treats about as the feed
	  * URL. The update time passed on is null, so createFeedType sets no id and no updated
	  * element; the array overload then adds updated itself. Entries from
	  * createAtomEntry(JAXBElement) carry no updated time, so this path always stamps the current
	  * time.
	  */
	 public static FeedType createAtomFeed (final List<JAXBElement<Resource>> elements, final String title, final String about, final String base, final List<LinkType> otherLinks, final Map<QName,String> otherAttributes) {
	        // The array is sized to the list and i tracks the next free slot, since the for-each
	        // loop gives no index.
	        final EntryType[] aEntries = new EntryType[elements.size()];
	        int i=0;
	        for (JAXBElement<Resource> element : elements) {
	        	aEntries[i++] = createAtomEntry(element);
	        }
	        return createAtomFeed(aEntries, title, about, base, null, otherLinks, otherAttributes);
	 }
	 
	 /**
	     * Creates an Atom feed based on a set of StateHistory elements
	     * @param histories
	     *              The array of histories that need to be serialized in the feed
	     * @param base
	     *              The base reference to use when creating links
	     * @return The feed
	     */
	    public static FeedType createAtomFeed(final StateHistory[] histories, final String feedURL, final String base) {
	        // One entry per history in array order; each gets an alternate link, the history
	        // itself as content, its identifier as id, an HTML vote summary and a title.
	        final EntryType[] aEntries = new EntryType[histories.length];
	        
	        for (int i=0; i < histories.length; i++) {
	            final StateHistory history = histories[i];
	            final Link<StateHistory> ref = JAXBLinksUtil.getLink(history);
	            final EntryType entry = new EntryType();
	            
	            entry.setBase(base);
	            
	            //Set the link to the review history 
	            final LinkType link = new LinkType();
	            link.setHref(ref.getHref());
	            link.setRel("alternate");
	            link.setType("text/xml");
	            entry.getLink().add(link);
	            
	            //Set the content
	            final ContentType content = new ContentType();
	            content.setBase(base);
	            // A new ObjectFactory wraps the history in a JAXBElement so it marshals under its
	            // element name inside the content.
	            final JAXBElement<StateHistory> historyElement = new com.ibm.ram.internal.jaxb.ObjectFactory().createStateHistory(history);
	            content.getContent().add(historyElement);
	            entry.setContent(content);
	            
	            //Set the ID of the entry
	            final IdType id = new IdType();
	            id.setValue(history.getIdentifier());
	            entry.setId(id);
	            
                // The summary counts start at zero for each history and are rebuilt entry by
                // entry.
                TextType sum = new TextType();
	            int approved = 0;
	            int rejected = 0;
	            int poliyResults = 0;
	            
	            // Only votes that are not withdrawn count; a choice that is neither approve nor
	            // reject is skipped. E.g. approve, reject, withdrawn approve and approve give
	            // approved 2 and rejected 1.
	            for (Vote vote:history.getVotes()){
	            	if (!vote.isWithdrawn()){
		            	if (VoteChoice.APPROVE.equals(vote.getChoice().getValue())){
		            		approved++;
		            	} else {
		            		if (VoteChoice.REJECT.equals(vote.getChoice().getValue())){
		            			rejected++;
		            		}
		            	} 
	            	}
	            }
	            
	            // Counts only policy results not marked obsolete.
	            for (PolicyResult pResult:history.getPolicyResults()){
	            	if (!pResult.isObsolete()){
	            		poliyResults++;
	            	}
	            }
	            // Builds an HTML table string; counts 2, 1 and 3 give the headings Approved (2),
	            // Rejected (1) and Policy Results (3).
	            StringBuffer summary = new StringBuffer("<table border=\"0\"><tbody><tr><th>Approved (");
	            summary.append(approved);
	            summary.append(")</th><th>Rejected (");
	            summary.append(rejected);
	            summary.append(")</th><th>Policy Results (");
	            summary.append(poliyResults);
	            summary.append(")</th></tr></tbody></table>");
	            sum.getContent().add(summary.toString());
				// The html type tells Atom readers to render the table markup rather than show the
				// tags as text.
				sum.setType("html");				
                entry.setSummary(sum);
	            //Set the entry title
	            final TextType title = new TextType();
	            // Reads the state configuration, its state and that state's title, so each must be
	            // non-null for every history.
	            title.getContent().add("History in state : " + history.getStateConfiguration().getState().getTitle().getContent() + " " + history.getStartDate());
	            entry.setTitle(title);
	            
	            aEntries[i] = entry;
	        }
	        // The current time is passed as the feed time, and since these entries set no updated
	        // element the array overload also falls back to now.
	        final XMLGregorianCalendar l = getXMLCalendar(Calendar.getInstance().getTime());
	        final FeedType ft = createAtomFeed(aEntries, "Review Histories Feed", feedURL, base, l);
	        
	        return ft;
	    }
	  
	    /**
	     * Creates an Atom feed based on the comments of a state history
	     * @param history
	     *              The history whose comments need to be serialized in the feed
	     * @param baseURI
	     *              The base reference to use when creating links
	     * @return The feed
	     */
	    public static FeedType createCommentsAtomFeed(final StateHistory history, final String feedURL, final String baseURI) {
	        // Resolves the history to its link and delegates, so both overloads build the same
	        // feed.
	        final Link<StateHistory> link = JAXBLinksUtil.getLink(history);
	        return createCommentsAtomFeed(link, feedURL, baseURI);
	    }
	    
	    /**
	     * Gathers the history's own comments first, then the comments attached to votes, and
	     * builds one entry per comment in that order. A null or empty comments or votes list
	     * contributes nothing. The feed gets two extra links: an up link to the history and a
	     * postForm link to a mobile comment page.
	     */
	    public static FeedType createCommentsAtomFeed(final Link<StateHistory> historyRef, final String feedURL, final String baseURI) {
	        // The link must carry a loaded history; its href is used again for the feed's up link.
	        final StateHistory history = historyRef.getValue();
	        final List<Comment> allComments = new ArrayList<Comment>();
	        // Each comment link is dereferenced with getValue, so these links must carry loaded
	        // comments.
	        final List<Link<Comment>> comments = history.getComments();
	        if (comments != null && comments.size() > 0) {
	            for (Link<Comment> link : comments) {
	                Comment comment = link.getValue();
	                allComments.add(comment);
	            }
	        }
	        final List<Vote> votes = history.getVotes();
	        if (votes != null && votes.size() > 0) {
	            for (Vote vote : votes) {
	                // Only votes with a comment link add an entry; withdrawn votes are not
	                // filtered here, unlike the vote counts in the history feed.
	                if (vote.getComment() != null) {
	                    allComments.add(vote.getComment().getValue());
	                }
	            }
	        }
	        // Sized after both sources are merged so index i lines up with allComments.
	        final EntryType[] aEntries = new EntryType[allComments.size()];
	        
	        for (int i=0; i < allComments.size(); i++) {
	            final Comment comment = allComments.get(i);
	            final Link<Comment> ref = JAXBLinksUtil.getLink(historyRef, comment);
	            final EntryType entry = new EntryType();
	            
	            entry.setBase(baseURI);
	            
	            //Set the link to the comment 
	            final LinkType link = new LinkType();
	            link.setHref(ref.getHref());
	            link.setRel("alternate");
	            link.setType("text/xml");
	            entry.getLink().add(link);
	            
	            //Set the content
	            final ContentType content = new ContentType();
	            content.setBase(baseURI);
	            final JAXBElement<Comment> commentElement = new com.ibm.ram.internal.jaxb.ObjectFactory().createComment(comment);
	            content.getContent().add(commentElement);
	            entry.setContent(content);
	            
	            //Set the ID of the entry
	            final IdType id = new IdType();
	            id.setValue(comment.getIdentifier());
	            entry.setId(id);
	            
	            // The summary is the comment body; html type is set only for HTML comments, so
	            // plain ones keep Atom's default text type.
	            final TextType sum = new TextType();
	            sum.getContent().add(comment.getBody());
	            if (comment.isHTML())
	            	sum.setType("html");
	            entry.setSummary(sum);
	            
	            //Set the entry title
	            final TextType title = new TextType();
	            // toString flattens the submitter's SimpleLiteral title and yields an empty name
	            // when it is null or empty; the submitter itself must be non-null.
	            title.getContent().add("Comment from " + toString(comment.getSubmitter().getTitle()) + " at " + comment.getLastModified());
	            entry.setTitle(title);
	            
	            aEntries[i] = entry;
	        }
	        final List<LinkType> links = new ArrayList<LinkType>();
	        // A new LinkType is assigned to the variable for the second link, so the up link
	        // already in the list is not altered.
	        LinkType link = new LinkType();
	        link.setHref(historyRef.getHref());
	        link.setRel("up");
	        link.setTitle("State History");
	        links.add(link);
	        link = new LinkType();
	        // No separator is added after baseURI, so it needs its trailing slash; base B/ and
	        // comments href a/b give B/mobile/postComment.jsp?commentsUrl=../a/b, with no URL
	        // encoding of the href.
	        link.setHref(baseURI + "mobile/postComment.jsp?commentsUrl=../" + JAXBLinksUtil.getCommentsLink(historyRef).getHref());
	        link.setRel("postForm");
	        link.setTitle("Add Comment");
	        links.add(link);
	        final XMLGregorianCalendar l = getXMLCalendar(Calendar.getInstance().getTime());
	        // Passes the two extra links and an empty attribute map to the full array overload.
	        final FeedType ft = createAtomFeed(aEntries, "Comment Feed", feedURL, baseURI, l, links, Collections.<QName, String> emptyMap());
	        
	        return ft;
	    }	 

	 /**
	  * Builds the header from lastUpdated, adds one entry per asset entry and sets updated to the
	  * newest entry time, or to now if none has one. The asset entries are then cleared from the
	  * caller's SearchResult, and the stripped result is attached as an extension element so its
	  * other fields travel with the feed.
	  */
	 public static FeedType createAtomFeed (final SearchResult sr, String feedName, String feedURL, Calendar lastUpdated,
	            final String base, final SerializationFormat sf) {
	        // lastUpdated must not be null; its time also feeds the feed id built inside
	        // createFeedType.
	        final FeedType feed = createFeedType(feedURL, feedName, getXMLCalendar(lastUpdated.getTime()), base);
	        XMLGregorianCalendar d = null;
	        for (int i=0; i < sr.getAssetEntry().size(); i++ ) {
	            final EntryType entry = createAtomEntry(sr.getAssetEntry().get(i), base, sf);
	            // compare returns DatatypeConstants.GREATER when the entry time is later, so the
	            // greater-than-zero test keeps the maximum; INDETERMINATE is also positive, so an
	            // entry whose order cannot be decided replaces the current value too.
	            if (entry.getUpdated() != null) {
	                if (d == null) {
	                    d = entry.getUpdated().getValue();
	                }
	                else if (entry.getUpdated().getValue().compare(d) > 0) {
	                    d = entry.getUpdated().getValue();
	                }
	            }
	            feed.getEntry().add(entry);
	        }
	        if (d == null) {
	            d = getXMLCalendar(Calendar.getInstance().getTime());
	        }
	        // getUpdated is non-null here because createFeedType sets it whenever its calendar is
	        // non-null; getXMLCalendar returns null only if the datatype factory cannot be
	        // created.
	        feed.getUpdated().setValue(d);
	        
	        // Clearing must come after the loop, which reads getAssetEntry by index.
	        sr.getAssetEntry().clear();
	        feed.getAny().add(new ObjectFactory().createSearchResult(sr));
	        
	        return feed;
	    }
	 
	/**
	 * This method will encode the given URL by encoding each segment separately
	 * 
	 * @param url
	 * @return
	 */
	public static String encodeURL(String url) 
	{
		// If the string parses as a URL, the text before the path is copied and only path segments
		// are encoded; otherwise the whole string is split on slashes. Each token gets a leading
		// slash, so empty segments vanish and a trailing slash is dropped: an http URL with host h
		// and path /a b/c/ gives the prefix up to h plus /a%20b/c, and a relative a/b c gives
		// /a/b%20c.
		StringBuffer s = new StringBuffer();
        StringTokenizer st;
        try {
            URL u = new URL(url);
            String p =  u.getPath();
            // With an empty path, as for a URL ending right after the host, no prefix is copied
            // and no tokens follow, so the result is empty; an empty input also gives an empty
            // string.
            if (p.length() > 0) {
                // The prefix ends where the path text first occurs, which for an ordinary URL is
                // right after the authority.
                int idx = url.indexOf(p);
                s.append(url.substring(0,idx));
            }
            st = new StringTokenizer(p, "/");
            
        }catch(MalformedURLException e) {
            st = new StringTokenizer(url, "/");
        }
        while (st.hasMoreElements()) {
            s.append("/");
            s.append(urlEncode(st.nextToken()));
        }
        
        return s.toString();      
	}

	    /**
	     * Convenience form with no extra links and no extra attributes.
	     */
	    public static FeedType createAtomFeed (final EntryType[] entries, final String feedName, final String feedURL, final String base, final XMLGregorianCalendar lastUpdated) {
	        return createAtomFeed(entries, feedName, feedURL, base, lastUpdated, Collections.<LinkType> emptyList(), Collections.<QName, String> emptyMap());
	    }

	    /**
	     * Builds the header with createFeedType, sets updated to the latest entry updated time or
	     * the current time when no entry has one, then appends the entries in array order.
	     * lastUpdated therefore shapes only the feed id; the updated value is overwritten in every
	     * case.
	     */
	    public static FeedType createAtomFeed (final EntryType[] entries, final String feedName, final String feedURL, final String base, final XMLGregorianCalendar lastUpdated, final List<LinkType> links, final Map<QName, String> otherAttributes) {
	        final FeedType feed = createFeedType(feedURL, feedName, lastUpdated, base, links, otherAttributes);
	        XMLGregorianCalendar d = null;
	        for (int i=0; i < entries.length; i++ ) {
	            // Entries with no updated element or a null value inside it are skipped; entry
	            // times 10:00, 12:00 and none give 12:00.
	            if (entries[i].getUpdated() != null && entries[i].getUpdated().getValue() != null) {
	                if (d == null) {
	                    d = entries[i].getUpdated().getValue();
	                }
	                else if (entries[i].getUpdated().getValue().compare(d) > 0) {
	                    d = entries[i].getUpdated().getValue();
	                }
	            }
	        }
	        if (d == null) {
	            d = getXMLCalendar(Calendar.getInstance().getTime());
	        }
	        // Needed when lastUpdated was null, because createFeedType then adds no updated
	        // element.
	        if (feed.getUpdated() == null) {
	            feed.setUpdated(new DateTimeType());
	        }
	        feed.getUpdated().setValue(d);
	        for (int i=0; i < entries.length; i++ ) {
	            feed.getEntry().add(entries[i]);
	        }
	        return feed;
	    }

	    /**
	     * Header-only form with no extra links or attributes.
	     */
	    public static FeedType createFeedType(final String url, String name, final XMLGregorianCalendar update, final String base) {
	        return createFeedType(url, name, update, base, Collections.<LinkType> emptyList(), Collections.<QName, String> emptyMap());
	    }
	    
	    /**
	     * Builds a feed header: generator from the URL host, title, id, xml:base, a self link with
	     * alternate links for the other formats, then caller links and attributes, and finally
	     * updated. Whether the WML or the XML form is self depends on whether the encoded URL ends
	     * in .wml.
	     */
	    public static FeedType createFeedType(final String url, String name, final XMLGregorianCalendar update, final String base, final List<LinkType> otherLinks, final Map<QName,String> otherAttributes) {
	        final FeedType feed = new FeedType();
	        
	        // A URL that does not parse leaves the host empty, so the generator value ends in :()
	        // and the feed is still built.
	        String server="";
	        try{
	        	URL u=new URL(url);
	        	server=u.getHost();
	        }
	        catch (final MalformedURLException e){}
	        		
	        final GeneratorType gen = new GeneratorType();
	        gen.setValue(RAMfeedID+":("+server+")" );
	        feed.setGenerator(gen);
	        
	        final TextType tt = new TextType();
	        tt.getContent().add(name);
	        feed.setTitle(tt);

	        // The id and all links use the segment-encoded form of url rather than the raw string.
	        String feedURL = encodeURL(url);
	        if (update != null) {
	            // No update calendar means no id; getCalendar turns it back into a Calendar in the
	            // XML value's own offset for formatting.
	            feed.setId(getFeedID(feedURL, getCalendar(update)));
	        }
	        
	        feed.setBase(base);
	        
	        // A .wml URL is self with the XHTML type and gets an .xml alternate; any other URL is
	        // self as text/xml with a .wml alternate. The alternates swap the extension via
	        // JAXBLinksUtil.removeExtension.
	        if( feedURL.endsWith(".wml") ) 
	        {
	        	LinkType link2 = new LinkType();
	            link2.setHref(feedURL);
	            link2.setRel("self");
	            link2.setType("application/xhtml+xml");
	            feed.getLink().add(link2);
	            
	            LinkType link = new LinkType();
	            String xmlURL = JAXBLinksUtil.removeExtension(feedURL) + ".xml";
	            link.setHref(xmlURL);
	            link.setRel("alternate");
	            link.setType("text/xml");
	            feed.getLink().add(link);
	        }
	        else
	        {
	            LinkType link2 = new LinkType();
	            link2.setHref(feedURL);
	            link2.setRel("self");
	            link2.setType("text/xml");
	            feed.getLink().add(link2);
	            
	            LinkType link3 = new LinkType();
	            String wapURL = JAXBLinksUtil.removeExtension(feedURL) + ".wml";
	            link3.setHref(wapURL);
	            link3.setRel("alternate");
	            link3.setType("application/xhtml+xml");
	            feed.getLink().add(link3);
	        }
            // The JSON alternate is added after either branch, so every feed header has one.
            LinkType link4 = new LinkType();
            String jsonURL = JAXBLinksUtil.removeExtension(feedURL) + ".json";
            link4.setHref(jsonURL);
            link4.setRel("alternate");
            link4.setType("application/json");
            feed.getLink().add(link4);
	   
	        // Caller links come after the generated ones; null or empty lists and maps are
	        // ignored.
	        if (otherLinks != null && !otherLinks.isEmpty()) {
	            feed.getLink().addAll(otherLinks);
	        }
	        if (otherAttributes != null && !otherAttributes.isEmpty()) {
	            feed.getOtherAttributes().putAll(otherAttributes);
	        }
	        if (update != null) {
	            final DateTimeType dt = new DateTimeType();
	            dt.setValue(update);
	            feed.setUpdated(dt);
	        }
	        return feed;
	    }

	/**
	 * Copies dbid, name and description into the common data type; no other fields are carried
	 * over.
	 */
	public static CommunityInformation getCommonCommunity (final Community community) {
		CommunityInformation commonCommunity = new com.ibm.ram.common.data.CommunityInformation();
		commonCommunity.setId(community.getDbid());
		commonCommunity.setName(community.getName());
		commonCommunity.setDescription(community.getDescription());
		return commonCommunity;
	}
	
	/**
	 * Without a loaded value only id and name are recovered: the id is parsed from the identifier
	 * JAXBLinksUtil takes from the link, so a non-numeric identifier throws NumberFormatException,
	 * and the name is the link title flattened by toString.
	 */
	public static CommunityInformation getCommonCommunity (final Link<Community> communityRef){
		if (communityRef.getValue()==null){
			CommunityInformation commonCommunity = new com.ibm.ram.common.data.CommunityInformation();
			commonCommunity.setId(Integer.parseInt(JAXBLinksUtil.getCommunityIdentifier(communityRef)));
			commonCommunity.setName(toString(communityRef.getTitle()));
			return commonCommunity;
		}
		return getCommonCommunity(communityRef.getValue());
	}
	
	/**
	 * Reverse mapping; the identifier is the numeric id as text, so id 42 gives identifier "42".
	 */
	public static Community getCommunity (final CommunityInformation commonCommunity) {
		Community community = new Community();
		community.setDbid(commonCommunity.getId());
		community.setIdentifier(Integer.toString(commonCommunity.getId()));
		community.setName(commonCommunity.getName());
		community.setDescription(commonCommunity.getDescription());
		return community;
	}
	
	/**
	 * An image URL starting with a slash loses that one slash, so /img/u.png becomes img/u.png;
	 * other values, null included, are copied as they are.
	 */
	public static User getUser (final UserInformation iUser) {
		User user = new User();
		user.setAnonymous(iUser.isAnonymous());
		user.setEmail(iUser.getEmail());
		user.setIdentifier(iUser.getUid());
		if (iUser.getImageURL() != null && iUser.getImageURL().startsWith("/"))
			user.setImageURL(iUser.getImageURL().substring(1));
		else
			user.setImageURL(iUser.getImageURL());
		user.setName(iUser.getName());
		user.setPhone(iUser.getPhone());
		user.setRegistered(iUser.isRegistered());
		return user;
	}

	/**
	 * Reverse mapping; the image URL is copied unchanged, so a slash removed by the other
	 * direction is not restored.
	 */
	public static UserInformation getUser (final User iUser) {
		UserInformation user = new UserInformation();
		user.setAnonymous(iUser.isAnonymous());
		user.setEmail(iUser.getEmail());
		user.setUid(iUser.getIdentifier());
		user.setImageURL(iUser.getImageURL());
		user.setName(iUser.getName());
		user.setPhone(iUser.getPhone());
		user.setRegistered(iUser.isRegistered());
		return user;
	}
	
	/**
	 * The community link holds only a new Community carrying the name, with no href set;
	 * getCommunity on the input must not be null.
	 */
	public static UserGroup getUserGroup(final UserGroupInformation iUserGroup) {
		UserGroup userGroup = new UserGroup();
		userGroup.setName(iUserGroup.getName());
		userGroup.setIdentifier(Integer.toString(iUserGroup.getId()));
		Community community = new Community();
		community.setName(iUserGroup.getCommunity().getName());
		Link<Community> link = new Link<Community>();
		link.setValue(community);
		userGroup.setCommunity(link);
		return userGroup;
	}

    /**
     * Entry for a generic Resource: its title, self and alternate links both pointing at its about
     * URI, and the element itself as XML content. No id, summary or updated time is set, so feeds
     * built from these entries stamp the current time.
     */
    public static EntryType createAtomEntry (final JAXBElement<Resource> element) {
        final EntryType entry = new EntryType();
        final Resource resource = element.getValue();
        entry.setBase(resource.getBase());
        final TextType t = new TextType();
        t.getContent().add(resource.getTitle());
        entry.setTitle(t);
        
        final LinkType self = new LinkType();
        self.setHref(resource.getAbout());
        self.setRel("self");
        self.setType("application/xml");
        entry.getLink().add(self);
        
        final LinkType alt = new LinkType();
        alt.setHref(resource.getAbout());
        alt.setRel("alternate");
        alt.setType("text/xml");
        entry.getLink().add(alt);
        
        final ContentType content = new ContentType();
        content.setBase(resource.getBase());
        content.setType("application/xml");
        // Adds the caller's JAXBElement itself, keeping its element name for marshalling.
        content.getContent().add(element);
        entry.setContent(content);
        return entry;
    }

	/**
	 * Alternate link from JAXBLinksUtil, identifier as id, name as title, last modified time as
	 * updated, a contact summary and the wrapped user as content. The schema, attribute, type,
	 * community and group overloads below follow this shape, using the description as summary.
	 */
	public static EntryType createAtomEntry (final User user, final String base) {
		final EntryType entry = new EntryType();
		// A null base leaves the entry's xml:base unset, while the content's base is still
		// assigned the same null.
		if (base != null)
			entry.setBase(base);
		final Link<User> uLink = JAXBLinksUtil.getLink(user);
		LinkType link = new LinkType();
		link.setHref(uLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(user.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(user.getName());
		entry.setTitle(t);
		
		final DateTimeType dt = new DateTimeType();
		dt.setValue(user.getLastModified());
		entry.setUpdated(dt);
		
		final TextType summary = new TextType();
		// Missing email or phone values print as the word null through string concatenation.
		summary.getContent().add("email: " + user.getEmail() + ", phone: " + user.getPhone());
		entry.setSummary(summary);
		
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createUser(user));
		entry.setContent(content);
		
		return entry;
	}
	
	/**
	 * Same shape as the user entry, with the schema name as title and its description as summary.
	 */
	public static EntryType createAtomEntry (final CategorySchema schema, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		final Link<CategorySchema> sLink = JAXBLinksUtil.getLink(schema);
		LinkType link = new LinkType();
		link.setHref(sLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(schema.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(schema.getName());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(schema.getLastModified());
		entry.setUpdated(dt);
		final TextType summary = new TextType();
		summary.getContent().add(schema.getDescription());
		entry.setSummary(summary);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createCategorySchema(schema));
		entry.setContent(content);
		return entry;
	}
	
	/**
	 * Same shape, for an asset attribute, wrapped by createAssetAttribute as content.
	 */
	public static EntryType createAtomEntry (final AssetAttribute attribute, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		final Link<AssetAttribute> aLink = JAXBLinksUtil.getLink(attribute);
		LinkType link = new LinkType();
		link.setHref(aLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(attribute.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(attribute.getName());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(attribute.getLastModified());
		entry.setUpdated(dt);
		final TextType summary = new TextType();
		summary.getContent().add(attribute.getDescription());
		entry.setSummary(summary);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createAssetAttribute(attribute));
		entry.setContent(content);
		return entry;
	}
	
	/**
	 * Same shape, for an asset type, wrapped by createAssetType as content.
	 */
	public static EntryType createAtomEntry (final AssetType type, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		final Link<AssetType> tLink = JAXBLinksUtil.getLink(type);
		LinkType link = new LinkType();
		link.setHref(tLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(type.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(type.getName());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(type.getLastModified());
		entry.setUpdated(dt);
		final TextType summary = new TextType();
		summary.getContent().add(type.getDescription());
		entry.setSummary(summary);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createAssetType(type));
		entry.setContent(content);
		return entry;
	}
	
	/**
	 * Same shape, for a community; its identifier string becomes the entry id.
	 */
	public static EntryType createAtomEntry (final Community community, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		final Link<Community> cLink = JAXBLinksUtil.getLink(community);
		LinkType link = new LinkType();
		link.setHref(cLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(community.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(community.getName());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(community.getLastModified());
		entry.setUpdated(dt);
		final TextType summary = new TextType();
		summary.getContent().add(community.getDescription());
		entry.setSummary(summary);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createCommunity(community));
		entry.setContent(content);
		return entry;
	}
	
	/**
	 * Same shape, for a user group, wrapped by createUserGroup as content.
	 */
	public static EntryType createAtomEntry (final UserGroup userGroup, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		final Link<UserGroup> uLink = JAXBLinksUtil.getLink(userGroup);
		LinkType link = new LinkType();
		link.setHref(uLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		id.setValue(userGroup.getIdentifier());
		entry.setId(id);
		final TextType t = new TextType();
		t.getContent().add(userGroup.getName());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(userGroup.getLastModified());
		entry.setUpdated(dt);
		final TextType summary = new TextType();
		summary.getContent().add(userGroup.getDescription());
		entry.setSummary(summary);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createUserGroup(userGroup));
		entry.setContent(content);
		return entry;
	}

	/**
	 * Same fields as the other type overloads, with the summary set before the title; the order
	 * does not change the marshalled element order.
	 */
	public static EntryType createAtomEntry (final Policy policy, final String base) {
        final EntryType entry = new EntryType();
        if (base != null)
            entry.setBase(base);
        final Link<Policy> pLink = JAXBLinksUtil.getLink(policy);
        final LinkType link = new LinkType();
        link.setHref(pLink.getHref());
        link.setRel("alternate");
        link.setType("text/xml");
        entry.getLink().add(link);
        final IdType id = new IdType();
        id.setValue(policy.getIdentifier());
        entry.setId(id);
        final TextType sum = new TextType();
        sum.getContent().add(policy.getDescription());
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(policy.getName());
        entry.setTitle(t);
        
        final DateTimeType dt = new DateTimeType();
        dt.setValue(policy.getLastModified());
        entry.setUpdated(dt);
        
        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        content.getContent().add(new ObjectFactory().createPolicy(policy));
        entry.setContent(content);
        return entry;
    }
	
	/**
	 * The link comes from the asset's link combined with the artifact. The id is path/name, or
	 * just the name when the path is null or empty: path docs and name a.txt give docs/a.txt. The
	 * summary is the name, followed by " - " and the label when a label is present.
	 */
	public static EntryType createAtomEntry (final Asset asset, final Artifact artifact, final String base, final String extension) {
		final EntryType entry = new EntryType();
		if (base != null) {
			entry.setBase(base);
		}
		final Link<Asset> assetRef = JAXBLinksUtil.getLink(asset);
		final Link<Artifact> aLink = JAXBLinksUtil.getLink(assetRef, artifact);
		LinkType link = new LinkType();
		link.setHref(aLink.getHref());
		link.setRel("alternate");
		link.setType("text/xml");
		entry.getLink().add(link);
		final IdType id = new IdType();
		final String idString = isEmptyString(artifact.getPath()) ? artifact.getName() : artifact.getPath() + "/" + artifact.getName(); 
		id.setValue(idString);
		entry.setId(id);
		final TextType sum = new TextType();
		if (artifact.getLabel() != null) {
			sum.getContent().add(artifact.getName() + " - " + artifact.getLabel());
		}
		else {
			sum.getContent().add(artifact.getName());
		}
		entry.setSummary(sum);
		final TextType t = new TextType();
		// The title is the raw path, which may be null or empty for an artifact at the top level.
		t.getContent().add(artifact.getPath());
		entry.setTitle(t);
		final DateTimeType dt = new DateTimeType();
		dt.setValue(artifact.getLastModified());
		entry.setUpdated(dt);
		final ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createArtifact(artifact));
		entry.setContent(content);
		return entry;
	}
	
	/**
	 * Resolves the lifecycle's link through its community, then builds the entry from that link.
	 */
	public static EntryType createAtomEntry (final Lifecycle lifecycle, final String base) {
		final Link<Lifecycle> jaxLink = JAXBLinksUtil.getLink(lifecycle.getCommunity(), lifecycle);
		return createAtomEntry(jaxLink, base);
	}
	
	/**
	 * The link must carry a loaded lifecycle; its href becomes the alternate link.
	 */
	public static EntryType createAtomEntry (final Link<Lifecycle> jaxLink, final String base) {
	    final EntryType entry = new EntryType();
	    if (base != null) {
	        entry.setBase(base);
	    }
	    final Lifecycle lifecycle = jaxLink.getValue();
        final LinkType link = new LinkType();
        link.setHref(jaxLink.getHref());
        link.setRel("alternate");
        link.setType("text/xml");
        entry.getLink().add(link);
        final IdType id = new IdType();
        id.setValue(lifecycle.getIdentifier());
        entry.setId(id);
        final TextType sum = new TextType();
        sum.getContent().add(lifecycle.getDescription());
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(lifecycle.getName());
        entry.setTitle(t);
        final DateTimeType dt = new DateTimeType();
        dt.setValue(lifecycle.getLastModified());
        entry.setUpdated(dt);
        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        content.getContent().add(new ObjectFactory().createLifecyle(lifecycle));
        entry.setContent(content);
        return entry;
	}
	
	/**
	 * Unlike the other overloads, the alternate href is built here from the identifier, not by
	 * JAXBLinksUtil, and no updated element is set, so a feed of workflows stamps the current
	 * time.
	 */
	public static EntryType createAtomEntry (final Workflow workflow, final String base) {
		final EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
		
		final LinkType link = new LinkType();
        link.setHref("/internal/workflows/" + workflow.getIdentifier());
        link.setRel("alternate");
        link.setType("text/xml");
        entry.getLink().add(link);
        
    	final IdType id = new IdType();
        id.setValue(workflow.getIdentifier());
        entry.setId(id);
        
        final TextType sum = new TextType();
        sum.getContent().add(workflow.getDescription());
        entry.setSummary(sum);
        
        final TextType t = new TextType();
        t.getContent().add(workflow.getName());
        entry.setTitle(t);
        
        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        final JAXBElement<Workflow> workflowElement = new ObjectFactory().createWorkflow(workflow);
        content.getContent().add(workflowElement);
        entry.setContent(content);
	    return entry;
	}
	
	/**
	 * Links depend on the format. For any format but WML, self is the asset's HTML page, with XML,
	 * JSON and WML alternates. For WML, self and a text/html alternate both point at the .wml URL.
	 * The JSON and WML hrefs replace the asset href's extension via removeExtension.
	 */
	public static EntryType createAtomEntry (final SearchResultEntry re, final String base, final SerializationFormat sf) {
		EntryType entry = new EntryType();
		if (base != null)
			entry.setBase(base);
        
		if (sf!=SerializationFormat.WML)
		{
	        LinkType link = new LinkType();
	        link.setHref(re.getAsset().getHtmlRef());
	        link.setRel("self");
	        link.setType("text/html");
	        entry.getLink().add(link);
		
	        
	        LinkType link2 = new LinkType();
	        link2.setHref(re.getAsset().getHref());
	        link2.setRel("alternate");
	        link2.setType("text/xml");
	        entry.getLink().add(link2);
	        
            LinkType link3 = new LinkType();
            String jsonURL = JAXBLinksUtil.removeExtension(re.getAsset().getHref()) + ".json";
            link3.setHref(jsonURL);
            link3.setRel("alternate");
            link3.setType("application/json");
            entry.getLink().add(link3);

            
	        LinkType wmlLink = new LinkType();
	        String wapURL = JAXBLinksUtil.removeExtension(re.getAsset().getHref()) + ".wml";
	        wmlLink.setHref(wapURL);
	        wmlLink.setRel("alternate");
	        wmlLink.setType("application/xhtml+xml");
	        entry.getLink().add(wmlLink);
		}
		
		else
		{
		    
	        LinkType wmlLink = new LinkType();
	        String wapURL = JAXBLinksUtil.removeExtension(re.getAsset().getHref()) + ".wml";
	        wmlLink.setHref(wapURL);
	        wmlLink.setRel("self");
	        wmlLink.setType("application/xhtml+xml");
	        entry.getLink().add(wmlLink);
	        
	        final LinkType link = new LinkType();
	        link.setHref(wapURL);
	        link.setRel("alternate");
	        link.setType("text/html");
	        entry.getLink().add(link);
		}

		final IdType id = new IdType();
		// The id joins GUID and version with a slash, so GUID g1 and version 1.0 give g1/1.0.
		id.setValue(re.getAsset().getId().getGUID() + "/" + 
				re.getAsset().getId().getVersion());
		entry.setId(id);
		final TextType sum = new TextType();
		sum.getContent().add(toString(re.getAsset().getDescription()));
		entry.setSummary(sum);
		final TextType t = new TextType();
		// The title adds the version in brackets, so title My Asset at version 1.0 gives My Asset
		// [1.0].
		String title = toString(re.getAsset().getTitle()) + " [" + re.getAsset().getId().getVersion() + "]";
		t.getContent().add(title);
		entry.setTitle(t);
		
		DateTimeType dt = new DateTimeType();
		dt.setValue(re.getAsset().getLastModified());
		entry.setUpdated(dt);

		ContentType content = new ContentType();
		content.setBase(base);
		content.setType("application/xml");
		content.getContent().add(new ObjectFactory().createSearchEntry(re));
		entry.setContent(content);
		
		// One author element holds a name for every owner, taken from each owner link's title;
		// with no owners an empty author is still added.
		PersonType p = new PersonType();
		for(Link<User> l:re.getAsset().getOwners()) {
			p.getNameAndUriAndEmail().add(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createPersonTypeName(toString(l.getTitle())));
		}
		entry.getAuthor().add(p);
		
		return entry;
	}
	
	
    /**
     * Like the search-result entry but built from the asset itself; base serves as xml:base and
     * also as the single text/html alternate link target.
     */
    public static EntryType createOSLCAtomEntry (final Asset a, final String base) {
        final EntryType entry = new EntryType();
        if (base != null)
            entry.setBase(base);
        
        
        final LinkType link = new LinkType();
        link.setHref(base);
        link.setRel("alternate");
        link.setType("text/html");
        entry.getLink().add(link);

        
        final IdType id = new IdType();
        id.setValue(a.getId().getGUID() + "/" + 
                a.getId().getVersion());
        entry.setId(id);
        final TextType sum = new TextType();
        sum.getContent().add(toString(a.getDescription()));
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(toString(a.getTitle()));
        entry.setTitle(t);
        
        final DateTimeType dt = new DateTimeType();
        dt.setValue(a.getLastModified());
        entry.setUpdated(dt);

        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        content.getContent().add(new ObjectFactory().createAsset(a));
        entry.setContent(content);
        
        final PersonType p = new PersonType();
        for(Link<User> l:a.getOwners()) {
            p.getNameAndUriAndEmail().add(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createPersonTypeName(toString(l.getTitle())));
        }
        entry.getAuthor().add(p);
        
        return entry;
    }

    /**
     * An asset entry with no links; the content's xml:base is the asset's own href while the
     * entry's base is the given base.
     */
    public static EntryType createAtomEntry (final Asset a, final String base) {
        final EntryType entry = new EntryType();
        if (base != null)
            entry.setBase(base);
        final IdType id = new IdType();
        id.setValue(a.getId().getGUID() + "/" + 
                a.getId().getVersion());
        entry.setId(id);
        final TextType sum = new TextType();
        sum.getContent().add(toString(a.getDescription()));
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(toString(a.getTitle()));
        entry.setTitle(t);
        
        final DateTimeType dt = new DateTimeType();
        dt.setValue(a.getLastModified());
        entry.setUpdated(dt);

        final ContentType content = new ContentType();
        content.setBase(a.getHref());
        content.setType("application/xml");
        content.getContent().add(new ObjectFactory().createAsset(a));
        entry.setContent(content);
        
        final PersonType p = new PersonType();
        for(Link<User> l:a.getOwners()) {
            p.getNameAndUriAndEmail().add(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createPersonTypeName(toString(l.getTitle())));
        }
        entry.getAuthor().add(p);
        
        return entry;
    }


    /**
     * Entry for the other asset model: the caller's links are copied in, so the list must not be
     * null; the summary is the subject and authors are contributor values. A null modified date
     * becomes the current time through getXMLCalendar.
     */
    public static EntryType createAtomEntry (final org.melmezo.asset.internal.Asset a, final List<LinkType> links, final String base) {
        final EntryType entry = new EntryType();
        if (base != null)
            entry.setBase(base);
        
        
        entry.getLink().addAll(links);
        
        final IdType id = new IdType();
        id.setValue(a.getId().getGUID() + "/" + 
                a.getId().getVersion());
        entry.setId(id);
        final TextType sum = new TextType();
        sum.getContent().add(a.getSubject());
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(a.getTitle());
        entry.setTitle(t);
        
        final DateTimeType dt = new DateTimeType();
        dt.setValue(getXMLCalendar(a.getModified()));
        entry.setUpdated(dt);

        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        content.getContent().add(new org.melmezo.asset.internal.ObjectFactory().createAsset(a));
        entry.setContent(content);
        
        final PersonType p = new PersonType();
        for(ResourceRef l:a.getContributors()) {
            p.getNameAndUriAndEmail().add(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createPersonTypeName(l.getValue()));
        }
        entry.getAuthor().add(p);
        
        return entry;
    }

    /**
     * base is the entry's xml:base, alternate link and id, so each relationship entry needs its
     * own base to get a distinct id.
     */
    public static EntryType createAtomEntry (final RelationshipLink relationship, final Asset a, final String base) {
        final EntryType entry = new EntryType();
        entry.setBase(base);
        
        
        final LinkType link = new LinkType();
        link.setHref(base);
        link.setRel("alternate");
        link.setType("text/html");
        entry.getLink().add(link);
        
        final IdType id = new IdType();
        id.setValue(base);
        entry.setId(id);
        final TextType sum = new TextType();
        // The summary joins the asset title, the relationship title and the related asset name
        // with slashes.
        sum.getContent().add(a.getTitle() + "/" + relationship.getTitle() + "/" + relationship.getRelationship().getAssetName());
        entry.setSummary(sum);
        final TextType t = new TextType();
        t.getContent().add(toString(relationship.getTitle()));
        entry.setTitle(t);
        
        final DateTimeType dt = new DateTimeType();
        dt.setValue(a.getLastModified());
        entry.setUpdated(dt);

        final ContentType content = new ContentType();
        content.setBase(base);
        content.setType("application/xml");
        // The relationship object is added to the content directly, not wrapped in a JAXBElement
        // as the other overloads do.
        content.getContent().add(relationship);
        entry.setContent(content);
        
        final PersonType p = new PersonType();
        for(Link<User> l:a.getOwners()) {
            p.getNameAndUriAndEmail().add(new com.ibm.ram.internal.jaxb.atom.ObjectFactory().createPersonTypeName(toString(l.getTitle())));
        }
        entry.getAuthor().add(p);
        
        return entry;
    }

	
	/**
	 * A null value gives an empty literal, which toString turns back into an empty string.
	 */
	public static SimpleLiteral getSimpleLiteral(final String value){
		final SimpleLiteral sl = new SimpleLiteral();
		if (value !=null)
		sl.getContent().add(value);
		return sl;
	}
	
	/**
	 * Null, a null content list or an empty one give an empty string; several parts are joined
	 * with no separator, so parts a and b give ab.
	 */
	public static String toString(final SimpleLiteral l){
		if (l == null || l.getContent() == null || l.getContent().size() <= 0) 
			return "";
		else if (l.getContent().size() > 1) {
			final StringBuffer s = new StringBuffer();
			for (int i=0; i < l.getContent().size(); i++) {
				s.append(l.getContent().get(i).toString());
			}
			return s.toString();
		}
		else {
			return l.getContent().get(0).toString();
		}
	}
	
	/**
	 * Once a workflow is loaded in a way where child sub-hierarchies are not included,
	 * this method correctly sets the hierarchal references.  If the referenced
	 * hierarchy was not loaded itself in a similar manner, the link for the child entity
	 * will be created but its value will still be null.
	 * @param lifecycle
	 * @param workflow
	 */
	public static void setWorkflow(final Lifecycle lifecycle, final Workflow workflow){
		// Each state configuration's state is matched to a workflow state by identifier and
		// relinked; every exit condition of that configuration then points at the same state link
		// and gets its action link rebuilt from the matching workflow action. Unmatched states and
		// actions keep their old links.
		final Link<Workflow> workflowRef = JAXBLinksUtil.getLink(workflow);
		lifecycle.setWorkflow(workflowRef);

		for(final StateConfiguration sConfig:lifecycle.getStateConfigurations()) {
			// The identifier is read from the existing link, which may hold no loaded value, and
			// must be non-null because equals is called on it.
			final String id = JAXBLinksUtil.getStateIdentifier(sConfig.getState());
			for (final State state:workflow.getStates()) {
				if (id.equals(state.getIdentifier())) {
					final Link<State> stateRef = JAXBLinksUtil.getLink(state);
					sConfig.setState(stateRef);
					for (final ExitCondition eCondition:sConfig.getExitConditions()) {
						// Every exit condition of a matched configuration gets the new state link,
						// even when its action finds no match.
						eCondition.setState(stateRef);
						final String aId = JAXBLinksUtil.getActionIdentifier(eCondition.getAction());
						for(final Action action:workflow.getActions()) {
							if (aId.equals(action.getIdentifier())) {
								final Link<Action> actionRef = JAXBLinksUtil.getLink(action);
								eCondition.setAction(actionRef);
								// The first matching action wins; later actions with the same
								// identifier are ignored.
								break;
							}
						}
					}
					// Stops at the first matching state, so duplicate state identifiers later in
					// the list are never used.
					break;
				}
			}
		}
	}
	
	/**
	 * A null date gives the current time, since a new GregorianCalendar starts at now in the
	 * default zone. If the factory cannot be created the stack trace is printed and null is
	 * returned, so callers may store a null updated value.
	 */
	public static XMLGregorianCalendar getXMLCalendar (final Date d) {
		GregorianCalendar calendar = new GregorianCalendar();
		if (d != null) {
			calendar.setTime(d);
		}
		XMLGregorianCalendar c=null;
		try
        {
        c=getDateTypeFactory().newXMLGregorianCalendar(calendar);
        }
		catch (final DatatypeConfigurationException e)
        {
        e.printStackTrace();
        }
		return c;
	}
	
    /**
     * Returns null for null; the Date is the same instant whatever zone the XML value carries.
     */
    public static java.util.Date getDate (final XMLGregorianCalendar xc) {
        if (xc==null)
            return null;
        return xc.toGregorianCalendar().getTime();
        
    }

    /**
     * Unlike getDate there is no null check, so a null argument throws NullPointerException.
     */
    public static java.sql.Timestamp getTimestamp (final XMLGregorianCalendar xc) {
        return new Timestamp(xc.toGregorianCalendar().getTimeInMillis());
        
    }
    
    /**
     * The XML timezone is in minutes and becomes a fixed zone: +120 minutes gives 120 * 60 * 1000
     * = 7,200,000 ms. xc is also passed as the source of defaults for any fields it leaves
     * undefined.
     */
    public static Calendar getCalendar (final XMLGregorianCalendar xc) {
        final int gmtOffset = xc.getTimezone();
        final int gmtOffsetMS = gmtOffset * 60 * 1000;
        Calendar c = xc.toGregorianCalendar(new SimpleTimeZone(gmtOffsetMS,""), Locale.getDefault(), xc);
        return c;
        
    }
    
    
    /**
     * This method will do a URL encode of the given path by encoding each
     * segment separately. This is so segment separators (/) are not
     * encoded
     *  
     * @param path
     * @return
     */
    public static String urlEncodePathSegments(String path)
    {
        // One leading slash is dropped so the first segment is not empty; segments are rejoined
        // with slashes, so /a b/c gives a%20b/c. split drops trailing empty strings, losing a
        // trailing slash, while a doubled inner slash survives as //.
        if(path.startsWith("/"))
            path = path.substring(1);
        
        StringBuffer result = new StringBuffer();
        
        String[] segments = path.split("/");
        for(int i = 0; i < segments.length; i++)
        {
            result.append(urlEncode(segments[i]));
            if(i < (segments.length-1))
                result.append("/");
        }
        
        return result.toString();
    }

    /**
     * This method will do a URL decode of the given path by decoding each
     * segment separately. This is so segment separators (/) are kept
     * as they are
     *  
     * @param path
     * @return
     */
    public static String urlDecodePathSegments(String path)
    {
        // Mirror of the encoder; since segments are decoded one by one, a %2F inside a segment
        // becomes a slash that cannot be told apart from a separator, and plus signs become spaces
        // as URLDecoder applies form decoding.
        if(path.startsWith("/"))
            path = path.substring(1);
        
        StringBuffer result = new StringBuffer();
        
        String[] segments = path.split("/");
        for(int i = 0; i < segments.length; i++)
        {
            result.append(urlDecode(segments[i]));
            if(i < (segments.length-1))
                result.append("/");
        }
        
        return result.toString();
    }

	/**
	 * After the replacement a literal plus, already encoded as %2B, is untouched. UTF-8 is a
	 * charset every Java platform must support, so the fallback that returns the input unchanged
	 * is not reached in practice.
	 */
	public static String urlEncode (final String input) {
        try {
            String ret = URLEncoder.encode(input,"UTF-8");
            //URLEncoder encodes spaces with "+", replace them with "%20"
            ret = ret.replaceAll("\\+", "%20");
            return ret;
        }
        catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return input;
    }

	/**
	 * Hash code for a Link<T>, based on its href without extension
	 * @param link
	 * @return
	 */
	public static int getHashCode(final Link link) {
		// Hashes the extension-free href so it agrees with equals(Link, Object): links whose hrefs
		// differ only in extension hash alike, and a null normalized href gives 31.
		final int prime = 31;
		int result = 1;
		final String normHref = JAXBLinksUtil.removeExtension(link.getHref());
		result = prime * result + ((normHref == null) ? 0 : normHref.hashCode());
		return result;
	}
	
	/**
	 * Equal when both are the same class and their hrefs match after extensions are removed, with
	 * a null href equal only to another null one; link itself must not be null.
	 */
	public static boolean equals(final Link link, final Object link2) {
		if (link == link2) {
			return true;
		}
		if (link2 == null) {
			return false;
		}
		if (link.getClass() != link2.getClass()) {
			return false;
		}
		final String normHref = JAXBLinksUtil.removeExtension(link.getHref());
		final String otherNormHref = JAXBLinksUtil.removeExtension(((Link)link2).getHref());
		if (normHref == null) {
			if (otherNormHref != null) {
				return false;
			}
		}
		else if (!normHref.equals(otherNormHref)) {
			return false;
		}
		return true;
	}

	public static int getHashCode(final Lifecycle lifecycle) {
        final int prime = 31;
        int result = 1;
        // This hashes the href without its extension, as equals compares it, so two lifecycles
        // that differ only in extension hash alike.
        result = prime * result + ((lifecycle.getHref() == null) ? 0 : JAXBLinksUtil.removeExtension(lifecycle.getHref()).hashCode());
        return result;
    }
	
    /**
     * When this lifecycle's href is null it matches only another with a null href; otherwise
     * identifiers are compared, and this lifecycle's identifier must then be non-null.
     */
    public static boolean identifiersMatch(final Lifecycle lifecycle, final Object obj) {
        if (lifecycle == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (lifecycle.getClass() != obj.getClass()) {
            return false;
        }
        final Lifecycle other = (Lifecycle) obj;
        if (lifecycle.getHref()== null) {
            if (other.getHref() != null) {
                return false;
            }
        } else if (!lifecycle.getIdentifier().equals(other.getIdentifier())) {
            return false;
        }
        return true;
    }

	/**
	 * Compares hrefs with extensions removed, the same value getHashCode(Lifecycle) hashes, so
	 * equal lifecycles hash alike.
	 */
	public static boolean equals(final Lifecycle lifecycle, final Object obj) {
        if (lifecycle == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (lifecycle.getClass() != obj.getClass()) {
            return false;
        }
        final Lifecycle other = (Lifecycle) obj;
        if (lifecycle.getHref()== null) {
            if (other.getHref() != null) {
                return false;
            }
        } else if (!JAXBLinksUtil.removeExtension(lifecycle.getHref()).equals(JAXBLinksUtil.removeExtension(other.getHref()))) {
            return false;
        }
        return true;
	}

	/**
	 * Combines identifier and workflow hashes with the usual multiplier 31, over the same two
	 * fields equals(State) compares; both null give 31 * 31 = 961.
	 */
	public static int getHashCode(final State state) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((state.getIdentifier() == null) ? 0 : state.getIdentifier().hashCode());
        result = prime * result + ((state.getWorkflow() == null) ? 0 : state.getWorkflow().hashCode());
        return result;
    }
    
	/**
	 * Equal when class, identifier and workflow all match, with null matching only null in each
	 * field.
	 */
	public static boolean equals(final State state, final Object obj) {
        if (state == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (state.getClass() != obj.getClass()) {
            return false;
        }
        final State other = (State) obj;
        if (state.getIdentifier() == null) {
            if (other.getIdentifier() != null) {
                return false;
            }
        } else if (!state.getIdentifier().equals(other.getIdentifier())) {
            return false;
        }
        if (state.getWorkflow() == null) {
            if (other.getWorkflow() != null) {
                return false;
            }
        } else if (!state.getWorkflow().equals(other.getWorkflow())) {
            return false;
        }
        return true;
    }

	/**
	 * Hashes only the identifier, the single field equals(Workflow) compares; a null identifier
	 * gives 31.
	 */
	public static int getHashCode(final Workflow workflow) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((workflow.getIdentifier() == null) ? 0 : workflow.getIdentifier().hashCode());
        return result;
    }
	
	/**
	 * Equal when both have the same class and the same identifier, null matching only null.
	 */
	public static boolean equals(final Workflow workflow, final Object obj) {
        if (workflow == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (workflow.getClass() != obj.getClass()) {
            return false;
        }
        final Workflow other = (Workflow) obj;
        if (workflow.getIdentifier() == null) {
            if (other.getIdentifier() != null) {
                return false;
            }
        } else if (!workflow.getIdentifier().equals(other.getIdentifier())) {
            return false;
        }
        return true;
    }

	/**
	 * Same scheme as the state hash: identifier, then workflow, so it stays consistent with
	 * equals(Action).
	 */
	public static int getHashCode(final Action action) {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action.getIdentifier() == null) ? 0 : action.getIdentifier().hashCode());
        result = prime * result + ((action.getWorkflow() == null) ? 0 : action.getWorkflow().hashCode());
        return result;
    }

	/**
	 * Equal when class, identifier and workflow all match, with null matching only null in each
	 * field.
	 */
	public static boolean equals(final Action action, final Object obj) {
        if (action == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (action.getClass() != obj.getClass()) {
            return false;
        }
        final Action other = (Action) obj;
        if (action.getIdentifier() == null) {
            if (other.getIdentifier() != null) {
                return false;
            }
        } else if (!action.getIdentifier().equals(other.getIdentifier())) {
            return false;
        }
        if (action.getWorkflow() == null) {
            if (other.getWorkflow() != null) {
                return false;
            }
        } else if (!action.getWorkflow().equals(other.getWorkflow())) {
            return false;
        }
        return true;
    }

    /**
     * Null is returned as it is. A malformed escape such as a lone % makes URLDecoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static String urlDecode (final String input) {
        try {
            if (input==null)
                return input;
            return URLDecoder.decode(input,"UTF-8");
        }
        catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Copies onto fullArtifact only the fields the options select; the subject flag maps to the
     * label and the title flag to the name. Unselected fields keep their values, and a selected
     * field is copied even when it is null.
     */
    public static void partialUpdate(final Artifact fullArtifact, final Artifact partialArtifact, final ArtifactPropOptions partalUpdate)
    {
        if(partalUpdate.shouldLoadContent()){
        	fullArtifact.setContent(partialArtifact.getContent());
        }
        if(partalUpdate.shouldLoadMimeType()){
        	fullArtifact.setMimeType(partialArtifact.getMimeType());
        }
        if(partalUpdate.shouldLoadReference()){
        	fullArtifact.setReference(partialArtifact.getReference());
        }
        if(partalUpdate.shouldLoadSize()){
        	fullArtifact.setSize(partialArtifact.getSize());
        }
        if(partalUpdate.shouldLoadSubject()){
        	fullArtifact.setLabel(partialArtifact.getLabel());
        }
        if(partalUpdate.shouldLoadTitle()){
        	fullArtifact.setName(partialArtifact.getName());
        }
    }
    
    /**
     * Creates an xml:base from the requestURL, path (context) and uri.
     * 
     * @param requestURL
     * @param context
     * @param requestURI
     * @return
     */
    public static String computeBase(String requestURL, final String context, final String requestURI) {
    	// Every branch's result ends with a slash. Without a context the URI's length is cut from
    	// the end of the URL; with a context and a URI, the text before the URI gets the context;
    	// with a context and no URI, the URL is cut after the context's last occurrence.
    	String result;
        if (context == null || context.length() <= 0) {
        	// requestURI must be non-null and a suffix of requestURL: a URL ending in /x with URI
        	// /x leaves the scheme and host, then gains a slash.
        	final int idx = requestURL.length() - requestURI.length();
        	result = requestURL.substring(0, idx);
        }
        else if (requestURI != null) {
        	String contextPath = context;
        	// The cut is at the URI's first occurrence: a URL ending in /app/x with context /app
        	// and URI /app/x gives the scheme and host plus /app/.
        	final int idx = requestURL.indexOf(requestURI);
        	result = requestURL.substring(0, idx);	
        	if (!result.endsWith("/")) {
        		result += "/";
        	}
        	// A context of just / adds nothing, leaving the root with its trailing slash.
        	if (contextPath.startsWith("/")) {
        		if (contextPath.length() > 1)
        			contextPath = contextPath.substring(1);
        		else
        			contextPath = "";
        	}
        	result += contextPath;
        }
        else {
        	// lastIndexOf uses the final occurrence, so an earlier match of the context text
        	// elsewhere in the URL is not where the cut lands.
        	final int idx = requestURL.lastIndexOf(context) + context.length();
        	result = requestURL.substring(0, idx);	
        }
        if (!result.endsWith("/"))
        	result += "/";
        return result;
    }
    
    /**
     * Copies the status and localized message, then one trace element per stack frame of t, with
     * class, method, file and line; frames of causes are not added. t must not be null.
     */
    public static Error fillError (final int statusCode, final Throwable t) {
        final Error error = new Error();
        error.setStatusCode(statusCode);
        error.setMessage(t.getLocalizedMessage());
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        final StackTraceElement[] ste = t.getStackTrace();
        for (int i=0; i < ste.length; i++) {
            // Line numbers can be negative, which StackTraceElement uses when the line is unknown
            // or the method is native.
            Error.ErrorTraceElement ete = new Error.ErrorTraceElement(ste[i].getClassName(), ste[i].getMethodName(), ste[i].getFileName(), ste[i].getLineNumber());
            error.getTrace().add(ete);
        }
        return error;
    }
    
    /**
     * JSON goes through the shared Gson instance from JsonUtil; any other format marshals the
     * wrapped Error as XML. Any Throwable raised while serializing is caught and returned as a
     * fallback message string rather than thrown.
     */
    public static String serializeError (Error e, SerializationFormat format) {
        String result;
        try {
        if (format == SerializationFormat.JSON) {
            result = JsonUtil.getGson().toJson(e);
            
        }
        else {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final Marshaller m = getXMLMarshaller("http://jazz.net/xmlns/ecalm/ram/internal/v7.2");
            m.marshal(new com.ibm.ram.internal.jaxb.ObjectFactory().createError(e), out);
            // Decodes the bytes as UTF-8, the same encoding the marshaller declares.
            result = out.toString("UTF-8");
        }
        }
        catch (Throwable t) {
            result = "Error serializing real error (check the server log) " + t.getLocalizedMessage();
        }
        return result;
    }
}
