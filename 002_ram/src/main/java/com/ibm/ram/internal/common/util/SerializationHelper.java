package com.ibm.ram.internal.common.util;

import com.ibm.ram.internal.common.bundles.StoredMessage;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SerializationHelper class provides methods for serializing and deserializing complex objects.
 * This class converts objects to XML, which can later be reconstituted.
 *
 * <p>SerializationHelper objects contain non-static state and an instance must be used
 * per thread for reentrant threaded execution.</p>
 * 
 */
public class SerializationHelper {
	private static final String ELEMENT_MAP_TAGNAME = "map";

	private static final String ELEMENT_MAPENTRY_TAGNAME = "mapentry";

	private static final String ELEMENT_ARRAY_MAP_TAGNAME = "maparray";

	private static final String ELEMENT_LIST_TAGNAME = "list";

	private static final String ELEMENT_SET_TAGNAME = "set";

	private static final String ELEMENT_LISTENTRY_TAGNAME = "listentry";

	private static final String ELEMENT_SETENTRY_TAGNAME = "setentry";

	private static final String ELEMENT_STORED_MESSAGE_TAGNAME = "storedmessage";

	private static final String ELEMENT_STRING_TAGNAME = "string";

	private static final String ELEMENT_INTEGER_TAGNAME = "int";

	private static final String ELEMENT_LONG_TAGNAME = "long";

	private static final String ELEMENT_DOUBLE_TAGNAME = "double";

	private static final String ELEMENT_BOOLEAN_TAGNAME = "boolean";

	private static final String ELEMENT_NULL_TAGNAME = "null";

	private static final String ELEMENT_ARRAY_STRING_TAGNAME = "stringarray";

	private static final String ELEMENT_ARRAY_INT_TAGNAME = "intarray";

	private static final String ELEMENT_ARRAY_BOOLEAN_TAGNAME = "booleanarray";

	private static final String ELEMENT_ARRAY_LONG_TAGNAME = "longarray";

	private static final String ELEMENT_ARRAY_ATTR_LENGTH = "length";

	/**
	 * SAX handler that rebuilds the object graph on a stack. Containers and arrays are pushed
	 * empty when their start tag is seen, scalars are pushed when their end tag is seen, and each
	 * container's end tag pops values back down to its own empty instance.
	 */
	private static class DeSerializationHandler extends DefaultHandler {

		/**
		 * Wraps a popped value (and, for maps, its key) so that a container's end tag can tell
		 * finished entries apart from the container instance below them.
		 */
		private static class Entry {
			public Object key;

			public Object value;

			public Entry(Object key, Object value) {
				this.key = key;
				this.value = value;
			}

			public Entry(Object value) {
				this(null, value);
			}
		};

		private Object deSerializedObject = null;

		/**
		 * Holds containers under construction, finished scalars and Entry wrappers, in document
		 * order.
		 */
		private Stack deSerializedStack = null;

		/**
		 * Collects character data since the last scalar end tag. Null means no text was seen,
		 * which the end-tag handling treats differently from empty text.
		 */
		private StringBuffer stringContent = null;

		/**
		 * Once set, every later start and end tag is ignored, so getObject returns whatever was on
		 * top of the stack at that point.
		 */
		private boolean unknownElementFound = false;

		public DeSerializationHandler() {
			this.deSerializedStack = new Stack();
		}

		/**
		 * Pushes a fresh container or a fixed-size array for container tags. Scalar and entry tags
		 * push nothing here; their values appear at the end tag.
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {

			// Once we have found an unsupported tag, ignore all others
			if (this.unknownElementFound)
				return;

			if (ELEMENT_MAP_TAGNAME.equals(qName))
				this.deSerializedStack.push(new HashMap());
			else if (ELEMENT_LIST_TAGNAME.equals(qName))
				this.deSerializedStack.push(new ArrayList());
			else if (ELEMENT_SET_TAGNAME.equals(qName))
				this.deSerializedStack.push(new HashSet());
			else if (ELEMENT_ARRAY_STRING_TAGNAME.equals(qName)) {
				// The length attribute is required. If it is missing or not a number,
				// Integer.parseInt throws and the parse fails. The array is allocated at this size
				// and filled from the end when the tag closes.
				int length = Integer.parseInt(attributes.getValue(ELEMENT_ARRAY_ATTR_LENGTH));
				this.deSerializedStack.push(new String[length]);
			} else if (ELEMENT_ARRAY_MAP_TAGNAME.equals(qName)) {
				int length = Integer.parseInt(attributes.getValue(ELEMENT_ARRAY_ATTR_LENGTH));
				this.deSerializedStack.push(new Map[length]);
			} else if (ELEMENT_ARRAY_INT_TAGNAME.equals(qName)) {
				int length = Integer.parseInt(attributes.getValue(ELEMENT_ARRAY_ATTR_LENGTH));
				this.deSerializedStack.push(new int[length]);
			} else if (ELEMENT_ARRAY_LONG_TAGNAME.equals(qName)) {
				int length = Integer.parseInt(attributes.getValue(ELEMENT_ARRAY_ATTR_LENGTH));
				this.deSerializedStack.push(new long[length]);
			} else if (ELEMENT_ARRAY_BOOLEAN_TAGNAME.equals(qName)) {
				int length = Integer.parseInt(attributes.getValue(ELEMENT_ARRAY_ATTR_LENGTH));
				this.deSerializedStack.push(new boolean[length]);
			}			 

			else if (!(ELEMENT_BOOLEAN_TAGNAME.equals(qName) ||
					ELEMENT_INTEGER_TAGNAME.equals(qName) ||
					ELEMENT_LISTENTRY_TAGNAME.equals(qName) || 
					ELEMENT_SETENTRY_TAGNAME.equals(qName) || 
					ELEMENT_LONG_TAGNAME.equals(qName) || 
					ELEMENT_DOUBLE_TAGNAME.equals(qName) ||
					ELEMENT_MAPENTRY_TAGNAME.equals(qName) || 
					ELEMENT_NULL_TAGNAME.equals(qName) || 
					ELEMENT_STRING_TAGNAME.equals(qName) || 
					ELEMENT_STORED_MESSAGE_TAGNAME.equals(qName)
			)) {
				// Unknown element found
				this.unknownElementFound = true;
			}
		}

		/**
		 * Turns the collected text into a value on scalar end tags and folds entries into their
		 * container on container end tags. The serializer writes no whitespace between elements,
		 * so the text seen is only the scalar's own content.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {

			// Once we have found an unsupported tag, ignore all others
			if (this.unknownElementFound)
				return;
			
			if (ELEMENT_STORED_MESSAGE_TAGNAME.equals(qName)) {
				// An empty storedmessage element comes back as an empty String, not as a
				// StoredMessage.
				if (this.stringContent == null)
					this.deSerializedStack.push("");
				else {
					this.deSerializedStack.push(StoredMessage.createFromSerializedStoredMessage(this.stringContent.toString()));
				}
				this.stringContent = null;
			} else if (ELEMENT_STRING_TAGNAME.equals(qName)) {
				// An empty string element is restored as "", which keeps it distinct from a null
				// element.
				if (this.stringContent == null)
					this.deSerializedStack.push("");
				else {
					this.deSerializedStack.push(this.stringContent.toString());
				}
				this.stringContent = null;
			} else if (ELEMENT_LONG_TAGNAME.equals(qName)) {
				// Empty numeric and boolean elements come back as null.
				if (this.stringContent == null)
					this.deSerializedStack.push(null);
				else {
					// Long.decode also accepts the 0x, # and leading-zero octal forms. Ordinary
					// decimal text from Long.toString parses unchanged.
					this.deSerializedStack.push(Long.decode(this.stringContent.toString()));
				}
				this.stringContent = null;
			} else if (ELEMENT_DOUBLE_TAGNAME.equals(qName)) {
				if (this.stringContent == null)
					this.deSerializedStack.push(null);
				else {
					// A malformed number throws NumberFormatException, which the parse call does
					// not catch.
					this.deSerializedStack.push(Double.parseDouble(this.stringContent.toString()));
				}
				this.stringContent = null;
			} else if (ELEMENT_INTEGER_TAGNAME.equals(qName)) {
				if (this.stringContent == null)
					this.deSerializedStack.push(null);
				else {
					this.deSerializedStack.push(Integer.decode(this.stringContent.toString()));
				}
				this.stringContent = null;
			} else if (ELEMENT_BOOLEAN_TAGNAME.equals(qName)) {
				if (this.stringContent == null)
					this.deSerializedStack.push(null);
				else {
					// Boolean.valueOf gives true only for "true" (case-insensitive). Any other
					// text becomes false.
					this.deSerializedStack.push(Boolean.valueOf(this.stringContent.toString()));
				}
				this.stringContent = null;
			} else if (ELEMENT_NULL_TAGNAME.equals(qName)) {
				this.deSerializedStack.push(null);
				this.stringContent = null;
			} else if (ELEMENT_MAPENTRY_TAGNAME.equals(qName)) {
				// Value is popped before key because encode writes the key first, so the key sits
				// deeper on the stack.
				Object value = this.deSerializedStack.pop();
				Object key = this.deSerializedStack.pop();
				Entry entry = new Entry(key, value);
				this.deSerializedStack.push(entry);
			} else if (ELEMENT_LISTENTRY_TAGNAME.equals(qName)) {
				Object value = this.deSerializedStack.pop();
				Entry entry = new Entry(value);
				this.deSerializedStack.push(entry);
			} else if (ELEMENT_LIST_TAGNAME.equals(qName)) {
				// Searches down the stack for the nearest List, which is the one this end tag
				// opened. Every object above it must be an Entry, otherwise the cast below fails.
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof List) {
						List list = (List) o;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof List)) {
							Entry entry = (Entry) this.deSerializedStack.pop();
							// Entries come off the stack last-first, so inserting each at index 0
							// restores document order. Pushed a, b, c are popped as c, b, a,
							// giving [a, b, c].
							list.add(0, entry.value);
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			} else if (ELEMENT_SETENTRY_TAGNAME.equals(qName)) {
				Object value = this.deSerializedStack.pop();
				Entry entry = new Entry(value);
				this.deSerializedStack.push(entry);
			} else if (ELEMENT_SET_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof Set) {
						Set set = (Set) o;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof Set)) {
							Entry entry = (Entry) this.deSerializedStack.pop();
							// Set order is not kept, so the pop order does not matter here.
							set.add(entry.value);
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			} else if (ELEMENT_MAP_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof Map) {
						Map map = (Map) o;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof Map)) {
							Entry entry = (Entry) this.deSerializedStack.pop();
							// A repeated key overwrites the earlier value. Because pops run
							// last-first, the value that survives is the first one in the
							// document.
							map.put(entry.key, entry.value);
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			} else if (ELEMENT_ARRAY_STRING_TAGNAME.equals(qName)) {
				// Array elements are pushed as bare values, not Entry wrappers. The loop stops at
				// the first object that is itself a String[].
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof String[]) {
						String[] list = (String[]) o;
						// Fills from the last slot down. With length 3 and pushed x, y, z: z goes
						// to index 2, y to 1, x to 0. More children than the length attribute
						// gives ArrayIndexOutOfBoundsException. Fewer leaves the leading slots at
						// their defaults.
						int count = list.length - 1;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof String[])) {
							String entry = (String) this.deSerializedStack.pop();
							list[count--] = entry;
							topObject = this.deSerializedStack.peek();
							if (topObject == null)
								topObject = "";
						}
						break;
					}
				}
			} else if (ELEMENT_ARRAY_MAP_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof Map[]) {
						Map[] list = (Map[]) o;
						int count = list.length - 1;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof Map[])) {
							Map entry = (Map) this.deSerializedStack.pop();
							list[count--] = entry;
							topObject = this.deSerializedStack.peek();
							if (topObject == null)
								topObject = "";
						}
						break;
					}
				}
			} else if (ELEMENT_ARRAY_INT_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof int[]) {
						int[] list = (int[]) o;
						int count = list.length - 1;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof int[])) {
							// Unboxing a null pushed by an empty int element throws
							// NullPointerException.
							int entry = (Integer) this.deSerializedStack.pop();
							list[count--] = entry;
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			} else if (ELEMENT_ARRAY_LONG_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof long[]) {
						long[] list = (long[]) o;
						int count = list.length - 1;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof long[])) {
							long entry = (Long) this.deSerializedStack.pop();
							list[count--] = entry;
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			}

			else if (ELEMENT_ARRAY_BOOLEAN_TAGNAME.equals(qName)) {
				for (int c = this.deSerializedStack.size() - 1; c >= 0; c--) {
					Object o = this.deSerializedStack.elementAt(c);
					if (o instanceof boolean[]) {
						boolean[] list = (boolean[]) o;
						int count = list.length - 1;
						Object topObject = this.deSerializedStack.peek();
						while (!(topObject instanceof boolean[])) {
							boolean entry = (Boolean) this.deSerializedStack.pop();
							list[count--] = entry;
							topObject = this.deSerializedStack.peek();
						}
						break;
					}
				}
			}

		}

		/**
		 * SAX may deliver one text node in several chunks, so chunks are appended rather than
		 * replacing the earlier text.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (this.stringContent == null)
				this.stringContent = new StringBuffer();
			this.stringContent.append(ch, start, length);
		}

		/**
		 * Pops the finished root value. If the stack is already empty, the previously returned
		 * value, or null, is returned again.
		 */
		public Object getObject() {
			if (!this.deSerializedStack.isEmpty())
				this.deSerializedObject = this.deSerializedStack.pop();
			return this.deSerializedObject;
		}
	};

	/**
	 * These fields are rebuilt on each serialize call. encode methods depend on document being set
	 * first.
	 */
	private DocumentBuilderFactory documentBuilderFactory = null;

	private DocumentBuilder documentBuilder = null;

	private Document document = null;
	
	private Object toSerializeObject = null;

	private String toDeserializeXML = null;
	
	private Reader toDeserializeRdr = null;

	/**
	 * Creates a new SerializationHelper object based on the specified object to serialize.
	 * 
	 * @param object to serialize
	 */
	public SerializationHelper(Object object) {
		this.toSerializeObject = object;
	}
	
	/**
	 * Creates a new SerializationHelper object based on the specified serialized
	 * data to deserialize.
	 * 
	 * @param toDeserializeXML serialized datastream is an XML String
	 */
	public SerializationHelper(String toDeserializeXML) {
		this.toDeserializeXML = toDeserializeXML;
	}

	/**
	 * Creates a new SerializationHelper object based on the specified serialized
	 * data to deserialize.
	 * 
	 * @param toDeserializeRdr serialized datastream reader set up on an XML document.
	 */
	public SerializationHelper(Reader toDeserializeRdr) {
		this.toDeserializeRdr = toDeserializeRdr;
	}

	/**
	 * Returns the serialized form of the Object specified at SerializationHelper construction. 
	 * Objects of unsupported types are encoded as null.
	 * 
	 * @return the serialized form of the object associated with this SerializationHelper
	 * 
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws ParserConfigurationException
	 */
	public String serialize() throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		
		// serialize(Writer) closes the writer. Closing a StringWriter has no effect, so toString
		// still returns the text.
		StringWriter stringWriter = new StringWriter();
		
		this.serialize(stringWriter);
		
		return stringWriter.toString();
	}

	/**
	 * Serializes the Object specified when constructing this SerializationHelper to the specified Writer.
	 * Objects of unsupported types are encoded as null. The writer is closed afterwards.
	 * 
	 * @param writer the output stream for the serialized object
	 * 
	 * @throws TransformerConfigurationException a fatal configuration error ocurred
	 * @throws TransformerException a fatal error while transforming the DOM to an XML string
	 * @throws ParserConfigurationException a ParserConfigurationException was thrown while creating 
	 * document factory or document builder
	 */
	public void serialize(Writer writer) throws TransformerConfigurationException, TransformerException,
			ParserConfigurationException {
		
		// The writer is closed even if building or transforming fails. An IOException from close
		// is swallowed, so the transform exception, if any, is the one that propagates.
		try {
			// Create an empty DOM document
			this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
			this.documentBuilder = this.documentBuilderFactory.newDocumentBuilder();
			this.document = this.documentBuilder.newDocument();
	
			// Encode the object into the DOM
			this.encode(this.toSerializeObject, this.document);
	
			StreamResult result = new StreamResult(writer);
	
			// Set up to transform the DOM to XML text
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			
			// Transform the DOM to an XML string
			transformer.transform(new DOMSource(this.document), result);
		}
		finally {
			try {
				writer.close();
			}
			catch (IOException ex) {
				// Ignore
			}
		}
	}

	/**
	 * Parses the specified object, e.g. a Map, List or Set (can be nested), and encodes these into XML.
	 * Unsupported types and null are encoded as a null element.
	 * 
	 * @param object the object to encode
	 * @param parent the XML node to append the object to
	 */
	private void encode(Object object, Node parent) {

		// Order of checks decides the tag used. The first matching type wins, and anything
		// unmatched, including null, becomes a null element.
		if (object instanceof Map) {
			Map hashmap = (Map) object;
			encode(hashmap, parent);
		}
		else if (object instanceof StoredMessage) {
			StoredMessage storedMessage = (StoredMessage) object;
			encode(storedMessage, parent);
		} 
		else if (object instanceof String) {
			String string = (String) object;
			encode(string, parent);
		} 
		else if (object instanceof Integer) {
			Integer i = (Integer) object;
			encode(i, parent);
		} 
		else if (object instanceof Long) {
			Long l = (Long) object;
			encode(l, parent);
		} 
		else if (object instanceof Double) {
			Double d = (Double) object;
			encode(d, parent);
		}
		else if (object instanceof Boolean) {
			Boolean b = (Boolean) object;
			encode(b, parent);
		}
		else if (object instanceof List) {
			List list = (List) object;
			encode(list, parent);
		}		
		else if (object instanceof Set) {
			Set set = (Set) object;
			encode(set, parent);
		}
		
				
		else if (object instanceof String[]) {
			String[] strings = (String[]) object;
			encode(strings, parent);
		} 
		else if (object instanceof Map[]) {
			Map[] maps = (Map[]) object;
			encode(maps, parent);
		}
		else if (object instanceof int[]) {
			int[] ints = (int[]) object;
			encode(ints, parent);
		}
		else if (object instanceof long[]) {
			long[] longs = (long[]) object;
			encode(longs, parent);
		}
		else if (object instanceof boolean[]) {
			boolean[] bools = (boolean[]) object;
			encode(bools, parent);
		}
		else {
			encodeNull(parent);
		}
		
	}
	
	/** encodes a null entry into the XML 
	 * 
	 * @param parent XML node to attach the null to
	 */
	private void encodeNull(Node parent) {
		Element nullElement = this.document.createElement(ELEMENT_NULL_TAGNAME);
		parent.appendChild(nullElement);
	}
	
	/** 
	 * Parses the specified Map into XML
	 * 
	 * @param map the Map to parse
	 * @param parent node to attach this Map to
	 */
	private void encode(Map map, Node parent) {
		
		// The map element is attached before its entries are built, so an empty map still produces
		// an empty map element.
		Element mapElement = this.document.createElement(ELEMENT_MAP_TAGNAME);
		parent.appendChild(mapElement);
		
		// Encode the keys for this Map
		Set keySet = map.keySet();
		if (keySet == null) // Return if no keys to parse
			return;

		// Loop through the map entries recursively
		Iterator keyItr = keySet.iterator();
		while (keyItr.hasNext()) {
			Element entryElement = this.document.createElement(ELEMENT_MAPENTRY_TAGNAME);
			mapElement.appendChild(entryElement);
			
			Object key = keyItr.next();
			Object value = map.get(key);
			// Key then value inside each mapentry. The decoder relies on exactly two values per
			// entry, popped value first.
			encode(key, entryElement);
			encode(value, entryElement);
		}
	}

	/**
	 * Encodes the specified Map[] to XML.
	 * 
	 * @param maps array of Map objects
	 * @param parent XML parent node
	 */
	private void encode(Map[] maps, Node parent) {

		Element arrayElement = this.document.createElement(ELEMENT_ARRAY_MAP_TAGNAME);
		// Length is written so the decoder can allocate the array before its children arrive. It
		// must equal the number of child elements.
		arrayElement.setAttribute(ELEMENT_ARRAY_ATTR_LENGTH, new Integer (maps.length).toString());
		
		// Each element goes through encode(Object, Node), which writes a null slot as a null
		// element.
		for (int c = 0; c < maps.length; c++)
			encode((Object) maps[c], arrayElement);

		parent.appendChild(arrayElement);
	}

	/**
	 * Encodes the specified String[] to XML.
	 * 
	 * @param strings array of String objects
	 * @param parent XML parent node
	 */
	private void encode(String[] strings, Node parent) {

		Element arrayElement = this.document.createElement(ELEMENT_ARRAY_STRING_TAGNAME);
		arrayElement.setAttribute(ELEMENT_ARRAY_ATTR_LENGTH, new Integer (strings.length).toString());
		
		// Elements are encoded as string elements whose values the decoder casts straight back to
		// String.
		for (int c = 0; c < strings.length; c++)
			encode(strings[c], arrayElement);

		parent.appendChild(arrayElement);
	}

	/**
	 * Encodes the specified int[] to XML.
	 * 
	 * @param ints array of int objects
	 * @param parent XML parent node
	 */
	private void encode(int[] ints, Node parent) {

		Element arrayElement = this.document.createElement(ELEMENT_ARRAY_INT_TAGNAME);
		arrayElement.setAttribute(ELEMENT_ARRAY_ATTR_LENGTH, new Integer (ints.length).toString());
		
		// Each int is written as an int element. The decoder unboxes these into the int[] slots.
		for (int c = 0; c < ints.length; c++)
			encode(new Integer (ints[c]), arrayElement);

		parent.appendChild(arrayElement);
	}

	/**
	 * Encodes the specified boolean[] to XML.
	 * 
	 * @param bools array of boolean objects
	 * @param parent XML parent node
	 */
	private void encode(boolean[] bools, Node parent) {

		Element arrayElement = this.document.createElement(ELEMENT_ARRAY_BOOLEAN_TAGNAME);
		arrayElement.setAttribute(ELEMENT_ARRAY_ATTR_LENGTH, new Integer (bools.length).toString());
		
		for (int c = 0; c < bools.length; c++)
			encode(Boolean.valueOf(bools[c]), arrayElement);

		parent.appendChild(arrayElement);
	}

	/**
	 * Encodes the specified long[] to XML.
	 * 
	 * @param longs array of longs objects
	 * @param parent XML parent node
	 */
	private void encode(long[] longs, Node parent) {

		Element arrayElement = this.document.createElement(ELEMENT_ARRAY_LONG_TAGNAME);
		arrayElement.setAttribute(ELEMENT_ARRAY_ATTR_LENGTH, new Integer (longs.length).toString());
		
		for (int c = 0; c < longs.length; c++)
			encode(new Long (longs[c]), arrayElement);

		parent.appendChild(arrayElement);
	}

	/** 
	 * Parses the specified List into XML
	 * 
	 * @param list to be converted to XML DOM tree children of the specified parent
	 * @param parent node to attach this List to
	 */
	private void encode(List list, Node parent) {
		Element listElement = this.document.createElement(ELEMENT_LIST_TAGNAME);
		parent.appendChild(listElement);
		
		Iterator itr = list.iterator();
		while (itr.hasNext()) {
			// The entry is filled before it is appended. Either order gives the same tree.
			Element entryElement = this.document.createElement(ELEMENT_LISTENTRY_TAGNAME);
			Object item = itr.next();
			encode(item, entryElement);
			listElement.appendChild(entryElement);
		}
	}

	/** 
	 * Parses the specified Set into XML
	 * 
	 * @param set to be converted to XML DOM tree children of the specified parent
	 * @param parent node to attach this Set to
	 */
	private void encode(Set set, Node parent) {
		Element setElement = this.document.createElement(ELEMENT_SET_TAGNAME);
		parent.appendChild(setElement);
		
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			Element entryElement = this.document.createElement(ELEMENT_SETENTRY_TAGNAME);
			Object item = itr.next();
			encode(item, entryElement);
			setElement.appendChild(entryElement);
		}
	}

	/**
	 * Encodes a StoredMessage to XML 
	 * 
	 * @param storedMessage to serialize
	 * @param parent node to attach this message to
	 */
	private void encode(StoredMessage storedMessage, Node parent) {

		Element stringElement = this.document.createElement(ELEMENT_STORED_MESSAGE_TAGNAME);

		if (storedMessage != null) {
			// CDATA keeps markup characters in the message text from being parsed. The decoder
			// passes this text to StoredMessage.createFromSerializedStoredMessage.
			CDATASection cdata = this.document.createCDATASection(storedMessage.toString());	
			stringElement.appendChild(cdata);
		}
		else {
			encodeNull(parent);
			return;
		}
		
		parent.appendChild(stringElement);
	}
	
	/**
	 * Encodes a string to XML 
	 * 
	 * @param string to serialize
	 * @param parent node to attach this string to
	 */
	private void encode(String string, Node parent) {

		// A string with no characters yields an empty string element, which decodes to "".
		Element stringElement = this.document.createElement(ELEMENT_STRING_TAGNAME);

		if (string != null) {
			Text content = this.document.createTextNode(string);
			stringElement.appendChild(content);
		}
		else {
			encodeNull(parent);
			return;
		}
		
		parent.appendChild(stringElement);
	}

	/**
	 * Encodes an Integer to XML 
	 * 
	 * @param integer to serialize
	 * @param parent node to attach this Integer to
	 */
	private void encode(Integer integer, Node parent) {

		// A null Integer produces an empty int element, which decodes back to null.
		Element integerElement = this.document.createElement(ELEMENT_INTEGER_TAGNAME);

		if (integer != null) {
			Text content = this.document.createTextNode(integer.toString());
			integerElement.appendChild(content);
		}

		parent.appendChild(integerElement);
	}

	/**
	 * Encodes a long to XML 
	 * 
	 * @param l to serialize
	 * @param parent node to attach this long to
	 */
	private void encode(Long l, Node parent) {

		Element longElement = this.document.createElement(ELEMENT_LONG_TAGNAME);

		if (l != null) {
			Text content = this.document.createTextNode(l.toString());
			longElement.appendChild(content);
		}

		parent.appendChild(longElement);
	}

	/**
	 * Encodes a double to XML 
	 * 
	 * @param dbl to serialize
	 * @param parent node to attach this double to
	 */
	private void encode(Double dbl, Node parent) {

		Element dblElement = this.document.createElement(ELEMENT_DOUBLE_TAGNAME);

		if (dbl != null) {
			Text content = this.document.createTextNode(dbl.toString());
			dblElement.appendChild(content);
		}
		
		parent.appendChild(dblElement);
	}

	/**
	 * Encodes a boolean to XML 
	 * 
	 * @param b to serialize
	 * @param parent node to attach this boolean to
	 */
	private void encode(Boolean b, Node parent) {

		Element booleanElement = this.document.createElement(ELEMENT_BOOLEAN_TAGNAME);

		if (b != null) {
			Text content = this.document.createTextNode(b.toString());
			booleanElement.appendChild(content);
		}
		

		parent.appendChild(booleanElement);
	}

	/**
	 * De-serialize the previous serialized form of Object state.
	 * The SerializationHelper instance must have been constructed with the serialized data.
	 * 
	 * @return the deserialized object
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public <T> T deserialize() throws ParserConfigurationException, SAXException, IOException {

		// External general and parameter entities are switched off before the parser is created.
		// setFeature throws if the factory does not recognise either feature name.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		// De-serialization handler
		DeSerializationHandler handler = new DeSerializationHandler();

		// A string given at construction is read in preference to a reader.
		Reader rdr = (this.toDeserializeXML != null) ? new StringReader(this.toDeserializeXML) : this.toDeserializeRdr;
		
		// Parse the serialized content
		try {
			parser.parse(new InputSource(rdr), handler);
			// Unchecked cast. A mismatch with T surfaces only where the caller uses the result.
			return (T) handler.getObject();
		}
		finally {
			// The reader is closed after parsing even if parsing throws, including a reader
			// supplied by the caller.
			rdr.close();
		}
	}
}
