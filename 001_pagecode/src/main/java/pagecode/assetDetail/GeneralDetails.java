/*
 * Builds the data shown in the general details view of one asset. Most getters fill a null field
 * from the asset held by the base class on their first call, then return that cached value, so
 * most sections show the asset as it was when first read. This covers owners, up to three recent
 * discussion topics, an HTML classification table linking to faceted searches, related assets
 * grouped by relationship, ordered custom attributes, artifact thumbnail tiles, submit and policy
 * messages, the expiration date and gadget frames. Setting a new expiration date writes a metric
 * row at once. The tile list is rebuilt whenever the base class flags thumbnail artifacts as
 * modified. Action methods force a state change or open publishing.
 */
package pagecode.assetDetail;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ibm.fsearch.search.FacetSelection;
import com.ibm.ram.common.emf.ArtifactDetail;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.util.ArtifactAdapter;
import com.ibm.ram.common.util.AssetUtil;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.defaultprofile.Classification;
import com.ibm.ram.defaultprofile.ClassificationSchema;
import com.ibm.ram.defaultprofile.DescriptorGroup;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.defaultprofile.RelatedAsset;
import com.ibm.ram.defaultprofile.Solution;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.internal.common.util.ArtifactUtilities;
import com.ibm.ram.internal.common.util.FacetConverter;
import com.ibm.ram.opensocial.base.SecureToken;
import com.ibm.ram.opensocial.base.SecureTokenService;
import com.ibm.ram.problems.Forum;
import com.ibm.ram.problems.ProblemService;
import com.ibm.ram.problems.ProblemServiceFactoryImpl;
import com.ibm.ram.problems.Topic;
import com.ibm.ram.problems.TopicImpl;
import com.ibm.ram.problems.admin.ProblemTrackingAdminServiceFactory;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.AssetReviews;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.assets.IInternalAsset;
import com.ibm.ram.repository.audit.ActivityManager;
import com.ibm.ram.repository.audit.IAssetActivity;
import com.ibm.ram.repository.core.AssetRelationshipManager;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.export.ThumbnailManager;
import com.ibm.ram.repository.fsearch.assets.SearchNode;
import com.ibm.ram.repository.fsearch.util.ShadowAssetUtility;
import com.ibm.ram.repository.logging.PerformanceLoggingUtil;
import com.ibm.ram.repository.metrics.RepositoryMetricsManager;
import com.ibm.ram.repository.review.ReviewManager;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.AssetTypeCommunityRelationship;
import com.ibm.ram.repository.sdo.State;
import com.ibm.ram.repository.security.IInternalUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.RAMEntitlementException;
import com.ibm.ram.repository.web.DownloadUtilities;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.internal.services.AssetGadgetService;
import com.ibm.ram.repository.web.publish.PublishAssetHandler;
import com.ibm.ram.repository.web.publish.PublishUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * <p>
 * Represents data in the "General Details" Facet.
 * </p>
 * This class will contain a list of related assets, an overview (description
 * with images), custom attributes, categorization information, owners
 * and 3 discussion posts
 */
public class GeneralDetails extends AssetDetailBase {

  /**
   * Used for debug, warning and error output from the related-asset, thumbnail and annotation
   * code.
   */
  private static final Logger logger = Logger.getLogger(GeneralDetails.class);

  /**
   * Separate logger, named by PerformanceLoggingUtil, that receives the elapsed time of each
   * thumbnail tile build in getContentsWrappers.
   */
  private static final Logger PERFORMANCE_LOGGER = Logger.getLogger(PerformanceLoggingUtil.getLoggerName(GeneralDetails.class));

  /**
   * Cached type name; it stays null when the asset or its type is missing, so getType tries again
   * on every call in that case.
   */
  private String type;

  /**
   * Cached classification table; it stays null when there is nothing to show, which also hides the
   * section through isShowCategorizationSection.
   */
  private String classification;

  /**
   * Relationship groups sorted by display name, built once from relatedAssetMap; null until
   * getRelatedAssets finds related assets in the manifest.
   */
  private List relatedAssetsList;

  /**
   * Maps a relationship display name to its RelationshipTableEntry; filled by
   * addRelatedAssetToResultsMap and read once to build relatedAssetsList.
   */
  private Map relatedAssetMap;

  /**
   * Cached CustomAttributeEntry list, or the shared empty list when the manifest has no custom
   * attributes.
   */
  private List customAttributes;

  /**
   * At most three topics, newest first, with titles already cut to 25 characters plus an ellipsis.
   */
  private Topic[] discussionTopics;

  /**
   * Name of the target state, bound from the page and read by doForceStateChange.
   */
  private String fNewState;

  /**
   * Relationship type lookup, fetched on first use and kept for this bean.
   */
  private AssetRelationshipManager.AssetRelationTypesLookup relLookup;
  
  /**
   * Null means the expiration metric has not been read yet; initExpiration sets it, so it also
   * guards fExpirationDate.
   */
  private Boolean fHasExpirationDate;
  
  /**
   * Null until getEditExpirationDate decides from the request; updateExpireDate sets it back to
   * false to leave edit mode.
   */
  private Boolean fShowUpdateExpirationDate;
  
  /**
   * Timestamp from the first metric row of type 150 for the main asset, or the date the page last
   * set.
   */
  private Date fExpirationDate;
  
  /**
   * Description with relative artifact URLs made absolute, computed once.
   */
  private String description;
  
  private List<OwnerWrapper> owners;
  
  private List<DiscussionTopicWrapper> discussionTopicWrappers;
  
  /**
   * Copies uid and name from the user at construction, so the page reads plain strings and later
   * changes to the user object are not seen.
   */
  public static class OwnerWrapper {
    private String uid;
    private String name;
    
    public OwnerWrapper (IUserInformation user ) {
      this.uid  = user.getUid();
      this.name = user.getName();
    }
    
    public String getUid() {
      return uid;
    }
    
    public String getName() {
      return name;
    }
  }
  
  /**
   * Copies title and id when built; a title that came through getDiscussionTopics is already
   * truncated.
   */
  public static class DiscussionTopicWrapper {
    private String title;
    private int id;
    
    public DiscussionTopicWrapper(Topic topic) {
      this.title = topic.getTitle();
      this.id = topic.getID();
    }
    
    public String getTitle() {
      return title;
    }
    
    public int getId() {
      return id;
    }
  }
  
  /**
   * An asset opened from the results of a search (whose link names the search, "search") counts as a
   * view of that search.
   */
  public String checkRender() {
    // Keeps the base result unchanged and only adds a search-view metric; the metric is recorded
    // on every call that carries the search context, so each render counts again.
    String result = super.checkRender();
    if ( getRAMContext( "search" ) != null ) { //$NON-NLS-1$
      RepositoryMetricsManager.getInstance().recordSearchView( getRAMUser(), getAsset(), getRAMContext( "search" ) ); //$NON-NLS-1$
    }
    return result;
  }

  public List<DiscussionTopicWrapper> getDiscussionTopicWrappers() {
    // Built once from getDiscussionTopics, so it shares the three-topic limit, the newest-first
    // order and the truncated titles.
    if ( discussionTopicWrappers == null ) {
      discussionTopicWrappers = new ArrayList<DiscussionTopicWrapper>();
      Topic[] topics = getDiscussionTopics();
      for( int i = 0; i<topics.length; i++ ) {
        discussionTopicWrappers.add( new DiscussionTopicWrapper( topics[i] ) );
      }
    }
    return discussionTopicWrappers;
  }
  
  public List<OwnerWrapper> getOwners() {
    // Filled on first call in the order getOwners of the asset returns; later owner changes are
    // not seen by this bean.
    if (owners == null) {
      IUserInformation[] users = getAsset().getOwners();
      owners = new ArrayList<OwnerWrapper>();
      for (int i =0; i< users.length; i ++)
        owners.add( new OwnerWrapper( users[i] ) );
    }
    return owners;
  }
  
  
  public int getTopicCount() {
    // The length of the capped array, so at most 3 even when the forums hold more topics.
    return getDiscussionTopics().length;
  }
  
  /**
   * <p>
   * The text is shown even when there are no topics, e.g. "Discussions: 0 topic"
   * rather than just "0".
   * </p>
   * 
   * @return a string with the number of discussions about the asset plus the
   *         word Topic.
   */
  public String getDiscussionTopicsText() {
    // The count is passed as a String so MessageFormat inserts it as is rather than applying
    // locale number formatting.
    return MessageFormat.format( WebMessages.getString( "label_discussion_topics_count" ), String.valueOf( getTopicCount() ) );
  }
  
  /**
   * <p>
   * @return Sample: If there is only 1, it will return "1 rating" if there are 8, it will return "8 ratings"
   * </p>
   */
  public String getAverageRatingText() {
    // The plural key is used for every count other than 1, so 0 gives "0 ratings" and 8 gives "8
    // ratings".
    if (getAssetRatings().getRatingCount () != 1 ) 
      return MessageFormat.format( WebMessages.getString( "label_average_rating_num_plural" ), String.valueOf( getAssetRatings().getRatingCount () ) );
    return MessageFormat.format( WebMessages.getString( "label_average_rating_num" ), String.valueOf( getAssetRatings().getRatingCount () ) );
  }
  
  public Topic [] getDiscussionTopics() {
    // Fetched once from every forum of the asset and kept for the life of this bean.
    if ( discussionTopics == null) {
      ProblemService problems = ProblemServiceFactoryImpl.soleInstance.createProblemService();
      Forum [] forums = problems.fetchAllForums( getAsset() );
      List topics  = new ArrayList();

      int forumsWithTopic = 0;
      // Forums are scanned in order and the scan stops after three forums that have topics; each
      // such forum gives at most its first three topics. For example, forums with 0, 5, 2, 4 and 7
      // topics give 3 + 2 + 3 = 8 candidates, and the fifth forum is never read.
      for (int curForum = 0; curForum < forums.length && forumsWithTopic < 3; curForum ++) {
        if ( forums[curForum].getNumTopics() > 0) {
          Topic [] fTopics = forums[curForum].getTopics();
          forumsWithTopic ++;
          for (int i =0; i <3 && i < fTopics.length; i++)
            topics.add( fTopics[i] );
        }
      }
      
      
      // Compares o2 to o1, so the order is descending by submission date, newest first.
      Collections.sort(topics, new Comparator(){
        public int compare( Object o1, Object o2 ) {
          return ((Topic)o2).getSubmissionDate().compareTo(((Topic)o1).getSubmissionDate());
        }}
      );
      
      // Keeps the three newest of the candidates only.
      if (topics.size() > 3)
        topics = topics.subList( 0, 3 );
      
      discussionTopics = new Topic[topics.size()];

      for (int i = 0; i < topics.size(); i++) {
        discussionTopics[i] = (Topic) topics.get( i );
        // A title longer than 25 characters becomes its first 25 characters plus "...", so a
        // 30-character title shows as 28. The title is set on the topic object itself, which must
        // be a TopicImpl for the cast to succeed.
        if ( discussionTopics[i].getTitle().length() > 25 )
          ( (TopicImpl) discussionTopics[i] ).setTitle( discussionTopics[i].getTitle().substring( 0, 25 ) + "..." );
      }
    }
    return discussionTopics;
  }

  public boolean isShowCategorizationSection() {
    // Calling getClassification here builds and caches the whole table, so the later render reuses
    // it.
    if ( getClassification() != null )
      return true;
    return false;
  }
  
  /**
   * Builds an HTML table with the asset's non-standard classification descriptor groups,
   * each category linking to the matching search.
   * 
   * @return the HTML table, or null if there is nothing to show
   */
  public String getClassification() {
    
    // Built only while the cache is null; a result that is null is never cached, so the build
    // repeats on each call.
    if ( classification == null ) {
      StringBuffer htmlBuffer = new StringBuffer();
      // Without an asset or a manifest classification the buffer stays empty, and the result stays
      // null.
      if ( getAsset() != null && getManifestAccessor().getManifest().getClassification() != null ) {
        
        Classification assetClassification = getManifestAccessor().getManifest().getClassification();
        List dgs = assetClassification.getDescriptorGroup();
        // Prefixed to each search link so links work under the web application's context path.
        String contextPath = getFacesContext().getExternalContext().getRequestContextPath();
        Iterator iter;
        htmlBuffer.append( "<table>" );

        DescriptorGroup dg;
        iter = dgs.iterator(); 
        while ( iter.hasNext() ) {
          dg = (DescriptorGroup) iter.next();
          // Unnamed groups, standard groups and groups with no schema or more than one schema are
          // left out of the table.
          if ( dg.getName() == null )
            continue;
          if ( ManifestAccessor.isStandardDescriptorGroup(dg.getName()) )
            continue;
          if (dg.getClassificationSchema().size() != 1)
            continue;
          
          ClassificationSchema schema = (ClassificationSchema) dg.getClassificationSchema().get(0);
          // An unresolved schema proxy has no usable name, so its group is skipped.
          if (schema.eIsProxy())
            continue;
          String schemaName = FacetConverter.convertFacetName(schema.getName());
          List nds = dg.getNodeDescriptor();
          
          List listOfNodeLists = new ArrayList();
          
          // Each node descriptor becomes a chain that starts at the node and follows getGeneral up
          // to the root, so the last element is the root. For example, a leaf Java under Language
          // gives [Java, Language].
          for ( int j = 0; j < nds.size(); j++ ) {
            NodeDescriptor nd;
            
            //if this asset is not part of an existing update session, eIsProxy can be true, so consider this case.
            if ( !isUpdateAllowed() )
              if (((NodeDescriptor) nds.get(j)).eIsProxy())
                continue;
            List nodes = new ArrayList();
            nd = (NodeDescriptor) nds.get(j);
            NodeDescriptor nextup_nd = nd.getGeneral();
            nodes.add(nd);
            while (null != nextup_nd){
              nodes.add(nextup_nd);
              nextup_nd = nextup_nd.getGeneral();
            }
            
            listOfNodeLists.add(nodes);
          }
          
          // Sorted so rows follow the names from the root downward.
          listOfNodeLists = sortNodeList(listOfNodeLists);
          
          List nodelist = new ArrayList();
          List facetSelections = new ArrayList();
          boolean writtenSchemaName = false;

          // The bold schema name row is written once, before the first node row, so a schema whose
          // nodes were all skipped writes no heading.
          for (int j= 0; j < listOfNodeLists.size(); j++) {
            if (writtenSchemaName == false) {
              writtenSchemaName = true;
              htmlBuffer.append("<tr><td colspan=\"2\">");
              htmlBuffer.append( "<b>" + escapeHtml( schema.getName() ) + "</b>&nbsp;&nbsp;" );
              htmlBuffer.append("</td></tr>"); 
              }
            htmlBuffer.append("<tr><td class=\"categoryLabel\">");
            nodelist = (List)listOfNodeLists.get(j);
            String nodeURL = "";
            String topnodeRef = "";
            // Every row's search starts with a Classification facet naming the schema; the list is
            // cleared after each row.
            facetSelections.add(new FacetSelection("Classification", schemaName));          
            // The root name labels the row and keys the facet selections of the nodes below it.
            topnodeRef = ((NodeDescriptor)nodelist.get(nodelist.size() - 1)).getName();
           
            if (!UtilitiesCommon.isEmptyString(topnodeRef)) {
              topnodeRef = FacetConverter.convertFacetName(topnodeRef);
              StringBuffer nodeBuffer = new StringBuffer();
              // Walks from the root down to the node. The root fills the label cell, and each
              // lower node adds its name to the link text, with " / " between names, plus a facet
              // selection keyed by the root. For a chain [Java, Core, Language], the label is
              // "Language:", the link text is "Core / Java", and the selections are
              // Classification, Language=Core and Language=Java.
              for (int i = nodelist.size() - 1; i >= 0; i--) {
                String nodename = ((NodeDescriptor)nodelist.get(i)).getName(); 
                if (nodename != null && nodename.length() > 0) {    
                        String facetnodename = FacetConverter.convertFacetName(nodename);
                        if ( i == nodelist.size() - 1 ) {
                          htmlBuffer.append(escapeHtml(nodename) + WebMessages.getString("common_ltr_mark") + ":</td><td>"); 
                        }
                        else {
                          nodeBuffer.append(escapeHtml(nodename));
                          if ( i > 0 ) {
                            nodeBuffer.append(WebMessages.getString("common_ltr_mark"));
                            nodeBuffer.append(" / ");
                          }
                          nodeURL = nodeURL + "|" + topnodeRef + "," + facetnodename;
                          facetSelections.add(new FacetSelection(topnodeRef, facetnodename));
                        }
                    }
            }
            htmlBuffer.append("<a href=\"");
            htmlBuffer.append(contextPath);
            htmlBuffer.append("/search/index.jsp");
            // The same selection list is passed in both selection positions of the search node
            // string.
            String nodeparm = SearchNode.toString(Collections.EMPTY_LIST,
                facetSelections,
                facetSelections,
                false,
                false,
                false);
            // Adds the node string as the n query parameter of the search page link.
            Utilities.appendQueryParm("n", nodeparm, true, htmlBuffer);
            htmlBuffer.append("\">");
            htmlBuffer.append(nodeBuffer);
            htmlBuffer.append("</a></td></tr>"); 
            }
            // nodelist is the same list object stored in listOfNodeLists, so this empties that
            // chain; the loop does not read it again.
            nodelist.clear();
            facetSelections.clear();
          }
        }
        htmlBuffer.append( "</table>" );
      }
      // A bare "<table></table>" means every group was skipped, so nothing is cached and the
      // section stays hidden.
      if ( htmlBuffer.length() > 0 && !"<table></table>".equals( htmlBuffer.toString() ) )
        classification = htmlBuffer.toString();
      
    }
    return classification;
  }

  /**
   * Encodes plain text for inclusion in HTML content or attribute values.
   * 
   * @param text the plain text
   * @return the HTML-encoded text, or null if text is null
   */
  private static String escapeHtml(String text) {
    // Null passes through, so callers receive null rather than an empty string.
    if (text == null)
      return null;
    StringBuffer sb = new StringBuffer(text.length());
    // Replaces the five HTML-special characters with entities and copies everything else, so `A&B
    // <x>` becomes `A&amp;B &lt;x&gt;`. Encoding both quote kinds makes the output usable inside
    // quoted attribute values too.
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Sorting function for nodelists. Note that there is only one path from root down to basenode. so,
   * we can sort by looking at each node from end upwards.
   * 
   * @param listOfNodeLists the node lists to sort
   * @return the sorted node lists
   */
  private List sortNodeList(List listOfNodeLists) {
    // Sorts in place and returns the same list object.
    Collections.sort(listOfNodeLists, new Comparator() {
      public int compare(Object o1, Object o2) {
        List l1 = (List)o1;
        List l2 = (List)o2;
        
        int positionFromEnd = 1;
        
        // Compares names from the root downward with String.compareTo, so the order is
        // case-sensitive and not locale-aware. For example, [C, Language] sorts before [Java,
        // Language] because the roots match and "C" < "Java".
        while (positionFromEnd <= l1.size()) {
          
          //if l2 is shorter than l1, then it is < l1.
          if (positionFromEnd > l2.size())
            return 1;
          
          String s1 = ((NodeDescriptor)l1.get(l1.size()-positionFromEnd)).getName();
          String s2 = ((NodeDescriptor)l2.get(l2.size()-positionFromEnd)).getName();
          
          int result = s1.compareTo(s2);
          
          if (result != 0)
            return result;
          
          positionFromEnd++;
        }
          
        // When every name of l1 matches, l1 sorts first, whether l2 is longer or has the same
        // names.
        return -1;
        }
      });
    
    return listOfNodeLists;
  }

  /**
   * Looks up the display name of a relationship type.
   * 
   * @param type
   *          the relationship type name
   * @return the translated readable string
   */
  private String getRelationshipName( String type ) {

    // The relationship type name is mapped through the cached lookup, so groups are keyed by the
    // display name.
    String relName = getRelationshipLookup().getDisplayNameFromName( type );

    return relName;
  }

  public String getDescription() {
    if (description == null) 
      description = DownloadUtilities.makeRelativeArtifactUrlsAbsolute( getAsset().getDescription(), getAsset().getId(), getAsset().getVersion() );
    return description;
  }
  
  /**
   * <p>
   * Returns a list of RelationshipTableEntry objects, each holding its
   * RelatedAssetTableEntry objects. This list will be displayed under the
   * "Related Assets" heading in General Details. The related assets are
   * fetched from Manifest.
   * </p>
   * 
   * @return List<RelationshipTableEntry> relatedAssetsList
   */
  public List getRelatedAssets() {
    // Built once, and only when an asset is set and the manifest lists related assets; otherwise
    // null is returned, which the page takes as nothing to show.
    if ( relatedAssetsList == null && asset != null && !getManifestAccessor().getRelatedAssets().isEmpty() ) {
      Iterator iter = getManifestAccessor().getRelatedAssets().iterator();
      while ( iter.hasNext() ) {
        RelatedAsset ra = (RelatedAsset) iter.next();
        // Grouping uses the display name, so two relationship types with the same display name
        // share one group.
        addRelatedAssetToResultsMap( ra, getRelationshipName( ra.getRelationshipType() ) );
      }

      // Sort the results before adding to list
      if ( relatedAssetMap != null ) {

        relatedAssetsList = new ArrayList( relatedAssetMap.size() );

        Iterator entryIter = relatedAssetMap.entrySet().iterator();

        while ( entryIter.hasNext() ) {
          RelationshipTableEntry entry = (RelationshipTableEntry)( (Map.Entry) entryIter.next() ).getValue();
          if ( entry.getRelatedAssetEntries() != null ) {
            // Entries in each group are ordered by display name with a Collator for the page
            // locale, so accents and case follow the locale rather than character codes.
            Collections.sort( entry.getRelatedAssetEntries(), new Comparator() {

              Collator c;
              {
                c = Collator.getInstance( GeneralDetails.this.getLocale() );
              }

              public int compare( Object o1, Object o2 ) {
                return c.compare( ( (RelatedAssetTableEntry) o1 ).getDisplayName(), ( (RelatedAssetTableEntry) o2 ).getDisplayName() );
              }
            } );
          }
          relatedAssetsList.add( entry );
        }
        // Groups are then ordered by relationship name with the same kind of locale Collator.
        Collections.sort( relatedAssetsList, new Comparator() {
          Collator c;
          {
            c = Collator.getInstance( GeneralDetails.this.getLocale() );
          }

          public int compare( Object o1, Object o2 ) {
            return c.compare( ( (RelationshipTableEntry) o1 ).getRelationshipName(), ( (RelationshipTableEntry) o2 ).getRelationshipName() );
          }
        } );
      }
    }
    return relatedAssetsList;
  }

  private AssetRelationshipManager.AssetRelationTypesLookup getRelationshipLookup() {
    if ( relLookup == null ) {
      relLookup = AssetRelationshipManager.getInstance().getLookupTables();
    }
    return relLookup;
  }

  private void addRelatedAssetToResultsMap( RelatedAsset relatedAsset, String relationshipType ) {
    if ( relatedAssetMap == null ) {
      // The map is created even when every related asset is then skipped, so getRelatedAssets can
      // return an empty list rather than null.
      relatedAssetMap = new HashMap();
    }
    String serverName = "";
    boolean remote = false;
    if ( relatedAsset != null ) {
      IAssetInformation assetInfo = null;
      try {
        // Read as the current user. A related asset the user may not see, or one that no longer
        // exists, is left out of the map entirely.
        assetInfo = 
        AssetManager.getInstance().getAssetInformation( this.getUser(), relatedAsset.getAssetId(), relatedAsset.getAssetVersion(), false );
      } catch (RAMEntitlementException e) {
        return; 
      } catch (IRepositoryAccess.AssetNotFoundException e) {
        logger.debug(e);
        return;
      }
      
      IAsset asset = null;
      try {
        // Fetched as the repository admin only to read the server name and remote flag; if it is
        // not found, the entry is still added with "" and false.
        asset = AssetManager.getInstance().getAsset( this.getRepositoryAdmin(), assetInfo );
      } catch (IRepositoryAccess.AssetNotFoundException e) {
        logger.debug(e);
      }
      if ( asset != null ) {
        serverName = ShadowAssetUtility.getServerName( asset );
        remote = AssetUtil.isRemote( asset.getManagementStyle() );
      }
    }

    String id = "";
    String name = "";
    String version = "";

    if ( relatedAsset != null ) {
      // Id, name and version come from the manifest entry, not from the fetched asset.
      id = relatedAsset.getAssetId();
      name = relatedAsset.getName();
      version = relatedAsset.getAssetVersion();
    }

    // Appends to the group for this relationship, or creates the group with this first entry.
    if ( relatedAssetMap.containsKey( relationshipType ) ) {
      ( (RelationshipTableEntry) relatedAssetMap.get( relationshipType ) ).addRelatedAssetTableEntry( new RelatedAssetTableEntry( id,
          name,
          version,
          relationshipType,
          serverName,
          remote ) );
    } else {
      RelationshipTableEntry rte = new RelationshipTableEntry( relationshipType );
      rte.addRelatedAssetTableEntry( new RelatedAssetTableEntry( id, name, version, relationshipType, serverName, remote ) );
      relatedAssetMap.put( relationshipType, rte );
    }
  }

  public String getType() {
    if ( type == null ) {
      if (getAsset() != null) {
        // Left null when the asset has no type, so the page gets null rather than a name.
        AssetType assetType = getAsset().getType();
        if (assetType != null)
          type = assetType.getName();
      }
    }
    return type;
  }

  /**
   * Determines order by asset types first, then by packages that the asset belongs to
   * 
   * @return the ordered attributes from asset type or from in-memory manifest
   */
  public List getCustomAttributesWithValues() {
    // Built once; the manifest's stored custom attributes decide the contents, and the type
    // constraints decide the order.
    if ( customAttributes == null ) {
      ManifestAccessor accessor = getManifestAccessor();
      // get the stored attributes
      Map customAttributesMap = accessor.initializeCustomAttributes( true, Collections.EMPTY_LIST );

      if ( !customAttributesMap.isEmpty() ) {
        List uriList = new ArrayList();
        // Collects the URIs of attributes that are set, resolved and not self-defined, then loads
        // all their definitions in one getAttributes call.
        Iterator valueIter = customAttributesMap.values().iterator();
        while ( valueIter.hasNext() ) {
          ManifestAccessor.CustomAttribute ca = (ManifestAccessor.CustomAttribute) valueIter.next();
          if ( ca.isAttributeSet() && ca.isResolved() && !ca.isSelfDefined() )
            uriList.add( ca.getURIString() );
        }
        String[] uris = (String[]) uriList.toArray( new String[uriList.size()] );
        Map attrMap = AssetTypeManager.getInstance().getAttributes( uris );

        Collection orderedAttributes = orderCustomAttributes( accessor.getManifestResourceSet(), customAttributesMap.values() );

        customAttributes = new ArrayList( orderedAttributes.size() );

        Iterator orderedIter = orderedAttributes.iterator();
        while ( orderedIter.hasNext() ) {
          ManifestAccessor.CustomAttribute ca = (ManifestAccessor.CustomAttribute) orderedIter.next();
          // Only attributes that are set and resolved are shown. Defined ones get their Attribute
          // from attrMap, and self-defined ones get null. The self-defined gadget attribute is
          // left out because getGadgets renders it.
          if ( ca.isAttributeSet() && ca.isResolved() ) {
            if ( !ca.isSelfDefined() ) {
              Attribute attr = (Attribute) attrMap.get( ca.getURIString() );
              customAttributes.add( new CustomAttributeEntry( getAsset().getId(),
                  getAsset().getVersion(),
                  getAsset().isSubmissionAsset(),
                  ca,
                  attr,
                  getAsset().getCommunityId(),
                  getRAMUser().getUid() ) );
            } else if ( !AssetGadgetService.GADGET_ATTR_NAME.equals( ca.getName() ) )
              customAttributes.add( new CustomAttributeEntry( getAsset().getId(),
                  getAsset().getVersion(),
                  getAsset().isSubmissionAsset(),
                  ca,
                  null,
                  getAsset().getCommunityId(),
                  getRAMUser().getUid() ) );
          }
        }
      } else
        customAttributes = Collections.EMPTY_LIST;
    }
    return customAttributes;
  }

  /**
   * Gets a collection of attributes ordered by the constraints of the asset type, or by those of a
   * community relationship that overrides them.
   * 
   * @param rSet the manifest resource set
   * @param unorderedAttributes the attributes to order
   * @return a collection of attributes which are ordered.
   */
  private Collection orderCustomAttributes( ResourceSet rSet, Collection unorderedAttributes ) {
    // Without an asset type, the attributes are returned in the order given.
    if ( getAsset().getType() != null ) {
      List cgs = null;
      // if the asset is part of a community, then some community relationship may
      // override the attribute constraints for the asset type. In that case, we'll use
      // the specified constraints instead.
      boolean found = false;

      try {
        // The type is read again from AssetTypeManager by id, so its community relationships are
        // current.
        AssetType type = AssetTypeManager.getInstance().getAssetType( getAsset().getType().getId() );
        for ( Iterator itr = type.getCommunityRelationships().iterator(); itr.hasNext(); ) {
          AssetTypeCommunityRelationship comrel = (AssetTypeCommunityRelationship) itr.next();
          // if one of the community relationships belongs to the same group of the asset,
          // we should use the constraints specified by that community relationship.
          if ( getAsset().getGroup().getId() == comrel.getCommunityId() ) {
            // however, we should only do so if that community relationship overrides
            // the constraints of this asset type.
            if ( comrel.isOverrideConstraints() ) {
              found = true;
              cgs = comrel.getAssetTypeConfiguration().getConstraints();
            }
            break;
          }
        }
      } catch ( IRepositoryAccess.AssetTypeNotFoundException e ) {
      }
      if ( !found ) {
        cgs = getAsset().getType().getAssetTypeConfiguration().getConstraints();
      }
      // Orders the attributes by the chosen constraint list, using the manifest resource set.
      return Utilities.orderAttributes( cgs, unorderedAttributes, rSet );
    } else
      return unorderedAttributes;
  }

  public String getNewState() {
    return fNewState;
  }

  public void setNewState( String newState ) {
    fNewState = newState;
  }

  /**
   * Moves the asset straight to the state named by newState, which the page sets first through
   * setNewState; a name of no state is answered with a message.
   */
  public void doForceStateChange() throws IRepositoryAccess.AssetNotFoundException, IRepositoryAccess.CollisionDetectedException, IRepositoryAccess.AssetLockedException {
    // The state is looked up by name; an unknown name adds an error message for the page and
    // leaves the asset unchanged.
    State state = ReviewManager.getStateNamed(getNewState());
    if (state == null) {
      getFacesContext().addMessage( null, new FacesMessage( FacesMessage.SEVERITY_ERROR, MessageFormat.format( WebMessages.getString( "message_asset_state_not_found" ), getNewState() ), null ) ); //$NON-NLS-1$
      return;
    }
    // Done as the current user; not-found, collision and lock exceptions pass to the caller.
    AssetManager.getInstance().forceStateChange( getUser(), getAsset(), state );
  }

  /**
   * @return true if the user may publish the asset: it is in its last state and its community has a
   *         registry to publish to (see {@link PublishUtility#getPublishAllowed})
   */
  public boolean isPublishAllowed() {
    // The defect tracking admin service and the servlet context are passed so PublishUtility can
    // make its check.
    return PublishUtility.getPublishAllowed( getAsset(), ProblemTrackingAdminServiceFactory.soleInstance.createDefectTackingAdminService(),
        getUser(), (ServletContext) getFacesContext().getExternalContext().getContext() );
  }

  /**
   * Opens the publish wizard for the asset.
   */
  public String doPublishAsset() {
    PublishUtility.doPublishAsset( getAsset(), getFacesContext(), (PublishAssetHandler) getManagedBean( "#{publishAssetHandler}" ) ); //$NON-NLS-1$
    // A null outcome keeps JSF on the current view.
    return null;
  }
  
  public String getFeaturedContentStyle() {
    // Calling getContentsWrappers may build or rebuild the tiles. The featured area is hidden only
    // when there are no tiles, the user can update the asset and the manifest has artifacts.
    if (getContentsWrappers() != null && getContentsWrappers().size() > 0) {
      return "";
    }
    if (AssetManager.getInstance().canUpdate(getRAMUser(), getAsset())) {
      if (!getAsset().getManifestAccessor().isArtifactsEmpty()) {
        return "display: none;";
      }
    }
    return "";
  }
  
  public Date getExpirationDate() {
    // The flag is used as the loaded marker, so the metric query runs at most once unless the flag
    // is reset.
    if (fHasExpirationDate == null) {
      initExpiration();
    }
    return fExpirationDate;
  }
  
  public boolean getEditExpirationDate() {
    if (fShowUpdateExpirationDate == null) {
      // Edit mode needs both a teamspace admin and an updateExpirationDate request parameter with
      // any value; the choice is made once per bean.
      Object param = getRequestParam().get("updateExpirationDate");
      fShowUpdateExpirationDate = isTeamspaceAdmin() && param != null;
    }
    return fShowUpdateExpirationDate;
  }

  public String updateExpireDate() {
    IRepositoryAccess repAccess = IRepositoryAccess.FACTORY.getInstance();
    
    // Reads the metric rows of type 150 for the main asset's stored id, to find a row to update.
    ClosableIterator<IRepositoryAccess.MetricsQueryResult> itr = repAccess.getMetricsQueryIterator(null, null, ((IInternalAsset)getMainAsset()).getAssetSDO().getId(), false, new int[]{150});
    
    long now = new Date().getTime();
    boolean update = true;
    long id = -1;
    try {
      // Only the first row is used; with no row, a new activity is recorded instead of updating
      // one.
      if (itr.hasNext()) {
        IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult)itr.next();
        id = result.getMetricId();
      } else {
        update = false;
      }
    } finally {
      // Closed in finally so the query resources are released even when reading the row fails.
      itr.close();
    }
    
    if (update) {
      // Updates that row's timestamp to the expiration date, its user to the current user and its
      // number data to the current time in milliseconds.
      ActivityManager.UpdateMetricFields upm = new ActivityManager.UpdateMetricFields(id);
      upm.setTimestamp(new Timestamp(getExpirationDate().getTime()));
      upm.setUser(getUser());
      upm.setNumberData(now);
      ActivityManager.getInstance().updateActivity(upm);
    } else {
      // Creates a type 150 activity carrying the expiration date, the asset, the user and the
      // current time.
      ActivityManager.getInstance().recordActivitySDO(
          150,
          new Timestamp(getExpirationDate().getTime()),
          ((IInternalAsset)getMainAsset()).getAssetSDO(),
          ((IInternalUser)getUser()).getDBUser(),
          now,
          null, null);
    }
    // Leaves edit mode after the write.
    fShowUpdateExpirationDate = false;
    return "";
  }
  
  public void setExpirationDate(Date time) {
    // Null, or the same millisecond value as the stored date, writes nothing, so a form posted
    // unchanged makes no metric update. Calling getExpirationDate first loads the stored date
    // before the comparison.
    if( time == null || (getExpirationDate() != null && getExpirationDate().getTime() == time.getTime()) ) {
      return;
    }
    // The field is set before updateExpireDate because that method writes getExpirationDate, which
    // returns this field.
    fExpirationDate = time;
    updateExpireDate();
  }
  
  public Boolean getHasExpirationDate() {
    if (fHasExpirationDate == null)
      initExpiration();
    return fHasExpirationDate;
  }
  
  private void initExpiration() {
    IRepositoryAccess repAccess = IRepositoryAccess.FACTORY.getInstance();
    
    // Same type 150 query as updateExpireDate; only the first row's timestamp is kept.
    ClosableIterator<IRepositoryAccess.MetricsQueryResult> itr = repAccess.getMetricsQueryIterator(null, null, ((IInternalAsset)getMainAsset()).getAssetSDO().getId(), false, new int[]{150});
    
    try {
      if (itr.hasNext()) {
        IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult)itr.next();
        fExpirationDate = result.getTimestamp();
      }
    } finally {
      itr.close();
    }
    
    // True only when a row gave a timestamp.
    fHasExpirationDate = fExpirationDate != null;
  }

  private List<AssetContentsWrapper> contentsWrappers;
  
  public List<AssetContentsWrapper> getContentsWrappers() {
    // Rebuilt when there is no list yet or when the base class flags thumbnail artifacts as
    // modified; the flag is cleared at the end of the build.
    if ( contentsWrappers == null || isThumbnailArtifactsModified() ) {
      long startTime = System.currentTimeMillis();
      contentsWrappers = new ArrayList<AssetContentsWrapper>();
      
      // we need to get the most up to date thumbnails
      if( isThumbnailArtifactsModified() ) {
        // Reloads the asset so the thumbnails below come from its current manifest.
        this.refreshAsset();
      }
      
      List<ThumbnailManager.Thumbnail> thumbnails = ThumbnailManager.getInstance().getThumbnails( getAsset() );
      
      for( ThumbnailManager.Thumbnail thumbnail : thumbnails ) {
        String encodedAssetId = getAsset().getId();
        String encodedVersion = asset.getVersion();
        String encodedImagePath = thumbnail.getImagePath();
        String encodedArtifactPath = thumbnail.getArtifactPath();
        
        try {
          // Id and version are form-encoded in UTF-8, so spaces become '+'; the paths are encoded
          // by encodeArtifactPath with '/' as the separator.
          encodedAssetId = URLEncoder.encode( encodedAssetId, "UTF-8");
          encodedVersion = URLEncoder.encode( encodedVersion, "UTF-8");
          encodedImagePath = ArtifactUtilities.encodeArtifactPath( encodedImagePath, "/" );
          encodedArtifactPath = ArtifactUtilities.encodeArtifactPath( encodedArtifactPath, "/" );
        } catch( UnsupportedEncodingException e ) {
          logger.error(e);
        }
        
        // No separator is added before the paths, so they are joined as given. For example, id "a
        // b", version "1.0" and image path "/img/x.png" give .../artifact/a+b/1.0/img/x.png.
        String imageURL = this.getServerRequestPath() + "/artifact/" + encodedAssetId + "/" + encodedVersion + ( encodedImagePath );
        String link = this.getServerRequestPath() + "/artifact/" + encodedAssetId + "/" + encodedVersion + ( encodedArtifactPath );
        
        AssetContentsWrapper wrapper = new AssetContentsWrapper( thumbnail.getArtifactName(), imageURL, link );
        
        String thumbnailPath = thumbnail.getArtifactPath();
        Artifact callOutArtifact = null;
        // Splits the artifact path at its last '/'. An index of 0 means the root folder "/", so
        // "/docs/a.txt" gives folder "/docs" and "/a.txt" gives "/". A path with no '/' finds no
        // artifact, so the tile gets no annotation or secondary link.
        int i = thumbnailPath.lastIndexOf( '/' );
        if( i != -1 ) {
          if( i == 0 ) {
            callOutArtifact = getAsset().getManifestAccessor().getArtifact( "/", thumbnail.getArtifactName() );
          } else {
            thumbnailPath = thumbnailPath.substring(0, thumbnailPath.lastIndexOf( '/' ));
            callOutArtifact = getAsset().getManifestAccessor().getArtifact( thumbnailPath, thumbnail.getArtifactName() );
          }
        }

        if (callOutArtifact != null) {
          ArtifactAdapter adapter = ArtifactAdapter.getAdapter(getAsset().getManifestAccessor().getManifest());
          ArtifactDetail artifactDetail = adapter.getArtifactDetail(callOutArtifact);
          Date lastModified = artifactDetail.getLastModifiedDate();
          Date lastUserBrowseDate = null;
          
          // An artifacts.jar marks the p2 case and a site.xml the classic one; siblings come from
          // the parent folder or, at the top level, from the solution.
          boolean p2Site = "artifacts.jar".equals( callOutArtifact.getName() );
          // either a p2 repository or a classic update site
          if (p2Site || "site.xml".equals( callOutArtifact.getName() )) {
            List<Artifact> siblingList = Collections.emptyList();
            String parentPath = null;
            EObject parentObject = callOutArtifact.eContainer();
            if (parentObject instanceof Artifact) {
              Artifact parent = (Artifact)parentObject;
              siblingList = parent.getArtifact();
              parentPath = parent.computePathInSolution("/");
            } else if (parentObject instanceof Solution ) {
              Solution solution = (Solution)parentObject;
              siblingList = solution.getArtifact();
              parentPath = "/";
            }
            boolean featuresFolderAvailable = false;
            boolean pluginsFolderAvailable = false;
            // now search sibling list to see if there is plugins and features content
            boolean contentJarAvailable = !p2Site;
            if (!siblingList.isEmpty()) {
              for (Iterator iterator = siblingList.iterator(); iterator.hasNext();) {
                Artifact sibling = (Artifact) iterator.next();
                // features and plugins must be folders and content.jar must be a file; the loop
                // ends once all three are found.
                if (!featuresFolderAvailable && "features".equals( sibling.getName() ) && ManifestAccessor.isFolder( sibling )) {
                  featuresFolderAvailable = true;
                }
                if (!pluginsFolderAvailable && "plugins".equals( sibling.getName() ) && ManifestAccessor.isFolder( sibling )) {
                  pluginsFolderAvailable = true;
                }
                if (!contentJarAvailable && "content.jar".equals( sibling.getName() ) && !ManifestAccessor.isFolder( sibling )) {
                  contentJarAvailable = true;
                }
                if (featuresFolderAvailable && pluginsFolderAvailable && contentJarAvailable) {
                  break;
                }
              }
            }
            if (pluginsFolderAvailable && featuresFolderAvailable && contentJarAvailable) {
              // Only when all required siblings exist: the artifact's download URL is turned into
              // a web services WAR URL, which becomes the tile's secondary link.
              String url = DownloadUtilities.getArtifactURL( getAsset().getId(), getAsset().getVersion(), parentPath, callOutArtifact.getName(), getAsset().isSubmissionAsset(), true );
              String webServicesWAR = DownloadUtilities.convertPathToWebServicesWAR( url );
              if (webServicesWAR != null && webServicesWAR.length() > callOutArtifact.getName().length()) {
                // strip off the file name
                int lastIndex = webServicesWAR.lastIndexOf( '/' , webServicesWAR.lastIndexOf( callOutArtifact.getName() ) );
                if (lastIndex > -1)
                  webServicesWAR = webServicesWAR.substring(0, lastIndex);
              }
              wrapper.setSecondaryLink( webServicesWAR );
              wrapper.setSecondaryLinkImagePath( (RAMImageRegistry.getImagePath( 66 )) );
              // The link label key follows the update site kind found above.
              wrapper.setSecondaryLinkName( WebMessages.getString( (p2Site)? "eclipse_p2_update_site" : "eclipse_update_site" ) ); 
            }
          }
          
          try {
            int dbId = getAssetDbId();
            
            // get last user's browse date
            String path = callOutArtifact.computePathInSolution( "/" );
            // A top-level path such as "/readme.txt" becomes "readme.txt", while deeper paths such
            // as "/docs/a.txt" keep their leading slash for the metric query.
            if (path.length() > 1 && path.indexOf( '/' ) == 0 && path.indexOf( '/' , 1) == -1) {
              path = path.substring( 1 );
            }
            ClosableIterator<IRepositoryAccess.MetricsQueryResult> iter = null;
            try {
              // Type 650 rows for this user, asset and path; only the first row's timestamp is
              // used.
              iter = IRepositoryAccess.FACTORY.getInstance().getMetricsQueryIterator( getUserDbId().intValue(), null, null, dbId, 650, path );
              Iterator iterator = iter.iterator();
              if (iterator.hasNext()) {
                IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult) iterator.next();
                lastUserBrowseDate = result.getTimestamp();
              }
            } finally {
              if (iter != null)
                iter.close();
            }
            
            // if there exists an artifact browse date and it is before the last modified date, show the update icon
            if (lastUserBrowseDate != null && lastUserBrowseDate.before( lastModified )) {
              wrapper.setUpdatedAnnotation( true );
              // Dates are formatted as medium date and short time in the request locale, and the
              // two lines are joined with <br>, so the message is HTML.
              DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, FacesContext.getCurrentInstance().getExternalContext().getRequestLocale() );
              String lastBrowse = dateFormat.format( lastUserBrowseDate );
              String lastUpdate = dateFormat.format( lastModified );
              StringBuffer buffer = new StringBuffer();
              buffer.append( MessageFormat.format( WebMessages.getString( "callout_infopop_last_updated" ), lastUpdate ) );
              buffer.append( "<br>" );
              buffer.append( MessageFormat.format( WebMessages.getString( "callout_infopop_last_downloaded" ), lastBrowse ) );
              wrapper.setUpdatedAnnotationMessage( buffer.toString() );
            } else if (lastUserBrowseDate == null ) {
              // query for an update or submit date
              Date updateDate = null;
              ClosableIterator<IRepositoryAccess.MetricsQueryResult> updateIter = null;
              try {
                // Type 680 rows for this user and asset are tried first; type 675 rows are read
                // only when no 680 row exists.
                updateIter = IRepositoryAccess.FACTORY.getInstance().getMetricsQueryIterator( getUserDbId().intValue(), null, null, dbId, 680, null );
                Iterator iterator = updateIter.iterator();
                if (iterator.hasNext()) {
                  IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult) iterator.next();
                  updateDate = result.getTimestamp();
                }
              } finally {
                if (updateIter != null)
                  updateIter.close();
              }
              if (updateDate == null) {
                ClosableIterator<IRepositoryAccess.MetricsQueryResult> submitIter = null;
                try {
                  submitIter = IRepositoryAccess.FACTORY.getInstance().getMetricsQueryIterator( getUserDbId().intValue(), null, null, dbId, 675, null );
                  Iterator iterator = submitIter.iterator();
                  if (iterator.hasNext()) {
                    IRepositoryAccess.MetricsQueryResult result = (IRepositoryAccess.MetricsQueryResult) iterator.next();
                    updateDate = result.getTimestamp();
                  }
                } finally {
                  if (submitIter != null)
                    submitIter.close();
                }
              }
              
              //  if the last update date is before the last modified date of the artifact, give a more interesting message
              if (updateDate != null && updateDate.before( lastModified )) {
                wrapper.setUpdatedAnnotation( true );
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, FacesContext.getCurrentInstance().getExternalContext().getRequestLocale() );
                String lastUpdateByCurrentUser = dateFormat.format( updateDate );
                String lastUpdate = dateFormat.format( lastModified );
                StringBuffer buffer = new StringBuffer();
                buffer.append( MessageFormat.format( WebMessages.getString( "callout_infopop_last_updated" ), lastUpdate ) );
                buffer.append( "<br>" );
                buffer.append( MessageFormat.format( WebMessages.getString( "callout_infopop_last_updated_current_user" ), lastUpdateByCurrentUser ) );
                wrapper.setUpdatedAnnotationMessage( buffer.toString() );
              }
            }
          } catch (IRepositoryAccess.AssetNotFoundException e) {
            // The tile is still added, just without an annotation.
            logger.warn("Unable to find asset while querying for artifact browses",e );
          
          }
        }
        contentsWrappers.add( wrapper );
      }
      setThumbnailArtifactsModified( false );
      // Logs the elapsed time since startTime for the whole build.
      PerformanceLoggingUtil.logPerformance( PERFORMANCE_LOGGER, startTime, null );
    }
    return contentsWrappers;
  }

  public void setContentsWrappers(List<AssetContentsWrapper> contentsWrappers) {
    // A list set here is returned by getContentsWrappers until thumbnail artifacts are flagged as
    // modified.
    this.contentsWrappers = contentsWrappers;
  }
  
  private Boolean showAssetContents;
  
  public boolean isShowAssetContents() {
    if (showAssetContents == null) {
      // Computed once: true when there are tiles, or when the user can update the asset and the
      // manifest has artifacts, since && binds tighter than ||.
      showAssetContents = getContentsWrappers() != null && getContentsWrappers().size() > 0;
      showAssetContents = showAssetContents || AssetManager.getInstance().canUpdate( getRAMUser(), getAsset() ) && !getAsset().getManifestAccessor().isArtifactsEmpty();
    }
    return showAssetContents;
  }
  
  /**
   * One thumbnail tile: the artifact name as title, image and link URLs, an optional update note
   * in HTML and an optional secondary update site link.
   */
  public static class AssetContentsWrapper {
    
    public AssetContentsWrapper(String title, String imageURL, String link) {
      this.imageURL = imageURL;
      this.title = title;
      this.link = link;
    }
    
    private String link;
    private String imageURL;
    private String title;
    private String titleIcon;
    private boolean updatedAnnotation = false;
    private String updatedAnnotationMessage;
    
    public String getImageURL() {
      return imageURL;
    }
    
    public void setImageURL(String imageURL) {
      this.imageURL = imageURL;
    }
    
    public String getTitle() {
      return title;
    }
    
    public void setTitle(String title) {
      this.title = title;
    }

    /**
     * This property contains the path to the file image on the JSP
     * @return the image path for the title's file extension
     */
    public String getTitleIcon () {
      // Uses the text after the last dot as the file type, so "report.pdf" gives "pdf" and
      // "README" is passed whole. A null or empty title gives "". The result is cached, and
      // setTitleIcon overrides it.
      if (titleIcon == null){
        titleIcon = "";
        if (title != null && title.length() > 0){
          int lastDot = title.lastIndexOf('.');
          String type = title;
          if (lastDot != -1)
           type = title.substring(lastDot + 1);
          titleIcon = RAMImageRegistry.getFileImagePath  (type);
        }
      }      
      return titleIcon;
    }
    /**
     * Set the path to the image on the JSP for this content wrapper
     * @param imagePath - the path to the image
     */
    public void setTitleIcon  (String imagePath) {
      this.titleIcon = imagePath;
    }
    
    public String getLink() {
      return link;
    }
    
    public void setLink(String link) {
      this.link = link;
    }

    public String getUpdatedAnnotationMessage() {
      return updatedAnnotationMessage;
    }

    public void setUpdatedAnnotationMessage(String updatedAnnotationMessage) {
      this.updatedAnnotationMessage = updatedAnnotationMessage;
    }

    public boolean isUpdatedAnnotation() {
      return updatedAnnotation;
    }

    public void setUpdatedAnnotation(boolean updatedAnnotation) {
      this.updatedAnnotation = updatedAnnotation;
    }
    
    private String secondaryLink;
    private String secondaryLinkName;
    private String secondaryLinkImagePath;

    public String getSecondaryLink() {
      return secondaryLink;
    }

    public void setSecondaryLink(String secondaryLink) {
      this.secondaryLink = secondaryLink;
    }

    public String getSecondaryLinkName() {
      return secondaryLinkName;
    }

    public void setSecondaryLinkName(String secondaryLinkName) {
      this.secondaryLinkName = secondaryLinkName;
    }

    public String getSecondaryLinkImagePath() {
      return secondaryLinkImagePath;
    }

    public void setSecondaryLinkImagePath(String secondaryLinkImagePath) {
      this.secondaryLinkImagePath = secondaryLinkImagePath;
    }
  }
  
  /**
   * TYPE_PARAM names the context value, which holds TYPE_SUBMIT or TYPE_UPDATE after a submit or
   * an update.
   */
  public static final String TYPE_SUBMIT = "submit";
  public static final String TYPE_UPDATE = "update";
  public static final String TYPE_PARAM = "type";
  
  private String transactionType;
  /**
   * Null means not computed yet; initializePolicyResults only ever sets these to true.
   */
  private Boolean submissionPolicyFailures;
  private Boolean submissionPolicyWarnings;
  
  
  private List<FacesMessage> submitMessages;
  public List getSubmitMessages() {
    // Built only when the context carries a type, otherwise null is returned. A type other than
    // submit or update gives an empty list.
    if (getSuccessType() != null && submitMessages == null) {
      submitMessages = new ArrayList<FacesMessage>();
      // Policy messages apply only outside a lifecycle and when any warning or failure exists. Any
      // failure makes the message an error, otherwise a warning, and the legacy review error flag
      // is set.
      if (!isInLifecycle() && (getSubmissionPolicyFailures() || getSubmissionPolicyWarnings())) {
        FacesMessage.Severity severity = (getSubmissionPolicyFailures()) ? FacesMessage.SEVERITY_ERROR: FacesMessage.SEVERITY_WARN;
        
        if (TYPE_SUBMIT.equals( getSuccessType() ) ) {
          submitMessages.add( new FacesMessage( severity, MessageFormat.format( WebMessages.getString( "message_asset_submit_successful_policy" ), getAsset().getName()), null ) );
          setLegacyReviewError( true );
          
        } else if (TYPE_UPDATE.equals( getSuccessType() ) ) {
          submitMessages.add( new FacesMessage( severity, MessageFormat.format( WebMessages.getString( "message_asset_modify_successful_policy" ), getAsset().getName()), null ) );
          setLegacyReviewError( true );
        }
        
      } else {
        if (TYPE_SUBMIT.equals( getSuccessType() ) ) {
          // Plain messages use FacesMessage's default info severity; the submit message also names
          // the asset's current state.
          submitMessages.add( new FacesMessage( MessageFormat.format( WebMessages.getString( "message_asset_submit_successful" ), this.getAsset().getName(), this.getAsset().getStateStr()), null ) );
          
        } else if (TYPE_UPDATE.equals( getSuccessType() ) ) {
          submitMessages.add( new FacesMessage( MessageFormat.format( WebMessages.getString( "message_asset_modify_successful" ), this.getAsset().getName()), null ) );
          
        }
      }
    }
    return submitMessages;
  }
  public String getSuccessType() {
    if (transactionType == null) {
      // Read once from the context; a missing value stays null and is read again on the next call.
      transactionType = getRAMContext( TYPE_PARAM );
    }
    return transactionType;
  }
  
  private void initializePolicyResults() {
    IAsset asset = getAsset();
    
    AssetReviews reviews = AssetManager.getInstance().getAssetReviews(this.getRAMUser(), asset);
    AssetReviews.AssetReviewInstance reviewInstance = null;
    if (reviews != null && reviews.getReviewInstances() != null
        && reviews.getReviewInstances().size() > 0) {
      // Uses the current review instance, or the first one when the current id is -1.
      if (reviews.getCurrentReviewInstanceID() == -1) {
        // no current review instance: fall back to the first one
        reviewInstance = (AssetReviews.AssetReviewInstance) reviews
            .getReviewInstances().get(0);
      } else {
        reviewInstance = reviews.getCurrentReviewInstance();
      }
    }
    AssetReviews.AssetPolicyComplianceResult[] results = null;
    if (reviewInstance != null) {
      results = reviews
          .getAssetPolicyComplianceResultMetrics(reviewInstance
              .getMetricID());
      // Make sure that policy results go with the current submission state of the asset
      IAssetActivity[] events = ActivityManager.getInstance().getActivityAudit(getRAMUser(),null,null,asset,new int[] {675,680});
      if (results != null && results.length != 0
          && results[0].getTimestamp().getTime() < events[0].getTimestamp().getTime()) 
        results = null; 
    }
    if (results == null) {
      return;
    }

    // Return code 1 sets warnings and 2 sets failures; other codes are ignored. For example, codes
    // [1, 0, 2] set both flags.
    for (int i = 0; i < results.length; i++) {
      int returnCode = results[i].getResult().getReturnCode();
      if (returnCode == 1)
        submissionPolicyWarnings = true;
      else if (returnCode == 2)
        submissionPolicyFailures = true;
    }
  }

  public boolean getSubmissionPolicyFailures() {
    // Each getter runs initializePolicyResults while its own field is null, so the review data can
    // be read twice; any field still null becomes false.
    if (submissionPolicyFailures == null) {
      initializePolicyResults();
      if (submissionPolicyFailures == null) {
        submissionPolicyFailures = false;
      }
    }
    return submissionPolicyFailures;
  }
    
  public boolean getSubmissionPolicyWarnings() {
    if (submissionPolicyWarnings == null) {
      initializePolicyResults();
      if (submissionPolicyWarnings == null) {
        submissionPolicyWarnings = false;
      }
    }
    return submissionPolicyWarnings;
  }
  
  /**
   * @return the asset's gadgets (those {@link AssetGadgetService#addGadget} stores), each rendered by
   *         the gadget container in a frame, with the viewer's security token for the gadget (its index
   *         as module id), as the metadata servlet makes it
   */
  public String[] getGadgets() throws UnsupportedEncodingException {
    // The self-defined gadget attribute holds a JSON array of objects with a "url" member; with no
    // attribute, an empty array gives no frames.
    ManifestAccessor.CustomAttribute gadgetAttr = getManifestAccessor().getSelfDefinedCustomAttribute( AssetGadgetService.GADGET_ATTR_NAME );
    JsonArray gadgets = gadgetAttr == null ? new JsonArray() : JsonParser.parseString( gadgetAttr.getUnrestrictedAttributeValue() ).getAsJsonArray();
    String[] html = new String[gadgets.size()];
    String contextPath = getFacesContext().getExternalContext().getRequestContextPath();
    for (int i = 0; i < html.length; i++) {
      String url = gadgets.get( i ).getAsJsonObject().get( "url" ).getAsString(); //$NON-NLS-1$
      // Each token carries the viewer's uid, the text "null" and the gadget's index as module id,
      // so two gadgets get ids "0" and "1".
      String token = SecureTokenService.instance().stringForToken( new SecureToken( getRAMUser().getUid(), "null", String.valueOf( i ) ) ); //$NON-NLS-1$
      // Url and token are URL-encoded into the render servlet query, and the '&' is written as
      // &amp; because the string goes into an HTML attribute.
      html[i] = "<iframe class=\"gadget\" src=\"" + contextPath + "/social/render?url=" + URLEncoder.encode( url, "UTF-8" ) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          + "&amp;st=" + URLEncoder.encode( token, "UTF-8" ) + "\"></iframe>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    return html;
  }

}
