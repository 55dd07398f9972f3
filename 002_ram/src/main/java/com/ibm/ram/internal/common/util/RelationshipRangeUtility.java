package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.data.RelationshipRange;
import com.ibm.ram.defaultprofile.RelatedAsset;

import java.io.IOException;
import java.util.Properties;

/**
 * Utility methods for range relationships.
 * 
 */
public class RelationshipRangeUtility {
    
    private static final String RANGE_PROPERTY_NAME = "com.ibm.ram.asset.related.range"; //$NON-NLS-1$
    private static final String RANGE_TYPE_PROPERTY_NAME = "com.ibm.ram.asset.related.rangeType"; //$NON-NLS-1$
    public static final String REVERSE_RANGE_RELATIONSHIP = "com.ibm.ram.asset.related.range=reverse"; //$NON-NLS-1$
    
    /**
     * Returns the RelationshipRange for the given RelatedAsset
     * 
     * @param relatedAsset the related asset
     * @return the range relationship if relatedAsset represents it, null otherwise.
     */
    public static RelationshipRange getRange(RelatedAsset relatedAsset) {
        if (isRangeRelationship(relatedAsset)) {
            return parseRange(relatedAsset.getDescription().getValue());
        }
        return null;
    }

    /**
     * Returns true if the given RelatedAsset is a range relationship false otherwise
     * 
	 * @param relatedAsset
	 * @return boolean
	 */
    public static boolean isRangeRelationship(RelatedAsset relatedAsset) {
        if (null != relatedAsset.getDescription() && null != relatedAsset.getDescription().getValue()) {
            return isRangeRelationship(relatedAsset.getDescription().getValue());
        }
        return false;
    }

    /**
     * Returns true if the input range property string contains a range relationship.
     * 
     * @param range string containing the relationship range.
     * @return boolean
     */
    private static boolean isRangeRelationship(String range) {
        if (null != range) {
            // Only the range-type key is looked for as a substring, so a description may count as
            // a range here and still fail to parse in parseRange.
            int index = range.indexOf(RANGE_TYPE_PROPERTY_NAME);
            if (index != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert the description field of this relationship into a RelationshipRange object.
     * 
     * @param range the range relationship string.
     * @return the relationship range or null if there was a problem parsing the range string.
     */
    public static RelationshipRange parseRange(String range) {
        if (isRangeRelationship(range)) {
            try {
                Properties properties = com.ibm.ram.internal.scm.Utilities.deSerializeProperties(range);
                String rangeValue = properties.getProperty(RANGE_PROPERTY_NAME);
                String typeValue = properties.getProperty(RANGE_TYPE_PROPERTY_NAME);

                if (null != rangeValue && null != typeValue) {
                    RelationshipRange relationshipRange = new RelationshipRange();

                    // Any type other than the exact value "Highest" is read as "All".
                    if ("Highest".equals(typeValue)) { //$NON-NLS-1$
                        relationshipRange.setType("Highest"); //$NON-NLS-1$
                    } else {
                        relationshipRange.setType("All"); //$NON-NLS-1$
                    }

                    rangeValue = rangeValue.trim();
                    if (rangeValue.length() <= 0) return null;
                    char start = rangeValue.charAt(0);
                    char end = rangeValue.charAt(rangeValue.length() - 1);
                    // Interval notation: '[' or ']' makes that bound inclusive, and any other
                    // character makes it exclusive. For example "[1.0,2.0)" means at least 1.0 and
                    // below 2.0.
                    if (start == '[') {
                        relationshipRange.setLowestVersionType("GREATER_THAN_OR_EQUAL_TO"); //$NON-NLS-1$
                    } else {
                        relationshipRange.setLowestVersionType("GREATER_THAN"); //$NON-NLS-1$
                    }

                    if (end == ']') {
                        relationshipRange.setHighestVersionType("LESS_THAN_OR_EQUAL_TO"); //$NON-NLS-1$
                    } else {
                        relationshipRange.setHighestVersionType("LESS_THAN"); //$NON-NLS-1$
                    }

                    int index = rangeValue.indexOf(',');
                    // Without a comma only the bound types are set and both versions stay unset.
                    // The first and last characters are always dropped as brackets.
                    if (index > -1) {
                        String minimumVersion = rangeValue.substring(1, index);
                        String maximumVersion = rangeValue.substring(index+1, rangeValue.length() - 1);

                        if (null != minimumVersion) {
                            minimumVersion = minimumVersion.trim();
                            // "-1" is the marker convertToString writes for a missing bound, so it
                            // leaves that bound unset.
                            if (!minimumVersion.equals("-1")) { //$NON-NLS-1$
                                relationshipRange.setLowestVersion(minimumVersion);
                            }
                        }

                        if (null != maximumVersion) {
                            maximumVersion = maximumVersion.trim();
                            if (!maximumVersion.equals("-1")) { //$NON-NLS-1$
                                relationshipRange.setHighestVersion(maximumVersion);
                            }
                        }
                    }
                    return relationshipRange;
                }
            } catch (IOException e) {
                return null;
            }

        }
        return null;
    }
    
    /**
     * Returns true if the given RelatedAsset is reverse range relationship; otherwise, false.
     * 
     * @param relatedAsset the relatedAsset.
     * @return true if the given RelatedAsset is reverse range relationship otherwise false.
     */
    public static boolean isReverseRangeRelationship(RelatedAsset relatedAsset) {
        if(null != relatedAsset &&
                null != relatedAsset.getDescription() &&
                null != relatedAsset.getDescription().getValue() &&
                relatedAsset.getDescription().getValue().indexOf(REVERSE_RANGE_RELATIONSHIP) != -1) {
            return true;
        }
        return false;
    }
    

    /**
     * Convert a range object into a string value for use in a related asset description.
     * 
     * @param range the range object to convert to a string.
     * @return the range string.
     */
    public static String convertToString(RelationshipRange range) {
        if (null != range) {
            String minimumVersion = null;
            String maximumVersion = null;
            if (null != range.getLowestVersion() && range.getLowestVersion().trim().length() != 0) {
                minimumVersion = range.getLowestVersion();
            } else {
                minimumVersion = "-1"; //$NON-NLS-1$
            }
            if (null != range.getHighestVersion() && range.getHighestVersion().trim().length() != 0) {
                maximumVersion = range.getHighestVersion();
            } else {
                maximumVersion = "-1"; //$NON-NLS-1$
            }

            // With neither bound set, no description is produced and null is returned, so such a
            // range cannot be stored.
            if (minimumVersion.equals("-1") && maximumVersion.equals("-1")) { //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }

            StringBuffer rangeString = new StringBuffer();
            // Throws NullPointerException if the bound types are unset; parseRange always sets
            // both.
            if (range.getLowestVersionType().equals("GREATER_THAN_OR_EQUAL_TO")) { //$NON-NLS-1$
                rangeString.append("["); //$NON-NLS-1$
            } else {
                rangeString.append("("); //$NON-NLS-1$
            }
            rangeString.append(minimumVersion).append(",").append(maximumVersion); //$NON-NLS-1$
            if (range.getHighestVersionType().equals("LESS_THAN_OR_EQUAL_TO")) { //$NON-NLS-1$
                rangeString.append("]"); //$NON-NLS-1$
            } else {
                rangeString.append(")"); //$NON-NLS-1$
            }
            String rangeType = null;
            if (null != range.getType() && range.getType().trim().length() != 0) {
                rangeType = range.getType();
            } else {
                // A blank type is stored as "Highest", although parseRange reads any other stored
                // value as "All".
                rangeType = "Highest"; //$NON-NLS-1$
            }

            Properties properties = new Properties();
            properties.put(RANGE_PROPERTY_NAME, rangeString.toString());
            properties.put(RANGE_TYPE_PROPERTY_NAME, rangeType);
            try {
                return com.ibm.ram.internal.scm.Utilities.serializeProperties(properties);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true if a version falls within the range specified in this object
     * 
     * @param range the range
     * @param version the version to check
     * @return true if the version falls within the range
     */
    public static boolean isVersionInRange(RelationshipRange range, String version) {
        boolean isInRange = false;
        boolean isUnderMaximumRange = false;
        // An unset or blank bound places no limit. The upper bound is checked first and the lower
        // bound only if it passes; for example, 2.0 is not inside "[1.0,2.0)".
        if (range.getHighestVersion() != null && range.getHighestVersion().trim().length() != 0) {
            int i = Utilities.compareVersions(version, range.getHighestVersion());
            if (range.getHighestVersionType().equals("LESS_THAN_OR_EQUAL_TO")) { //$NON-NLS-1$
                if (i <= 0)
                    isUnderMaximumRange = true;
            } else {
                if (i < 0)
                    isUnderMaximumRange = true;
            }
        } else {
            isUnderMaximumRange = true;
        }
        if (isUnderMaximumRange) {
            if (range.getLowestVersion() != null && range.getLowestVersion().trim().length() != 0) {
                int i = Utilities.compareVersions(version, range.getLowestVersion());
                // Compared from the constant side so that a null lowest-version type counts as
                // exclusive rather than failing, unlike the upper-bound check above.
                if ("GREATER_THAN_OR_EQUAL_TO".equals(range.getLowestVersionType())) { //$NON-NLS-1$
                    if (i >= 0)
                        isInRange = true;
                } else {
                    if (i > 0)
                        isInRange = true;
                }
            } else {
                isInRange = true;
            }
        }
        return isInRange;
    }
}
