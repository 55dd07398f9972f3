package com.ibm.ram.internal.common.util;

import com.ibm.ram.common.emf.ArtifactConstraintType;
import com.ibm.ram.common.emf.ArtifactMatch;
import com.ibm.ram.common.emf.EMFFactory;
import com.ibm.ram.common.emf.NamespaceMapping;
import com.ibm.ram.common.emf.XMLArtifactCategoryConstraint;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.Artifact;
import com.ibm.ram.internal.common.data.XMLArtifactAttributeConstraint;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Text;

/**
 * Provides Utility methods for XML files (referenced by namespace mappings and
 * extensions)
 */
public class XMLUtility {

	/**
	 * 
	 * Regular expression for matching XPath elements
	 * 
	 */
	private static final String ELEMENT_REG_EX = "(.+)\\[(.*)\\]"; //$NON-NLS-1$ 

	/**
	 * 
	 * Regular expression pattern for matching XPath elements
	 * 
	 */
	private static final Pattern ELEMENT_PATTERN = Pattern
			.compile(ELEMENT_REG_EX);

	/**
	 * Characters that are mapped to ' ' if they appear in an XPath expression
	 * result
	 */
	private static final char[] RESERVED_CHARS = new char[] { '[', ']', '\'' };

	/**
	 * Regular expression pattern for matching XML Text Namespace Mappings
	 * 
	 */
	private static final Pattern NAME_SPACE_PATTERN = Pattern
			.compile("xmlns:?(\\S*)?=\"(\\S*)\""); //$NON-NLS-1$

	/**
	 * Represents the results of running an XPath expression
	 * 
	 */
	public static class XMLResult {
		/**
		 * Element name parsed from a bracketed result by hydrateResult; stays null when the input
		 * had no "name[...]" form.
		 */
		public String fElement;
		/**
		 * Each entry is a two-element array of attribute name and unquoted value, in the order
		 * they appeared inside the brackets.
		 */
		public String[][] fAttributes;
		/**
		 * Set only when the input held neither brackets nor an "=", with surrounding single quotes
		 * removed.
		 */
		public String fStringValue;

		public String getElement() {
			return fElement;
		}

		public void setElement(String element) {
			fElement = element;
		}

		public String[][] getAttributes() {
			return fAttributes;
		}

		public void setAttributes(String[][] attributes) {
			fAttributes = attributes;
		}

		public String getStringValue() {
			return fStringValue;
		}

		public void setStringValue(String stringValue) {
			fStringValue = stringValue;
		}
	};

	/**
	 * Returns an array of {@link NamespaceMapping}s that exist within the given
	 * CharSequence, which is typically an XML string. Namespace declarations
	 * with a null or empty prefix will default "default" for the prefix.
	 * 
	 * @param content
	 *            an XML string
	 * @return an array of the NamespaceMappings that exist within the XML
	 *         string
	 */
	public static NamespaceMapping[] getNamespaceMappings(CharSequence content) {
		// Mappings are returned in document order; a prefix declared twice yields two entries, and
		// every unprefixed xmlns declaration becomes a separate "default" entry.
		List ret = new ArrayList();
		Matcher m = NAME_SPACE_PATTERN.matcher(content);
		while (m.find()) {
			String prefix = m.group(1);
			String uri = m.group(2);
			// Group 1 is empty for a plain xmlns="..." declaration, so it gets the "default"
			// prefix that callers pass back as the namespace context for XPath.
			if (prefix == null || "".equals(prefix)) { //$NON-NLS-1$ 
				prefix = "default"; //$NON-NLS-1$ 
			}
			NamespaceMapping mapping = EMFFactory.eINSTANCE
					.createNamespaceMapping();
			mapping.setPrefix(prefix);
			mapping.setURI(uri);
			ret.add(mapping);
		}
		return (NamespaceMapping[]) ret.toArray(new NamespaceMapping[ret.size()]);

	}

	/**
	 * Returns the file extension for a given filename
	 * 
	 * @param filename
	 *            The file name String
	 */
	public static String getFileExtension(String filename) {
		String extension = ""; //$NON-NLS-1$

		//determine the extension (if it exists)
		if (filename.indexOf(".") != -1) { //$NON-NLS-1$
			// Uses the last dot, so "a.tar.gz" gives "gz"; a name with no dot gives the empty
			// string.
			extension = filename.substring(filename.lastIndexOf(".") + 1); //$NON-NLS-1$
			// Drops one trailing double quote so a name copied out of a quoted attribute, such as
			// file.xsd", still yields "xsd".
			if (extension.endsWith("\"")) { //$NON-NLS-1$
				extension = extension.substring(0, extension.length() - 1);
			}
		}
		return extension;
	}

	/**
	 * 
	 * Evaluate an XPath expression on the given XML InputStream. Namespaces are
	 * required if they exist in the XML document
	 * 
	 */
	public static Object evaluateXPathExpression(InputStream xmlContent,
			String XPathExpression, NamespaceMapping[] namespaces)
			throws Exception {

		SAXBuilder builder = new SAXBuilder(false);
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		builder.setExpandEntities(false);
		// Parsing reads the whole stream but does not close it; the caller keeps ownership of the
		// stream.
		Document document = builder.build(xmlContent);
		XPath xpath = new JDOMXPath(XPathExpression);

		NamespaceMapping[] namespaceMappings = namespaces;
		// Without a context any prefixed name in the expression cannot be resolved, so documents
		// that use namespaces need the mappings from getNamespaceMappings.
		if (namespaceMappings != null && namespaceMappings.length > 0) {
			SimpleNamespaceContext context = new SimpleNamespaceContext();
			for (int j = 0; j < namespaceMappings.length; j++) {
				NamespaceMapping mapping = namespaceMappings[j];
				context.addNamespace(mapping.getPrefix(), mapping.getURI());
			}
			xpath.setNamespaceContext(context);
		}
		// The result may be a List of nodes, a String, a Number or a Boolean depending on the
		// expression; getStringValue accepts any of these.
		return xpath.evaluate(document);

	}

	/**
	 * Determines if the specified {@link Artifact} matches any of the file
	 * types specified in the {@link XMLArtifactCategoryConstraint}
	 * <p>
	 * 
	 * @param constaint
	 *            The {@link XMLArtifactCategoryConstraint}
	 * @param artifact
	 *            The {@link Artifact}
	 * @return Returns true if the {@link Artifact} matches any of the file
	 *         types specified in the {@link XMLArtifactCategoryConstraint},
	 *         otherwise false.
	 */
	public static boolean matchesFileTypes(
			XMLArtifactCategoryConstraint constaint, Artifact artifact) {
		String fileName = artifact.getName();
		return match(constaint, fileName);
	}

	private static boolean match(XMLArtifactCategoryConstraint constaint,
			String fileName) {
		// An empty match list, or one with no FILE_EXTENSION_LITERAL entries, always gives false.
		boolean match = false;

		List matches = constaint.getArtifactMatches();
		for (int i = 0; i < matches.size(); i++) {
			ArtifactMatch aMatch = (ArtifactMatch) matches.get(i);
			if (aMatch.getMatchType() == ArtifactConstraintType.FILE_EXTENSION_LITERAL) {

				// A plain suffix test, case sensitive; a pattern "xml" also matches "fooxml", so
				// patterns are expected to carry the leading dot.
				if (fileName.endsWith(aMatch.getMatchPattern())) {
					match = true;
					break;
				}
			}
		}

		return match;
	}

	/**
	 * Determines if the specified {@link File} matches any of the file types
	 * specified in the {@link XMLArtifactCategoryConstraint}
	 * <p>
	 * 
	 * @param constaint
	 *            The {@link XMLArtifactCategoryConstraint}
	 * @param file
	 *            The {@link File}
	 * @return Returns true if the {@link File} matches any of the file types
	 *         specified in the {@link XMLArtifactCategoryConstraint}, otherwise
	 *         false.
	 */
	public static boolean matchesFileTypes(
			XMLArtifactCategoryConstraint constaint, File file) {
		String fileName = file.getName();
		return match(constaint, fileName);
	}

	/**
	 * Determines if the specified {@link Artifact} matches any of the file
	 * types specified in the {@link XMLArtifactAttributeConstraint}
	 * <p>
	 * 
	 * @param constaint
	 *            The {@link XMLArtifactAttributeConstraint}
	 * @param artifact
	 *            The {@link Artifact}
	 * @return Returns true if the {@link Artifact} matches any of the file
	 *         types specified in the {@link XMLArtifactAttributeConstraint},
	 *         otherwise false.
	 */
	public static boolean matchesFileTypes(
			XMLArtifactAttributeConstraint constaint, Artifact artifact) {
		String fileName = artifact.getName();

		return match(constaint, fileName);
	}

	/**
	 * Determines if the specified {@link File} matches any of the file types
	 * specified in the {@link XMLArtifactAttributeConstraint}
	 * <p>
	 * 
	 * @param constaint
	 *            The {@link XMLArtifactAttributeConstraint}
	 * @param file
	 *            The {@link File}
	 * @return Returns true if the {@link File} matches any of the file types
	 *         specified in the {@link XMLArtifactAttributeConstraint},
	 *         otherwise false.
	 */
	public static boolean matchesFileTypes(
			XMLArtifactAttributeConstraint constaint, File file) {
		String fileName = file.getName();
		return match(constaint, fileName);
	}

	private static boolean match(XMLArtifactAttributeConstraint constaint,
			String fileName) {
		boolean match = false;

		String[] matches = constaint.getFileTypesArray();
		for (int i = 0; i < matches.length; i++) {

			// Same suffix rule as the category version; an empty type string matches every file
			// name.
			if (fileName.endsWith(matches[i])) {
				match = true;
				break;
			}
		}

		return match;
	}

	/**
	 * 
	 * Evaluates the given XPath result node (same as node set) to a string
	 * value. Each element in the list is comprised of the Element name followed
	 * by its attributes (in []).The result is returned in a string format which
	 * is compatible with XML XPath expression (so it can be used for querying
	 * again).
	 */
	public static String getStringValue(Object xpathResult) {
		// Output form: items separated by ';', an element as name[a='1' and b='2'], an attribute
		// as name='value', text as 'text'. For example <x a="1"/> plus attribute b="2" gives
		// x[a='1'];b='2'.
		StringBuffer value = new StringBuffer();

		List results = null;

		// a single result is wrapped in a list
		if (xpathResult instanceof List) {
			results = (List) xpathResult;
		} else {
			results = new ArrayList();
			results.add(xpathResult);
		}
		for (int i = 0; i < results.size(); i++) {

			boolean skipResult = false;
			Object curResult = results.get(i);

			if (curResult instanceof Attribute) {
				value.append(cleanResult(((Attribute) curResult).getName()));
				value.append("="); //$NON-NLS-1$

				//single quotes around value since xml xpath puts single quotes around value
				value.append("'" + cleanResult(((Attribute) curResult).getValue()) + "'"); //$NON-NLS-1$ 
			} else if (curResult instanceof Element) {
				Element el = (Element) curResult;

				value.append(cleanResult(el.getName()));
				List atts = el.getAttributes();

				// Brackets are written even with no attributes, giving "name[]", so hydrateResult
				// still sees an element.
				value.append("["); //$NON-NLS-1$
				if (atts != null) {
					for (int j = 0; j < atts.size(); j++) {
						value.append(cleanResult(((Attribute) atts.get(j))
								.getName()));
						value.append("="); //$NON-NLS-1$

						// single quotes around value since xml xpath puts
						// single quotes around value
						value.append("'"
								+ cleanResult(((Attribute) atts.get(j))
										.getValue()) + "'"); //$NON-NLS-1$ // $NON-NLS-2$
						// " and " joins pairs as in an XPath predicate; hydrateResult splits on
						// this exact text.
						if (j < atts.size() - 1) {
							value.append(" and "); //$NON-NLS-1$
						}
					}
				}
				value.append("]"); //$NON-NLS-1$
			} else if (curResult instanceof Text) {
				String val = cleanResult(((Text) curResult).getNodeValue());
				if (!UtilitiesCommon.isEmptyString(val)) {
					value.append("'" + val + "'"); //$NON-NLS-1$ 
				} else {
					// Empty text is dropped, but the separator is only skipped for this item; the
					// previous item has already written its ';', so a trailing or doubled ';' can
					// appear.
					skipResult = true;
				}
			} else if (curResult instanceof org.jdom.Text) {
				String val = cleanResult(((org.jdom.Text) curResult).getTextTrim());
				if (!UtilitiesCommon.isEmptyString(val)) {
					value.append("'" + val + "'"); //$NON-NLS-1$ 
				} else {
					skipResult = true;
				}
			} else if (curResult != null) {
				String val = cleanResult(curResult);
				if (!UtilitiesCommon.isEmptyString(val)) {
					value.append("'" + val + "'"); //$NON-NLS-1$ 
				} else {
					skipResult = true;
				}
			} else {
				// A null list entry is written as the bare word null, without quotes.
				value.append("null"); //$NON-NLS-1$
			}
			if (!skipResult) {
				// No separator is written after the last item.
				if (i < results.size() - 1) {
					value.append(";"); //$NON-NLS-1$
				}
			}
		}
		return value.toString();
	}

	/**
	 * Trims the string form of the given result and replaces reserved
	 * characters with spaces.
	 */
	private static String cleanResult(Object curResult) {
		// A null value becomes the empty string, so names and values never print as "null" here.
		if (curResult == null) {
			curResult = "";
		}
		String ret = curResult.toString().trim();

		// '[', ']' and a single quote would break the bracket and quote syntax that hydrateResult
		// parses, so each is turned into a space; "a[1]" becomes "a 1".
		for (int i = 0; i < RESERVED_CHARS.length; i++) {
			if (ret.indexOf(RESERVED_CHARS[i]) != -1) {
				ret = ret.replace(RESERVED_CHARS[i], ' ');
			}
		}
		return ret;
	}

	/**
	 * 
	 * Takes a string in the format produced by getStringValue and parses it
	 * into an XMLResult Object holding the element, its attributes or the
	 * plain string value
	 */
	public static XMLResult hydrateResult(String val) {
		// The greedy pattern takes everything up to the last ']' as attributes, so for a ';' list
		// of several elements only one match spans them all.
		Matcher m = ELEMENT_PATTERN.matcher(val);
		boolean match = false;
		XMLResult ret = new XMLResult();
		while (m.find()) {
			match = true;
			// Always true for this two-group pattern; the check guards against the pattern being
			// changed.
			if (m.groupCount() == 2) {
				String element = m.group(1);

				ret.setElement(element);

				String[] attributes = m.group(2).split(" and ");
				List attributePairs = new ArrayList();
				for (int j = 0; j < attributes.length; j++) {
					// A value containing '=' splits into more than two parts and the whole pair is
					// dropped.
					String[] nameValue = attributes[j].split("=");

					if (nameValue != null && nameValue.length == 2) {
						String[] pair = new String[2];
						pair[0] = nameValue[0].trim();
						pair[1] = removeQuotes(nameValue[1]);

						attributePairs.add(pair);
					}
				}
				String[][] retPairs = (String[][]) attributePairs
						.toArray(new String[attributePairs.size()][]);
				ret.setAttributes(retPairs);
			}

		}
		if (!match) {

			// A bare name='value' attribute; the split keeps only the first two pieces, so text
			// after a second '=' is lost.
			if (val.indexOf("=") != -1) {
				String[] attributes = val.split("=");
				ret.setAttributes(new String[1][2]);
				ret.getAttributes()[0][0] = attributes[0].trim();
				ret.getAttributes()[0][1] = removeQuotes(attributes[1]);
			} else {
				// Plain values such as 'text' are returned with the quotes removed.
				ret.setStringValue(removeQuotes(val));
			}

		}

		return ret;
	}

	/**
	 * 
	 * Trims the whitespace and removes begginning and ending single quotes of
	 * the given String
	 */
	private static String removeQuotes(String toTrim) {
		// Only one leading and one trailing quote are removed, and each independently, so "'a"
		// gives "a".
		toTrim = toTrim.trim();
		if (toTrim.startsWith("'")) {
			toTrim = toTrim.substring(1);
		}
		if (toTrim.endsWith("'")) {
			toTrim = toTrim.substring(0, toTrim.length() - 1);
		}
		return toTrim;
	}

}
