package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.data.AssetIdentification;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 *
 * Utility to facilitate search, converting different inputs to correctly formatted
 *  Lucene search strings.
 * 
 */
public class SearchUtil {
	
	/**
	 * Special characters used by Lucene
	 */
	public static final String LUCENE_SPECIAL_CHARS = "";
	
	/**
	 * Delimiter used to identify Lucene special characters
	 */
	public static final String LUCENE_SPECIAL_DELIMS = "";
	
	/**
	 * Pattern used to determine if a String contains a Lucene special character
	 */
	public static final Pattern LUCENE_CHARACTERS_PATTERN = Pattern.compile(LUCENE_SPECIAL_CHARS);

	/**
	 * Lucene escape character
	 */
	public static final String LUCENE_ESCAPE_CHARACTER = "\\";
	
	/**
	 * Pattern used to determine if a String contains a Lucene special character
	 *  which has not been escaped 
	 */
	public static final Pattern LUCENE_CHARACTERS_PATTERN_WITH_ESCAPE_CHECK = Pattern.compile(LUCENE_SPECIAL_CHARS);

	/**
	 * Pattern used to determine if a String can be used for fuzzy search
	 */
	public static final Pattern FUZZY_SEARCH_PATTERN = Pattern.compile("");
	
	/**
	 * Pattern used to determine if a String can be used for or search
	 */
	public static final Pattern OR_SEARCH_PATTERN = Pattern.compile("",Pattern.CASE_INSENSITIVE);
	
	/**
	 * Pattern used to determine if a search string searches for all assets
	 */
	public static final Pattern ALL_ASSETS_SEARCH_PATTERN = Pattern.compile("\\**");
	
	/**
	 * Pattern used to determine if a String can be used for artifact level or search
	 */
	public static final Pattern LUCENE_ARTIFACT_OR_SEARCH_PATTERN = Pattern.compile("");
	
	/** 
	 * Pattern used to determine if a String contains Whitespace
	 */
	public static final Pattern WHITESPACE_PATTERN = Pattern.compile("");
	
	/**
	 * The Constant and used by Lucene
	 */
	public static final String AND = " AND ";
	
	/**
	 * The Constant or used by Lucene
	 */
	public static final String OR = "";
	
	/**
	 * The Constant Wildcard used by Lucene
	 */
	public static final String WILDCARD = "*";
	
	/**
	 * The artifact fieldname used to save ram asset identifiers 
	 */
	public static final String UNIQUE_ASSET_ID = "uniqueAssetId";
	
	/**
	 * The open bracket used when beginning a field scoped query
	 */
	public static final String FIELD_QUERY_OPEN_SYNTAX = ":(";
	
	/**
	 * The closed bracket used when ending a field scoped query
	 */
	public static final String FIELD_QUERY_CLOSE_SYNTAX = ")";
	
	/**
	 * The field query characters used for denormalized fields
	 */
	public static final String DENORMALIZED_FIEILD = "_";

	/**
	 * The field query characters used for sortable fields
	 */
	public static final String SORTABLE_FIELD = "[";
	
	/**
	 * The field query characters used for fuzzy search fields
	 */
	public static final String FUZZY_SEARCH_FIELD = "{";
	
	/**
	 * The field query characters used for original field
	 */
	public static final String STORED_FIELD = "_";
	
	/**
	 * English Stop Words for seach
	 */
	public static final String[] ENGLISH_STOP_WORDS = new String[] { "", "", "and", "are", "", "", "", "but", "", "for", "", "", "into", "", "", "", "not", "", "", "", "such", "that", "the", "their", "then", "there", "these", "they", "this", "", "will", "with" };
	
	/** 
	 * Lookup set of the English stop words
	 */
	private Set<String> englishStopWordsSet = new HashSet<String>();  
	
	/**
	 * @return Returns SearchUtil shared instance.
	 */
	public static SearchUtil getInstance(){
		return SearchUtilInstance._instance;
	}
	
	
	private static class SearchUtilInstance {
		private static final SearchUtil _instance = new SearchUtil();
	}
	
	/**
	 * Constructor
     */
	private SearchUtil(){
		super();
		for(int i=0; i< ENGLISH_STOP_WORDS.length; ++i){
			englishStopWordsSet.add(ENGLISH_STOP_WORDS[i]);
		}
	}
	
	/**
	 * Patterns used to escape Lucene special characters
	 */
	public final static Pattern BACKSLASH_PATTERN = Pattern.compile("\\\\");
	public final static Pattern PLUS_PATTERN = Pattern.compile("\\+");
	public final static Pattern MINUS_PATTERN = Pattern.compile("-");
	public final static Pattern AND_PATTERN = Pattern.compile("&&");
	public final static Pattern OR_PATTERN = Pattern.compile("");
	public final static Pattern BANG_PATTERN = Pattern.compile("!");
	public final static Pattern LEFT_CURLY_BRACE_PATTERN = Pattern.compile("\\{");
	public final static Pattern RIGHT_CURLY_BRACE_PATTERN = Pattern.compile("\\}");
	public final static Pattern LEFT_PARENTHESE_PATTERN = Pattern.compile("\\(");
	public final static Pattern RIGHT_PARENTHESE_PATTERN = Pattern.compile("\\)");
	public final static Pattern LEFT_BRACKET_PATTERN = Pattern.compile("\\[");
	public final static Pattern RIGHT_BRACKET_PATTERN = Pattern.compile("\\]");
	public final static Pattern CARET_PATTERN = Pattern.compile("\\^");
	public final static Pattern QUOTE_PATTERN = Pattern.compile("\"");
	public final static Pattern LEFT_CURLY_QUOTE_PATTERN = Pattern.compile("");
	public final static Pattern RIGHT_CURLY_QUOTE_PATTERN = Pattern.compile("");
	public final static Pattern TILDE_PATTERN = Pattern.compile("~");
	public final static Pattern WILDCARD_PATTERN = Pattern.compile("\\*");
	public final static Pattern QUESTION_MARK_PATTERN = Pattern.compile("\\?");
	public final static Pattern COLON_PATTERN = Pattern.compile(":");
	/**
	 * Escapes the lucene characters in a search criteria.
	 *    
	 * @param value the value to be checked for Lucene characters
	 * @return value the new value with escaped Lucene characters, otherwise the original value if none is found
	 */
	public static String escapeLuceneCharacters(String value){		
		if (value != null){
			value = BACKSLASH_PATTERN.matcher(value).replaceAll("\\\\\\\\");
			value = PLUS_PATTERN.matcher(value).replaceAll("\\\\+");
			value = MINUS_PATTERN.matcher(value).replaceAll("\\\\-");
			value = AND_PATTERN.matcher(value).replaceAll("\\\\&&");
			value = OR_PATTERN.matcher(value).replaceAll("");
			value = BANG_PATTERN.matcher(value).replaceAll("\\\\!");
			value = LEFT_CURLY_BRACE_PATTERN.matcher(value).replaceAll("\\\\{");
			value = RIGHT_CURLY_BRACE_PATTERN.matcher(value).replaceAll("\\\\}");
			value = LEFT_PARENTHESE_PATTERN.matcher(value).replaceAll("\\\\(");
			value = RIGHT_PARENTHESE_PATTERN.matcher(value).replaceAll("\\\\)");
			value = LEFT_BRACKET_PATTERN.matcher(value).replaceAll("\\\\[");
			value = RIGHT_BRACKET_PATTERN.matcher(value).replaceAll("\\\\]");
			value = CARET_PATTERN.matcher(value).replaceAll("\\\\^");
			value = QUOTE_PATTERN.matcher(value).replaceAll("\\\\\"");
			value = LEFT_CURLY_QUOTE_PATTERN.matcher(value).replaceAll("");
			value = RIGHT_CURLY_QUOTE_PATTERN.matcher(value).replaceAll("");
			value = TILDE_PATTERN.matcher(value).replaceAll("\\\\~");
			value = WILDCARD_PATTERN.matcher(value).replaceAll("\\\\*");
			value = QUESTION_MARK_PATTERN.matcher(value).replaceAll("\\\\?");
			value = COLON_PATTERN.matcher(value).replaceAll("\\\\:");
		}
		return value;
	}
	
	public static String escapeGUIDCharacters(String value){		
		if (value != null){
			value = LEFT_CURLY_BRACE_PATTERN.matcher(value).replaceAll("\\\\{");
			value = RIGHT_CURLY_BRACE_PATTERN.matcher(value).replaceAll("\\\\}");
		}
		return value;
	}
	
	/**
	 * Scan the input for special characters.
	 * 
	 * @param value the value to be checked for Lucene characters
	 * @return true if at least one lucene special character is found, otherwise false if none found
	 */
	public static boolean isSpecialCharacter(String value){
		boolean hasSpecialCharacter = false;
		if (value != null){
			for ( StringTokenizer tokenizer = new StringTokenizer( LUCENE_SPECIAL_CHARS, " " );
					( hasSpecialCharacter == false ) && tokenizer.hasMoreTokens(); )
			{
				String line = tokenizer.nextToken();
				if (value.equals(line)){
					hasSpecialCharacter = true;
				}
			}
		}
		return hasSpecialCharacter;
	}
	
	/**
	 * Scan the input for the presence of lucene special characters.
	 * 
	 * @param value the value to be checked for Lucene characters
	 * @return true if at least one lucene special character is found, otherwise false if none found
	 */
	public static boolean hasSpecialCharacter(String value){
		if (value != null){
			return LUCENE_CHARACTERS_PATTERN.matcher(value).matches();
		}else{
			return false;
		}
	}
	
	/**
	 * Scan the input for the presence of lucene special characters that have not been escaped.
	 * 
	 * @param value the value to be checked for non escaped Lucene characters
	 * @return true if at least one lucene special character is found, otherwise false if none found
	 */
	public static boolean hasSpecialCharacterWithEscapeCheck(String value){
		if (value != null){
			return LUCENE_CHARACTERS_PATTERN_WITH_ESCAPE_CHECK.matcher(value).matches();
		}else{
			return false;
		}
	}
	
	/**
	 * @param search String to check for OR search
	 * @return true if should do a OR search for the artifact fields
	 */
	public static boolean doArtifactOrSearch(String search){
		if (search != null){
			return !LUCENE_ARTIFACT_OR_SEARCH_PATTERN.matcher(search).matches();
		}else{
			return false;
		}
	}
	
	public static final Pattern WHITESPACE_CHARACTER_PATTERN =  Pattern.compile("");
	/**
	 * @param value String to check for fuzzy search
	 * @return true if should do a fuzzy search for the value
	 */
	public static boolean doFuzzySearch(String value){
		if (value != null){
			value = WHITESPACE_CHARACTER_PATTERN.matcher(value).replaceAll("");
			return !FUZZY_SEARCH_PATTERN.matcher(value).matches();
		}else{
			return false;
		}
	}
	
	/**
	 * @param value String to check for OR search
	 * @return true if should do a OR search for the field
	 */
	public static boolean doOrSearch(String value){
		if (value != null){
			if (!OR_SEARCH_PATTERN.matcher(value).matches()){
				return doFuzzySearch(value);
			}
			return false;
		}else{
			return false;
		}
	}
	
	/**
	 * @param field the searchable field name 
	 * @return field name to search for the field that is denormalized e.g. _myVersion
	 */
	public static String getDenormalizedField(String field){
		StringBuffer denormalizedField = new StringBuffer(DENORMALIZED_FIEILD);
		denormalizedField.append(field);
		return denormalizedField.toString();
	}
	
	/**
	 * @param field the searchable field name 
	 * @return field name to search for the field that is sortable e.g. [myVersion
	 */
	public static String getSortableField(String field){
		StringBuffer sortableField = new StringBuffer(SORTABLE_FIELD);
		sortableField.append(field);
		return sortableField.toString();
	}
	
	/**
	 * @param field the searchable field name 
	 * @return field name to search for the field that is searchable e.g. {myVersion
	 */
	public static String getSearchableField(String field){
		StringBuffer fuzzySearchField = new StringBuffer(FUZZY_SEARCH_FIELD);
		fuzzySearchField.append(field);
		return fuzzySearchField.toString();
	}
	
	/**
	 * Formats a field query for a given field using exact searches to search for a field given a value.
	 * @param field the searchable field name 
	 * @param searchText the value to search for in the given field.
	 * @return the field query string e.g. myVersion:(1.0.)
	 */
	public static String getExactFieldQuery(String field, String searchText){
		return getExactFieldQuery(field, searchText, true);	
	}
	
	/**
	 * Formats a field query for a given field using exact searches to search for a field given a value.
	 * @param field the searchable field name 
	 * @param searchText the value to search for in the given field.
	 * @param escapeLuceneCharacters true if should escape Lucene special characters
	 * @return the field query string e.g. myVersion:(1.0.)
	 */
	public static String getExactFieldQuery(String field, String searchText, boolean escapeLuceneCharacters){
		
		boolean containsWhitespace = WHITESPACE_PATTERN.matcher(searchText).matches();
		
		//Create string formatted as follows: <field>:(<value>)
		StringBuffer fieldQuery = new StringBuffer(field);
		fieldQuery.append(FIELD_QUERY_OPEN_SYNTAX);
		
		//A field only using exact search must begin and end in quotes
		if (containsWhitespace){
			fieldQuery.append("\"");
		}
		
		if (escapeLuceneCharacters){
			fieldQuery.append(escapeLuceneCharacters(searchText));
		}else{
			fieldQuery.append(searchText);
		}

		//A field only using exact search must begin and end in quotes
		if (containsWhitespace){
			fieldQuery.append("\"");
		}
		fieldQuery.append(FIELD_QUERY_CLOSE_SYNTAX);
		return fieldQuery.toString();
	}
	
	/**
	 * Formats a query for the uniqueAssetId artifact field. This field is the concatenation of the artifacts asset id, version, and pending state.
	 * It is stored this way to make queries involving asset id, version, and pending state more efficient.
	 * @param asset the identifying properties of the asset
	 * @return the query for the field
	 */
	public static String getUniqueAssetQuery(AssetIdentification asset){
		return getExactFieldQuery(UNIQUE_ASSET_ID, getUniqueAssetQueryValue(asset));
	}
	
	/**
	 * Formats a value for the uniqueAssetId artifact field. This field is the concatenation of the artifacts asset id, version, and pending state.
	 * It is stored this way to make queries involving asset id, version, and pending state more efficient.
	 * @param asset the identifying properties of the asset
	 * @return the query for the field
	 */
	public static String getUniqueAssetQueryValue(AssetIdentification asset){
		StringBuffer id = new StringBuffer(asset.getGUID());
		id.append("");		
		id.append(asset.getVersion());
		
		if (asset.isPendingAsset()){
			id.append("");
			id.append(String.valueOf(asset.isPendingAsset()));
		}
		return id.toString();
	}
	
	/**
	 * Formats a field query for a given field using fuzzy searches.
	 * @param field the searchable field name 
	 * @param searchText the value to search for in the given field.
	 * @param escapeLuceneCharacters escape lucene characters
	 * @return the field query string e.g. \{name:(test~)
	 */
	public static String getFuzzyFieldQuery(String field, String searchText, boolean escapeLuceneCharacters){
		//Create string formatted as follows: \{<field>:(<value>)
		StringBuffer fieldQuery = new StringBuffer(LUCENE_ESCAPE_CHARACTER);
		fieldQuery.append(FUZZY_SEARCH_FIELD);
		fieldQuery.append(field);
		fieldQuery.append(FIELD_QUERY_OPEN_SYNTAX);
		if (escapeLuceneCharacters){
			fieldQuery.append(escapeLuceneCharacters(searchText));
		}else{
			fieldQuery.append(searchText);
		}
		
		fieldQuery.append(FIELD_QUERY_CLOSE_SYNTAX);
		return fieldQuery.toString();
	}
	
	/**
	 * Get the string of searchTerms with fuzzy search tilde.
	 * 
	 * @param searchTerms the search terms
	 * @return the search for fuzzy query
	 */
	public static String getFuzzySearch(String searchTerms){
		
		StringBuffer search = new StringBuffer();
		
		if (searchTerms != null){
			String[] terms = searchTerms.split(" ");
			for (int i = 0; i< terms.length; ++i){
				StringBuffer term = new StringBuffer(terms[i]);
				if (terms[i].equalsIgnoreCase("AND") ||
						terms[i].equalsIgnoreCase("") ||
						terms[i].equalsIgnoreCase(OR) ||
						getInstance().getEnglishStopWordsSet().contains(terms[i].toLowerCase())){
					term.append(" ");
				}
				else{
					term.append("~ ");
				}
				search.append(term);
			}
		}
		
		return search.toString().trim();
	}
	
	/**
	 * Pattern used to rewrite whitespace for an OR search
	 */
	public final static Pattern OR_WHITESPACE_PATTERN = Pattern.compile("");
	
	/**
	 * Rewrites the whitespace of the search term for an OR search.
	 * 
	 * @param search the search term
	 * @return the rewritten search term
	 */
	public static String getOrSearch(String search){
		return OR_WHITESPACE_PATTERN.matcher(search).replaceAll("");
	}

	/**
	 * @return the englishStopWordsSet
	 */
	public Set<String> getEnglishStopWordsSet() {
		return englishStopWordsSet;
	}
	
}
