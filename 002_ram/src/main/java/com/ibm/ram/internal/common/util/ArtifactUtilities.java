package com.ibm.ram.internal.common.util;

import com.ibm.ram.defaultprofile.Artifact;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Collection of utilities for artifacts.
 *
 */
public class ArtifactUtilities {
	
	private static final Logger LOGGER = Logger.getLogger(ArtifactUtilities.class);
	public static final String PATH_SEPARATOR_PATTERN = "(\\\\|/)";
	/**
	 * A path is rejected if it contains "..", starts or ends with a ".." segment, has one between
	 * separators, or contains a colon; both backslash and forward slash count as separators.
	 */
	public static final Pattern INVALID_ARTIFACT_PATH = Pattern.compile("(\\.\\.|^\\.\\." + PATH_SEPARATOR_PATTERN + ".*|.*" + PATH_SEPARATOR_PATTERN
			+ "\\.\\." + "$|.*" + PATH_SEPARATOR_PATTERN + "\\.\\." + PATH_SEPARATOR_PATTERN + ".*|.*:.*)");	

	/**
	 * Returns every descendant, depth first, each child directly followed by its own descendants;
	 * a null artifact gives an empty list.
	 */
	public static List<Artifact> getChildArtifacts(Artifact artifact) {
		List<Artifact> children = new ArrayList<Artifact>();
		if (artifact != null) {
			List childrenList = artifact.getArtifact();
			Iterator childItr = childrenList.iterator();
			while (childItr.hasNext()) {
				Artifact child = (Artifact) childItr.next();
				children.add(child);
				children.addAll(getChildArtifacts(child));
			}
			return children;
		}
		return children;
	}
	/**
	 *
	 * Takes a String with a delimiter and possibly multiple paths in it and encodes each path.
	 * @param path the string with path in it that needs to be encoded.
	 * @param folderDelimiter The delimiter that separates the folder names in path.
	 * */
	public static String encodeArtifactPath(String path, String folderDelimiter) {
		// The delimiter is a regular expression here but is appended literally below, so it must
		// be safe in both roles.
		String[] folders = path.split(folderDelimiter);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < folders.length; i++) 
		{
			String folder= folders[i];
			try {
				// URLEncoder turns spaces into '+', which is rewritten to %20 after the loop.
				sb.append(URLEncoder.encode(folder, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				sb.append(folder);
			}
			if (i < folders.length -1) 
			{
				sb.append(folderDelimiter);
			}
		}
		//If the original file path ended with a slash, append the slash again
		if(path.endsWith(folderDelimiter)){
			sb.append(folderDelimiter);
		}
        String retVal = sb.toString();
        //Encode spaces as %20 instead of '+'
        retVal = retVal.replaceAll("\\+", "%20");
        return retVal;
	}
    
    /**
     * Verify an artifact path to ensure it is not malformed
     * 
     * @param path a path to an artifact
     * @return true if the path is not malformed false otherwise
     */
    public static boolean isValidArtifactPath(String path){
    	//A null or empty path is treated as valid
    	boolean valid = true;
    	// Only the pattern decides validity; a null or empty path skips it.
    	if(path != null && path.length() > 0){
    		valid = !INVALID_ARTIFACT_PATH.matcher(path).matches();
    	}
		return valid;
    }
    
    /**
     * Verify if a file path refers to a valid child of a base path
     * 
     * @param basePath the base path which the file must be contained in
     * @param file the file being checked to see if it references a valid child path of the base path
     * @return true if the file is a valid child of the base path false otherwise
     */
    public static boolean isValidArtifactPath(File basePath, File file){
    	boolean valid = false;
    	if(file != null && basePath != null){
    		try {
    			//The file must be the base path itself or lie below it
    			String basePathName = basePath.getCanonicalPath();
    			// Canonical paths resolve ".." and links, so a path that climbs out of the base
    			// fails the prefix test.
    			String filePathName = file.getCanonicalPath();
    			valid = filePathName.equals(basePathName)
    					|| filePathName.startsWith(basePathName.endsWith(File.separator) ? basePathName : basePathName + File.separator);
    		} catch (IOException e) {
    			LOGGER.error("Inavlid file path found when determining if artifact file path is valid",e); //$NON-NLS-1$
    			valid = false;
    		}
    	}
    	return valid;
    }
}
