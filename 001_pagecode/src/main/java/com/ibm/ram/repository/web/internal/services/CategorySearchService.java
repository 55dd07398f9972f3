package com.ibm.ram.repository.web.internal.services;

import com.ibm.fsearch.search.FacetItem;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.core.RepositorySessionHandler;
import com.ibm.ram.repository.security.IUser;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to search all facet paths (eg. Technology>Author>Course Assessments>...)
 * that begin with a 'term'.
 */
@InternalService
public class CategorySearchService
{
   /**
    * Each path in an asset may contain a '~'.  The '~' is removed to
    * get the lineage of a facet path.
    */
   public final static Pattern RELATED_CATEGORY_PATTERN = Pattern.compile("~");
   
   /**
    * Encapsulates a result returned to the client view pane.
    */
   public static class CategorySearchServiceResult
   {
      /**
       * The schema name to which this facet item belongs.
       */
      private String schema;
      
      /**
       * The facet name under which this item lives. 
       */
      private String facetName;
      
      /**
       * The name of this item.
       */
      private String itemName;
      
      /**
       * The name of the parent item path to this item.
       */
      private String displayName;
      
      /**
       * The path to the facet item.
       */
      private String path;
      
      /**
       * Constructor.
       * 
       * @param schemaArg {@value #schema}
       * @param facetNameArg {@value #facetName}
       * @param itemNameArg {@value #itemName}
       * @param displayNameArg {@value #displayName}
       * @param pathArg {@value #path}
       */
      public CategorySearchServiceResult(String schemaArg, String facetNameArg, String itemNameArg, String displayNameArg, String pathArg)
      {
         schema = schemaArg;
         facetName = facetNameArg;
         itemName = itemNameArg;
         displayName = displayNameArg;
         path = pathArg;
      }

      /**
       * Getter for @{link #schema}
       * @return {@value #schema}
       * 
       */
      public String getSchema()
      {
         return schema;
      }

      /**
       * Getter for @{link #facetName}
       * @return {@value #facetName}
       * 
       */
      public String getFacetName()
      {
         return facetName;
      }

      /**
       * Getter for @{link #itemName}
       * @return {@value #itemName}
       * 
       */
      public String getItemName()
      {
         return itemName;
      }

      /**
       * Getter for @{link #displayName}
       * @return {@value #displayName}
       * 
       */
      public String getDisplayName()
      {
         return displayName;
      }

      /**
       * Getter for @{link #path}
       * @return {@value #path}
       * 
       */
      public String getPath()
      {
         return path;
      }
   }
   
   /**
    * Searched for paths that start with a user given term.
    * 
    * @param user The caller of the service
    * @param parameters The params passed in from the client.
    * @return A map of 'relative path to item' >> Set of the item names (of the type CategorySearchServiceResult)
    */
   @InternalServiceGet
   public Map<String,Set<CategorySearchServiceResult>> search(IUser user, Map parameters)
   {
      // The session locale drives both collators below.
      final Locale locale = RepositorySessionHandler.getSessionHandler().getLocale();

      // return a map that has a Comparator to sort the keys which are relative paths
      Map<String, Set<CategorySearchServiceResult>> results = new TreeMap<String, Set<CategorySearchServiceResult>>(
            new Comparator()
            {
               Collator c = Collator.getInstance(locale);
               public int compare(Object o1, Object o2)
               {
                  return c.compare(((String)o1).toLowerCase(), ((String)o2).toLowerCase());
               }
            }
      );
      
      final String term = (String)parameters.get("term");
      
      // An empty map is returned when the term or the paths are missing or empty.
      if (term == null || term.length() <= 0)
         return results;
      
      final String pathData = (String)parameters.get("paths");
   
      if (pathData == null || pathData.length() <= 0)
         return results;
      
      // Each path is regenerated to look like the paths in the asset with no '~'.
      final String[] paths = pathData.split(" ");
      for (int i = 0; i < paths.length; i++) 
      {
         final Matcher matcher = RELATED_CATEGORY_PATTERN.matcher(paths[i]);
         paths[i] = matcher.replaceAll("");
      }
      
      final Map<String, Set<FacetItem>> categoryFacetItemMap = AssetManager.getInstance().getFacetData().getCategoryFacetItemMap();
      
      // Sorts the results of a category by their display name
      final Comparator categorySearchServiceResultComparator = 
         new Comparator()
         {          
            Collator c = Collator.getInstance(locale);
            public int compare(Object o1, Object o2)
            {
               final String facetItem1Name = ((CategorySearchServiceResult)o1).getDisplayName().toLowerCase();
               final String facetItem2Name = ((CategorySearchServiceResult)o2).getDisplayName().toLowerCase();
               return c.compare(facetItem1Name, facetItem2Name);
            }
         };

      for (final String key : categoryFacetItemMap.keySet()) 
      {
         // Match keys that start with the term or have a word starting with the term
         if (key.toLowerCase().startsWith(term.toLowerCase()) || key.toLowerCase().contains(" " + term.toLowerCase()))
         {
            final Set<FacetItem> facetItemSet = categoryFacetItemMap.get(key);
            
            // The fullFacetPath is the path the search page writes for the item (schema/facet
            // followed by the item's path, which ends with its name); the facet path is its parent's.
            for (final FacetItem facet : facetItemSet)
            {               
               // For example, schema "S", facet "Tech" and path "/Java/Beans" give
               // "S/Tech/Java/Beans", and the facet path becomes "S/Tech/Java". The concatenated
               // '/' means lastIndexOf never returns -1.
               final String fullFacetPath = facet.getSchemas().get(0) + "/" + facet.getFacetName() + facet.getPath();
               final String facetPath = fullFacetPath.substring(0, fullFacetPath.lastIndexOf('/'));
               
               // If the path of the item begins with one of the paths the viewer is already on
               // save it as a correct match
               for (final String path : paths) 
               {
                  // A plain string prefix, not segment by segment: "S/Tech/Ja" also matches
                  // "S/Tech/Java".
                  if (facetPath.startsWith(path) || fullFacetPath.equals(path))
                  {
                     // Entry point into a new category level
                     Set<CategorySearchServiceResult> categorySearchServiceResultSet = results.get(facetPath);
                     if (categorySearchServiceResultSet == null)
                     {
                           categorySearchServiceResultSet = new TreeSet<CategorySearchServiceResult>(categorySearchServiceResultComparator);
                           // Categories with the same categorized paths can map to same parent path
                           results.put(facetPath, categorySearchServiceResultSet);
                     }
                     final CategorySearchServiceResult categorySearchServiceResult = 
                           new CategorySearchServiceResult(
                                 (String)facet.getSchemas().get(0), 
                                 facet.getFacetName(), 
                                 facet.getItemName(), 
                                 key, facet.getPath()
                              );                     
                     categorySearchServiceResultSet.add(categorySearchServiceResult);
                     // Stops at the first matching path, so each item is added at most once per
                     // key.
                     break;
                  }
               }
            }
         }
      }

      return results;
   }
}
