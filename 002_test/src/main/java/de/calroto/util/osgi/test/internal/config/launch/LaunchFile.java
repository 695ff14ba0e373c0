package de.calroto.util.osgi.test.internal.config.launch;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a Eclipse LaunchConfiguration file
 * 
 */
public class LaunchFile {

	/**
	 * Shared by every instance and configured once in the static block below, so each parse gets
	 * the same settings.
	 */
	private static final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

	static {
		// Do not resolve external entities or DTDs
		try {
			// Each feature is set on its own line inside one try, so if the parser rejects one,
			// the ones after it are left at their defaults.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Parser does not support these features, keep its defaults
		}
		// Entity references stay as nodes in the tree, so the write can put them back out as they
		// were read.
		builderFactory.setExpandEntityReferences(false);
	}

	private final String name;

	private final String typeName;

	/**
	 * Kept unchanged and used as the template for write(). Edits live only in the maps below until
	 * write() merges them into a clone.
	 */
	private final Document originalDocument;

	private final Map<String, Boolean> booleanAttributes = new HashMap<String, Boolean>();

	private final Map<String, Integer> intAttributes = new HashMap<String, Integer>();

	private final Map<String, String> stringAttributes = new HashMap<String, String>();

	/**
	 * Constructor
	 * 
	 * @param name
	 *            Name
	 * @param in
	 *            Input stream to a LaunchConfiguration file
	 * @throws Exception
	 *             If parsing the file failed
	 */
	public LaunchFile(String name, InputStream in) throws Exception {
		this.name = name;

		// Parsing
		DocumentBuilder builder = builderFactory.newDocumentBuilder();
		// The stream is not closed here; closing it is left to the caller.
		originalDocument = builder.parse(in);

		// Read attributes
		NodeList nodes = originalDocument.getChildNodes();

		// launchConfiguration
		Node launchConfig = nodes.item(0);
		// The first child of the document must be the launchConfiguration element and must carry a
		// type attribute, or this throws NullPointerException.
		Node type = launchConfig.getAttributes().getNamedItem("type");
		typeName = type.getNodeValue();

		NodeList attributes = launchConfig.getChildNodes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			// Any child whose name ends in "Attribute" needs a key attribute. Text nodes and
			// list-style entries without a value are skipped, and unknown types are ignored.
			if (attribute.getNodeName().endsWith("Attribute")) {
				String key = attribute.getAttributes().getNamedItem("key").getNodeValue();
				Node valueNode = attribute.getAttributes().getNamedItem("value");
				if (valueNode != null) {
					String attributeType = attribute.getNodeName();
					if (attributeType.equals("booleanAttribute")) {
						// Anything other than "true" (any case) is read as false.
						Boolean value = Boolean.parseBoolean(valueNode.getNodeValue());
						booleanAttributes.put(key, value);
					} else if (attributeType.equals("intAttribute")) {
						// A value that is not an integer fails the whole constructor with
						// NumberFormatException.
						Integer value = Integer.parseInt(valueNode.getNodeValue());
						intAttributes.put(key, value);
					} else if (attributeType.equals("stringAttribute")) {
						// If a key appears twice, the later entry wins in the map.
						stringAttributes.put(key, valueNode.getNodeValue());
					}
				}
			}
		}
	}

	/**
	 * Writes the manipulated file
	 * 
	 * @param out
	 *            OutputStream
	 * @throws Exception
	 *             If writing the output stream failed
	 */
	public void write(OutputStream out) throws Exception {
		// Copy original document
		Document document = (Document) originalDocument.cloneNode(true);

		// Working copies, so that removing keys as they are written leaves the instance state
		// unchanged and write() can be called again.
		Map<String, Boolean> localBooleanAttributes = new HashMap<String, Boolean>(booleanAttributes);
		Map<String, Integer> localIntAttributes = new HashMap<String, Integer>(intAttributes);
		Map<String, String> localStringAttributes = new HashMap<String, String>(stringAttributes);

		// Work through the original document
		NodeList nodes = document.getChildNodes();
		Node launchConfig = nodes.item(0);

		NodeList attributes = launchConfig.getChildNodes();
		for (int i = 0; i < attributes.getLength(); i++) {
			// Only elements are examined, so whitespace text nodes between entries are skipped.
			if (attributes.item(i) instanceof Element) {
				Element attribute = (Element) attributes.item(i);
				String attributeType = attribute.getNodeName();
				if (attributeType.endsWith("Attribute")) {
					String key = attribute.getAttributes().getNamedItem("key").getNodeValue();

					if (attributeType.equals("booleanAttribute")) {
						Boolean b = localBooleanAttributes.get(key);
						if (b != null) {
							attribute.setAttribute("value", String.valueOf(b));
							// Removed so that the loops below append only keys that had no
							// existing entry.
							localBooleanAttributes.remove(key);
						}
					} else if (attributeType.equals("intAttribute")) {
						Integer j = localIntAttributes.get(key);
						if (j != null) {
							attribute.setAttribute("value", String.valueOf(j));
							localIntAttributes.remove(key);
						}
					} else if (attributeType.equals("stringAttribute")) {
						String s = localStringAttributes.get(key);
						if (s != null) {
							attribute.setAttribute("value", s);
							localStringAttributes.remove(key);
						}
					}
				}
			}
		}

		// Keys left over are new. They are appended at the end of launchConfiguration in HashMap
		// order, so their order is not stable between runs.
		for (Entry<String, Boolean> e : localBooleanAttributes.entrySet()) {
			addAttribute(document, launchConfig, "booleanAttribute", e.getKey(), String.valueOf(e.getValue()));
		}
		for (Entry<String, Integer> e : localIntAttributes.entrySet()) {
			addAttribute(document, launchConfig, "intAttribute", e.getKey(), String.valueOf(e.getValue()));
		}
		for (Entry<String, String> e : localStringAttributes.entrySet()) {
			addAttribute(document, launchConfig, "stringAttribute", e.getKey(), e.getValue());
		}

		// Write out
		Source src = new DOMSource(document);
		Result result = new StreamResult(out);
		// A default identity transformer. No indentation is set, so new entries come out without
		// line breaks.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.transform(src, result);
	}

	private void addAttribute(Document document, Node parent, String attributeType, String key, String value) {
		Node attribute = document.createElement(attributeType);
		Node newKeyNode = document.createAttribute("key");
		newKeyNode.setNodeValue(key);
		Node newValueNode = document.createAttribute("value");
		newValueNode.setNodeValue(value);

		attribute.getAttributes().setNamedItem(newKeyNode);
		attribute.getAttributes().setNamedItem(newValueNode);

		// Both key and value are set here as plain DOM attributes on the new element.
		parent.appendChild(attribute);
	}

	/**
	 * @return Type name of configuration
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Returns value for key. If not present, then returns default value.
	 * 
	 * @param key
	 *            Key
	 * @param def
	 *            Default value
	 * @return Value or default value if key was not found
	 */
	public boolean getBoolean(String key, boolean def) {
		Boolean res = booleanAttributes.get(key);
		if (res == null) {
			return def;
		}
		return res;
	}

	/**
	 * Returns value for key. If not present, then returns default value.
	 * 
	 * @param key
	 *            Key
	 * @param def
	 *            Default value
	 * @return Value or default value if key was not found
	 */
	public int getInteger(String key, int def) {
		Integer res = intAttributes.get(key);
		if (res == null) {
			return def;
		}
		return res;
	}

	/**
	 * Returns value for key. If not present, then returns default value.
	 * 
	 * @param key
	 *            Key
	 * @param def
	 *            Default value
	 * @return Value or default value if key was not found
	 */
	public String getString(String key, String def) {
		String res = stringAttributes.get(key);
		if (res == null) {
			return def;
		}
		return res;
	}

	/**
	 * Sets an attribute to a new string value.
	 * 
	 * @param key
	 *            Key of attribute
	 * @param val
	 *            String value
	 */
	public void setString(String key, String val) {
		stringAttributes.put(key, val);
	}

	/**
	 * @return Name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Covers the parsed and edited attribute values but not originalDocument, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((booleanAttributes == null) ? 0 : booleanAttributes.hashCode());
		result = prime * result + ((intAttributes == null) ? 0 : intAttributes.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((stringAttributes == null) ? 0 : stringAttributes.hashCode());
		result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance is never equal to a LaunchFile.
		if (getClass() != obj.getClass())
			return false;
		LaunchFile other = (LaunchFile) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (typeName == null) {
			if (other.typeName != null)
				return false;
		} else if (!typeName.equals(other.typeName))
			return false;
		if (booleanAttributes == null) {
			if (other.booleanAttributes != null)
				return false;
		} else if (!booleanAttributes.equals(other.booleanAttributes))
			return false;
		if (intAttributes == null) {
			if (other.intAttributes != null)
				return false;
		} else if (!intAttributes.equals(other.intAttributes))
			return false;
		if (stringAttributes == null) {
			if (other.stringAttributes != null)
				return false;
		} else if (!stringAttributes.equals(other.stringAttributes))
			return false;
		return true;
	}

}
