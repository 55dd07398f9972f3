package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.internal.common.bundles.CommonMessages;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.html.HTML;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class Utilities {
    private final static Logger logger = Logger.getLogger(Utilities.class);

    public static final String USER_MANAGEMENT_LOGGER_PACKAGE = "com.ibm.ram.userMgmt"; //$NON-NLS-1$

    /**
     * Strips HTML from the string. Finds the '<' and '>' characters and
     * removes everything in between. Brackets inside of quotations are
     * ignored.
     * 
     * @param htmlContent
     * @return a string with the HTML/XML markup removed
     * @see #stripXML(String)
     */
    public static String stripHTML(String htmlContent) {
        return stripML(htmlContent, false);
    }

    /**
     * Strips XML from the string. Finds the '<' and '>' characters and
     * removes everything in between. "<a" elements and elements with a "name"
     * attribute are handled differently. For these elements, we keep the value
     * of the attribute as long as the attribute's value is surrounded in double
     * quotes e.g. href="abc" name="zyx" Brackets inside of quotations are
     * ignored.
     * 
     * @param xmlContent
     * @return a string with the HTML/XML markup removed
     * @see #stripHTML(String)
     */
    public static String stripXML(String xmlContent) {
        return stripML(xmlContent, true);
    }

    /*
     * Pattern for creating HTML links. Returns all substrings of non whitespace
     * before the string '://' and then all characters that are not whitespace
     * after the string.
     */
    public final static Pattern HTML_PATTERN = Pattern.compile("\\S*://.\\S*"); //$NON-NLS-1$

    /**
     * Creates HTML links from strings. Anything containing a protocol
     * (i.e. anything before '://') and the non whitespace after it becomes
     * a link.
     * 
     * @param text
     *            The HTML to be modified
     */
    public static String createHTMLLinks(String text) {
        if (text != null && text.length() > 0) {
            Matcher m = HTML_PATTERN.matcher(text);
            while (m.find()) {
                String link = m.group();
                StringBuilder htmlLink = new StringBuilder();
                htmlLink.append("<a href=\""); //$NON-NLS-1$
                htmlLink.append(link);
                htmlLink.append("\">"); //$NON-NLS-1$
                htmlLink.append(link);
                htmlLink.append("</a>"); //$NON-NLS-1$
                text = text.replaceAll(escapeRegexChars(link), htmlLink
                        .toString());
            }
        }
        return text;
    }

    /*
     * Process the contents of a link tag and keeps the values of all href and/or
     * name attributes and removes the >, <, or '"' characters. Adds the actual
     * link value to the StringBuffer, result. Returns the index where processing
     * has stopped.
     */
    private static int processLinkTag(String content, int idx,
            StringBuffer result, boolean includeName) {
        // check the next char is an 'a'
        if (content.length() > idx + 1 && content.charAt(idx + 1) == 'a') {
            int endIdx = content.indexOf(">", idx); //$NON-NLS-1$
            int hrefIdx = content.indexOf("href", idx); //$NON-NLS-1$

            // only output the href link if found
            if (endIdx >= 0 && hrefIdx >= 0 && hrefIdx < endIdx) {
                // move to the " before the start of the hyperlink
                for (idx = hrefIdx + 5; idx < content.length()
                        && content.charAt(idx) != '"'; idx++) {
                    ;
                }

                // we did not reach the end
                if (idx < content.length()) {
                    result.append(" ");
                    idx++;

                    // while we have not reach the string ending '"'
                    for (; idx < content.length() && content.charAt(idx) != '"'; idx++) {
                        // append each character to the StringBuffer result
                        result.append(content.charAt(idx));
                    }

                    // end the link with a space; the caller moves to the next character
                    result.append(" ");
                }
            }
        }
        // keep the name attribute
        else if (includeName) {
            int endIdx = content.indexOf(">", idx); //$NON-NLS-1$
            int nameIdx = content.indexOf("name", idx); //$NON-NLS-1$

            // only output the name link if found
            if (endIdx >= 0 && nameIdx >= 0 && nameIdx < endIdx) {
                // move to the " before the start of the name attribute
                for (idx = nameIdx + 5; idx < content.length()
                        && content.charAt(idx) != '"'; idx++) {
                    ;
                }

                // we did not reach the end
                if (idx < content.length()) {
                    result.append(" ");
                    idx++;

                    // while we have not reach the string ending '"'
                    for (; idx < content.length() && content.charAt(idx) != '"'; idx++) {
                        // append each character to the StringBuffer result
                        result.append(content.charAt(idx));
                    }

                    // end the link with a space and move to next character
                    result.append(" ");
                    idx++;
                }
            }
        }
        return idx;
    }

    /**
     * Strips XML or HTML from the given string.
     * 
     * @param content
     *            an XML or HTML string
     * @param includeName
     *            whether to include the name attribute of an elements
     * @return a string with the markup removed
     */
    private static String stripML(String content, boolean includeName) {
        if (content == null) {
            return null;
        }

        StringBuffer s = new StringBuffer();
        boolean ignore = false;
        boolean quote = false;

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);

            switch (c) {
            case '<':
                if (quote) {
                    s.append(c);
                } else {
                    ignore = true;
                    i = processLinkTag(content, i, s, includeName);
                }
                break;

            case '"':
                // text keeps its quotes; in a tag, quotes hold attribute values (ignore any
                // escaped double quotes)
                if (!ignore) {
                    s.append(c);
                } else if (i == 0 || content.charAt(i - 1) != '\\') {
                    quote = !quote;
                }
                break;

            case '>':
                if (quote) {
                    s.append(c);
                } else {
                    ignore = false;
                }
                break;

            default:
                if (! ignore) {
                    s.append(c);
                }
            }
        }
        return s.toString();
    }

    /**
     * @param terms
     * @param text
     * @param startTermTag
     * @param endTermTag
     * @param maxWordsPrecedingFirstTerm
     * @param maxWordsAfterFirstSearchTerm
     * @param stripHTML
     * @param maxCJKChars
     * @return the snippet of text around the first matching term
     */
    public static String getSnip(String[] terms, String text,
            String startTermTag, String endTermTag,
            int maxWordsPrecedingFirstTerm, int maxWordsAfterFirstSearchTerm,
            boolean stripHTML, int maxCJKChars) {

        String retVal = ""; //$NON-NLS-1$
        StringBuffer snipBuff = new StringBuffer();
        if (stripHTML) {
            text = stripHTML(text);
        }

        for (int i = 0; i < terms.length; i++) {
            terms[i] = terms[i].replaceAll("\\*", "\\\\w*").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
            terms[i] = terms[i].replaceAll("\\?", "\\\\w?").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
        }
        int lowerBound, upperBound, firstSearchTermIdx = 0;
        String[] words = text.split("\\s|\u3000"); //$NON-NLS-1$
        boolean foundMatch = false;
        for (; firstSearchTermIdx < words.length; firstSearchTermIdx++) {
            for (int j = 0; j < terms.length; j++) {
                try {
                    if (!terms[j].equals("\\w*") && !terms[j].equals("\\w?") //$NON-NLS-1$ //$NON-NLS-2$
                            && words[firstSearchTermIdx].toLowerCase().matches(
                                    terms[j])) {
                        foundMatch = true;
                        break;
                    }
                } catch (Exception e) {
                    logger.info("Invalid search string: " + terms[j]); //$NON-NLS-1$
                }
            }
            if (foundMatch) {
                break;
            }
        }

        if (foundMatch) {
            lowerBound = firstSearchTermIdx - maxWordsPrecedingFirstTerm;
            lowerBound = (lowerBound < 0 ? 0 : lowerBound);
            upperBound = firstSearchTermIdx + maxWordsAfterFirstSearchTerm;
            upperBound = (upperBound > words.length ? words.length : upperBound);

            if (lowerBound != 0) {
                snipBuff.append("... "); //$NON-NLS-1$
            }
            // add space after tag
            endTermTag = endTermTag.concat(" ");

            for (int i = lowerBound; i < upperBound; i++) {
                if (i == firstSearchTermIdx) { // first search term
                    snipBuff.append(startTermTag);
                    snipBuff.append(words[i]);
                    snipBuff.append(endTermTag);
                } else if (i > firstSearchTermIdx) { // other search terms
                    boolean match = false;
                    for (int j = 0; j < terms.length; j++) {
                        try {
                            if (!terms[j].equals("\\w*")
                                    && !terms[j].equals("\\w?")
                                    && words[i].toLowerCase().matches(terms[j])) {
                                match = true;
                                break;
                            }
                        } catch (Exception e) {
                            logger
                                    .info("Invalid search string: " + terms[j]); //$NON-NLS-1$
                        }
                    }
                    if (match) {
                        snipBuff.append(startTermTag);
                        snipBuff.append(words[i]);
                        snipBuff.append(endTermTag);
                    } else {
                        snipBuff.append(words[i]);
                        snipBuff.append(" "); //$NON-NLS-1$
                    }
                } else { // terms before
                    snipBuff.append(words[i]);
                    snipBuff.append(" "); //$NON-NLS-1$
                }
            }
            if (upperBound != words.length) {
                snipBuff.append("..."); //$NON-NLS-1$
            }
            retVal = snipBuff.toString();
        } else {
            for (int i = 0; i < terms.length; i++) {
                if (terms[i].equals("\\w*") || terms[i].equals("\\w?")) {
                    continue;
                }
                int indexOf = text.indexOf(terms[i]);
                if (indexOf > -1) {
                    int lowbound = indexOf - (maxCJKChars / 2);
                    int highbound = indexOf + (maxCJKChars / 2);

                    if (lowbound < 0) {
                        snipBuff.append("...");
                        lowbound = 0;
                    }

                    if (highbound > text.length()) {
                        snipBuff.append(text.substring(lowbound));
                    } else {
                        snipBuff.append(text.substring(lowbound, highbound));
                        snipBuff.append("...");
                    }

                    retVal = snipBuff.toString().replaceAll(
                            terms[i],
                            startTermTag + terms[i] + endTermTag);
                    break;
                }
            }

            if (retVal.length() == 0) {
                if (text.length() > maxCJKChars) {
                    retVal = text.substring(0, maxCJKChars);
                    retVal = retVal.concat("...");
                } else {
                    retVal = text;
                }
            }
        }
        return retVal;
    }

    /**
     * Returns true if the string captured by the matcher found within the given
     * string is an HTML tag. The tag must start and end with "<" and ">", so the
     * matcher must encompass one starting and/or ending tag marker. Tags are
     * treated as case insensitive. The tagpart may either encompass all
     * characters of one tag, or a part at the end of one tag and a part of the
     * beginning of another tag (e.g., "</TR><TR>")
     * 
     * @param m
     *            matcher capturing HMTL tagpart
     * @param findInText
     *            the text to be searched
     * @return Returns true if the string captured by the matcher is an HTML tag
     */
    public static boolean matchesHTML(Matcher m, String findInText) {
        HTML.Tag[] tags = HTML.getAllTags();

        int startingIdx = m.start();
        int endingIdx = m.end();

        // if the matcher starts before beginning makes no sense
        if (startingIdx < 0) {
            return false;
        }
        // if the matcher captures the ending of a tag
        else if (endingIdx >= findInText.length()
                && findInText.charAt(endingIdx - 1) != '>') {
            return false;
        }

        int inspectingIdx = startingIdx;
        int foundStartTagIdx = -1;
        int foundEndTagIdx = -1;
        boolean foundSlash = false;

        /*
         * In the following loop, go backwards to find a tagpart that lies
         * between a starting and ending tag marker (e.g., "<td>blah</td>", if
         * captured the "h</". Only allow finding a '<' with a '/' in the next
         * position to the right. else just continue until find first type of
         * tagpart that one found that has a starting and ending tag part
         */
        while (inspectingIdx >= 0) {
            if (findInText.charAt(inspectingIdx) == '<') {
                // if there is a "/" to the right we have an ending tag
                // else we have a starting tag
                if (inspectingIdx + 1 < findInText.length()
                        && findInText.charAt(inspectingIdx + 1) == '/') {
                    foundStartTagIdx = inspectingIdx + 1;
                    foundSlash = true;
                }

                // if we did not find a slash move back and mark now
                // as starting tag
                if (!foundSlash) {
                    foundStartTagIdx = inspectingIdx;
                }

                // we are completely finished
                break;
            }
            // else we hit an ending tag marker first so mark there
            else if (findInText.charAt(inspectingIdx) == '>') {
                foundEndTagIdx = inspectingIdx;

                // an ending marker at the start of the match is skipped,
                // otherwise we found a starting and ending tagpart
                if (inspectingIdx != startingIdx) {
                    break;
                }
            }

            // continue in loop (go backwards) and process
            inspectingIdx--;
        }

        // if found a starting tag but no ending tag or an ending tag before a
        // starting tag then not a pair of tagparts, match doesn't qualify
        if (foundStartTagIdx == -1
                || (foundEndTagIdx != -1 && foundEndTagIdx < foundStartTagIdx)) {
            return false;
        }

        // move foward to find tag with a string of the letters in it (e.g., "td"
        // in "<td>blah</td>")
        int tagNameIdx = -1;
        boolean foundClosing = false;

        // now start at foundStartTagIdx and move forward to find the tag with
        // a string of the letters in it
        for (int i = foundStartTagIdx + 1; i < findInText.length(); i++) {
            // found the end of tag's letters (e.g., "td" in "<td>blah</td>"
            // or "br" in "<br src="blah">"
            if (findInText.charAt(i) == ' ' && tagNameIdx == -1) {
                tagNameIdx = i;
            }
            // we hit the ending of the tagpart
            else if (findInText.charAt(i) == '>') {
                if (findInText.charAt(i - 1) == '/') {
                    foundSlash = true;

                    if (tagNameIdx == -1) {
                        tagNameIdx = i - 1;
                    }
                }

                if (tagNameIdx == -1) {
                    tagNameIdx = i;
                }

                foundClosing = true;
                break;
            }
        }

        // if did not find end of tag then do not match
        if (tagNameIdx == -1 || !foundClosing) {
            return false;
        } else {
            // if got here then we have an opening and ending tagpart
            String possibleTag = findInText.substring(foundStartTagIdx + 1,
                    tagNameIdx);

            // tbody is checked separately from the known tags below
            if (possibleTag.equalsIgnoreCase("tbody")) { //$NON-NLS-1$
                return true;
            }

            // now go through the tags and see if we can match an html tag
            // ignoring case
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].toString().equalsIgnoreCase(possibleTag)) {
                    return true;
                }
            }

            // if this point is reached the html doesn't seem to be a real tag
            return false;
        }
    }

    public static String encodeToString(Map map) {
        String xml = null;
        try {
            xml = new SerializationHelper(map).serialize();
        } catch (TransformerConfigurationException e) {
            logger.warn("Unable to encode to XML", e);
            xml = null;
        } catch (TransformerException e) {
            logger.warn("Unable to encode to XML", e);
            xml = null;
        } catch (ParserConfigurationException e) {
            logger.warn("Unable to encode to XML", e);
            xml = null;
        }
        return xml;
    }

    public static Object decodeFromString(String xml) {
        Object obj = null;
        try {
            obj = new SerializationHelper(xml).deserialize();
        } catch (ParserConfigurationException e) {
            logger.warn("Unable to decode XML", e);
            obj = null;
        } catch (SAXException e) {
            logger.warn("Unable to decode XML", e);
            obj = null;
        } catch (IOException e) {
            logger.warn("Unable to decode XML", e);
            obj = null;
        }
        return obj;
    }

    public static String encodeToXML(Map map) {
        return encodeToString(map);
    }

    public static HashMap decodeXML(String xml) {
        HashMap obj = null;
        if (UtilitiesCommon.isEmptyString(xml)) {
            obj = new HashMap();// If xml string is empty, instantiate an empty map
        } else {
            obj = (HashMap) decodeFromString(xml);

            if (obj == null) {

                try {
                    ByteArrayInputStream bytearrayOS = null;
                    try {
                        bytearrayOS = new ByteArrayInputStream(xml.getBytes("UTF-8")); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException e) {
                        bytearrayOS = new ByteArrayInputStream(xml.getBytes());
                    }
                    XMLDecoder encoder = new XMLDecoder(bytearrayOS);
                    obj = (HashMap) encoder.readObject();
                    encoder.close();

                } catch (Throwable e) {
                    obj = null;
                }
            }
        }
        return obj;
    }

    public static String stripNewLines(String string) {
        if (string == null)
            return string;
        String returnString = string.replaceAll("\\r", "");
        returnString = returnString.replaceAll("\\n", "");
        return returnString;
    }

    /**
     * Escape ', " and \ with '\'. Carriage returns are removed and line feeds
     * are replaced with a space.
     */
    public static String escapeForJavascript(String s) {
        if (s == null)
            return s;
        final StringBuffer buffer = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '\'' || c == '\"' || c == '\\') {
                buffer.append('\\');
                buffer.append(c);
            } else if (c == '\r') {
                continue;
            } else if (c == '\n') {
                buffer.append(" ");
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /*
     * Adds a word break after each character.
     */
    public static String addWordBreakTags(String s) {
        final char chars[] = s.toCharArray();
        final char returnChar[] = new char[chars.length * ("<wbr/>".length() + 1)];

        for (int i = 0; i < chars.length; i++) {
            returnChar[i * 7] = chars[i];
            returnChar[i * 7 + 1] = '<';
            returnChar[i * 7 + 2] = 'w';
            returnChar[i * 7 + 3] = 'b';
            returnChar[i * 7 + 4] = 'r';
            returnChar[i * 7 + 5] = '/';
            returnChar[i * 7 + 6] = '>';
        }
        return new String(returnChar);
    }

    /* Elements to escape from regular expressions. */
    public final static Pattern ESCAPE_REGEX_CHARS_PATTERN = Pattern
            .compile("(\\.|\\*|\\$|\\-|\\&\\&|\\|\\||\\!|\\(|\\)|\\{|\\}|\\[|\\]|\\^|\\\"|\\~|\\?|\\:|\\\\)"); //$NON-NLS-1$
    public final static String ESCAPE_REGEX_CHARS_REPLACE = "\\\\$1"; //$NON-NLS-1$

    /**
     * Escapes the following chars ".*$-&&||!(){}[]^\"~?:\\"
     * 
     * @param string
     *            to convert
     * @return String
     */
    public static String escapeRegexChars(String string) {
        return ESCAPE_REGEX_CHARS_PATTERN.matcher(string).replaceAll(
                ESCAPE_REGEX_CHARS_REPLACE);
    }

    /**
     * Determines if a string has more than one character and starts with '0'.
     * 
     * @param s
     *            the string to check
     */
    public static boolean containsLeadingZero(String s) {
        if ((s.length() > 1) && (s.charAt(0) == '0')) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if a version string can be parsed.
     * 
     * @param version
     *            the string to check
     */
    public static boolean isVersionFormat(String version) {

        Object[] vArray = getVersionArray(version);
        int upto = (vArray.length > 1 ? vArray.length - 1 : vArray.length);
        for (int i = 0; i < upto; i++) {
            if (vArray[i] instanceof Integer
                    && ((Integer) vArray[i]).intValue() >= 0) {
                if (containsLeadingZero(vArray[vArray.length - 1].toString()))
                    return false;
            } else {
                return false;
            }
        }
        return true;
    }

    private static final Integer MINUS_ONE = new Integer(-1);
    private static final Integer ZERO = new Integer(0);

    /**
     * Compares two version strings. Version strings are delimited by '.'. If
     * delimited strings are not numeric they are compared as strings.
     * 
     * @param version1
     *            the first version string
     * @param version2
     *            the second version string
     * @return the result of comparison, integer less than 0 if version1 <
     *         version2, 0 if version1 = version2, integer greater than 0 if
     *         version1 > version2.
     */
    public static int compareVersions(String version1, String version2) {
        /*
         * Split the string into its parts.
         */
        Object[] v1 = getVersionArray(version1);
        Object[] v2 = getVersionArray(version2);

        int length = (v1.length < v2.length ? v1.length : v2.length);
        final Collator c = Collator.getInstance(SessionHandler
                .getSessionHandler().getLocale());
        for (int i = 0; i < length; i++) {
            final int status = compare(v1[i], v2[i], c);
            switch (status) {
            case -1:
                return -1;
            case 0:
                break;
            case 1:
                return 1;
            }
        }
        /*
         * If we are at this point, then the two compared the same, this can be
         * two possibilities. <1>The version array is the same length and all the
         * values are the same, so are equal. <2>The version arrays are
         * different lengths, and the bigger one is greater than the smaller.
         * Check the rest of the values in the larger string, any non-zero
         * values make it greater. After all this, if it is equal up to this
         * point, then it is equal.
         */

        if (length < v1.length) {
            for (int i = length; i < v1.length; i++) {
                switch (compare(v1[i], ZERO, c)) {
                case -1:
                    return -1;
                case 0:
                    break;
                case 1:
                    return 1;
                }
            }
        } else if (length < v2.length) {
            for (int i = length; i < v2.length; i++) {
                switch (compare(ZERO, v2[i], c)) {
                case -1:
                    return -1;
                case 0:
                    break;
                case 1:
                    return 1;
                }
            }
        }
        return 0;
    }

    private static int compare(Object v1, Object v2, Collator c) {
        if (v1 instanceof Integer) {
            if (v2 instanceof Integer) {
                return ((Integer) v1).compareTo(((Integer) v2));
            } else {
                // Integer values are greater than String values.
                return 1;
            }
        } else {
            if (v2 instanceof Integer) {
                return -1;
            } else {
                return c.compare(v1, v2);
            }
        }
    }

    public final static Pattern GET_VERSION_ARRAY_SPLIT_PATTERN = Pattern
            .compile("\\."); //$NON-NLS-1$

    private static boolean WINDOWS;
    static {
        String osName = System.getProperty("os.name"); //$NON-NLS-1$
        if (osName.startsWith("Windows")) //$NON-NLS-1$
            WINDOWS = true;
        else
            WINDOWS = false;
    }

    /**
     * Gets an array from a version string. If an element is an integer it is
     * converted to an Integer if it is not it is left as a string.
     * 
     * @param version
     *            the version string
     * @return an array of version elements
     */
    public static Object[] getVersionArray(String version) {
        String[] sArray = GET_VERSION_ARRAY_SPLIT_PATTERN.split(version);

        // check if there's a space in the last element (for qualifiers)
        int indexOfFirstSpaceInLastElement = sArray[sArray.length - 1]
                .indexOf(' ');

        // if a space was found (and it wasn't 0 since want at least 1 char
        // before the space otherwise it's not the end of split for qualifier)
        if (sArray.length > 1
                && indexOfFirstSpaceInLastElement > 0) {
            String[] sArray2 = new String[sArray.length + 1];
            System.arraycopy(sArray, 0, sArray2, 0, sArray.length - 1);
            sArray2[sArray2.length - 2] = sArray[sArray.length - 1].substring(
                    0,
                    indexOfFirstSpaceInLastElement);
            sArray2[sArray2.length - 1] = sArray[sArray.length - 1]
                    .substring(indexOfFirstSpaceInLastElement + 1);

            sArray = sArray2;
        }

        final Object[] array = new Object[sArray.length];
        for (int i = 0; i < sArray.length; i++) {
            try {
                if (containsLeadingZero(sArray[i]))
                    throw new NumberFormatException();
                int intVal = Integer.parseInt(sArray[i]);
                if (intVal < 0) {
                    array[i] = MINUS_ONE;
                } else {
                    array[i] = new Integer(intVal);
                }
            } catch (NumberFormatException e) {
                array[i] = sArray[i];
            }
        }
        return array;
    }

    /**
     * Gets a String representation of a version as defined by an array.
     * 
     * @param version
     * @return the string
     */
    private static String getVersionString(Object[] version) {
        final StringBuffer vString = new StringBuffer();
        for (int i = 0; i < version.length; i++) {
            if (i > 0)
                vString.append('.');
            vString.append(version[i]);
        }
        return vString.toString();
    }

    /**
     * @param version
     * @param i
     * @return next version string
     */
    public static String incrementVersionLevel(String version, int i) {
        String returnV = version;
        if (isVersionFormat(version)) {
            Object[] vArray = getVersionArray(version);
            if (i < vArray.length) {
                if (vArray[i] instanceof Integer) {
                    // increment the version
                    vArray[i] = new Integer(((Integer) vArray[i]).intValue() + 1);
                    if ((i != 0) || (vArray.length > 1)) {
                        // we need to allocate another array, unless we ran into
                        // a roothole
                        final Object[] newArray = new Object[(i == 0 ? 2 : i + 1)];
                        System.arraycopy(vArray, 0, newArray, 0, i + 1);
                        if (i == 0) {
                            // a roothole
                            newArray[1] = new String("0");
                        }
                        vArray = newArray;
                    }
                } else {
                    // i is a text value, version "n.m.a"
                    // we will return an array, "n.m.1.a"
                    final Object[] newArray = new Object[i + 2];
                    System.arraycopy(vArray, 0, newArray, 0, i);
                    newArray[i] = new String("1");
                    newArray[i + 1] = vArray[i];
                    vArray = newArray;
                }
            } else {
                // increment the last minor version
                if (vArray[vArray.length - 1] instanceof Integer) {
                    // increment the last version, version "n.m"
                    final Object[] newArray = new Object[vArray.length + 1];
                    System.arraycopy(vArray, 0, newArray, 0, vArray.length);
                    newArray[newArray.length - 1] = new String("1");
                    vArray = newArray;
                } else {
                    // increment level before text value, version "n.m.a"
                    final Object[] newArray = new Object[vArray.length + 1];
                    System.arraycopy(
                            vArray,
                            0,
                            newArray,
                            0,
                            vArray.length - 1);
                    newArray[vArray.length - 1] = new String("1");
                    newArray[vArray.length] = vArray[vArray.length - 1];
                    vArray = newArray;
                }
            }
            returnV = getVersionString(vArray);

        }
        return returnV;
    }

    public static String getVersionHelp(boolean isInCreateNewVersionMode, String version) {
        String suggestion1 = null;
        Object parameters[] = null;

        // only give versioning help in create new version mode
        if (isInCreateNewVersionMode) {
            // If version is of a valid format, provide version update
            // suggestions
            if (Utilities.isVersionFormat(version)) {
                // build and nls parameter array
                parameters = new Object[3];
                String suggestion2;
                suggestion1 = incrementVersionLevel(version, Integer.MAX_VALUE);
                suggestion2 = incrementVersionLevel(version, 0);
                parameters[0] = version;
                parameters[1] = suggestion1;
                parameters[2] = suggestion2;
                // Version is in valid format, suggest the next versions
                return MessageFormat.format(
                        CommonMessages.getString("help_version_format_update_suggest"),
                        parameters);
            } else {
                // Version in invalid format, message format of valid format
                parameters = new Object[1];
                parameters[0] = version;
                return MessageFormat.format(
                        CommonMessages.getString("help_version_format_update"),
                        parameters);
            }
        }

        // Give the basic version format help
        return CommonMessages.getString("help_version_format");
    }

    public static String normalizeDirectoryPath(String path) {
        return (path != null ? path.replace('\\', '/') : null);
    }

    /*
     * Pattern for converting decimal character references like &#27904; into
     * unicode characters. The entire expression is returned in group 0. The
     * number of a leading "nnn;" form is in group 2, while the number after
     * '&#' is in group 4.
     */
    private final static Pattern unicodeConversion = Pattern.compile("(^(\\d{1,5});)|(&#(\\d{1,5});)");

    /**
     * get the file path amd normalize it.
     * 
     * @param url
     *            A url to get the file name from and normalize the path.
     * @return The normalized path got from the support url.
     */
    public static String convertURL(URL url) {
        String filePath = url.getFile();

        if (filePath.charAt(filePath.length() - 1) == '&'
                && (url.getRef() != null)) {
            Matcher m = unicodeConversion.matcher(url.getRef());

            StringBuffer b = new StringBuffer(filePath);
            b.setLength(b.length() - 1);
            while (m.find()) {
                String v = m.group();
                if (v.charAt(0) == '&') {
                    v = m.group(4);
                } else {
                    v = m.group(2);
                }
                int cn = Integer.parseInt(v);
                if (cn <= Character.MAX_VALUE) {
                    m.appendReplacement(b, String.valueOf((char) Integer
                            .parseInt(v)));
                } else {
                    m.appendReplacement(b, "");
                }
            }

            m.appendTail(b);
            filePath = b.toString();
        }

        if (WINDOWS && filePath.length() > 1 && filePath.charAt(0) == '/'
                && filePath.charAt(1) != '/')
            filePath = filePath.substring(1);

        return Utilities.normalizeDirectoryPath(filePath);
    }
    
    /**
     * If the message contains '-' and it starts with "CRRAM", then strip off the message id. 
     * @param message The String message
     * @return The String messge without the id.
     */
    public static String stripMsgId(String message){
        if (message != null && message.startsWith("CRRAM")){ //$NON-NLS-1$
            String[] splitIt = message.split("-", 2); //$NON-NLS-1$
            return splitIt.length > 1 ? splitIt[1].substring(1) : message;
        }
        else {
            return message;
        }
    }
}
