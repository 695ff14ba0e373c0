/*
 * Parses a classpath XML stream once, in the constructor, and groups the path attribute of every
 * classpathentry element under its kind attribute, so callers can later look paths up by kind. One
 * static DocumentBuilderFactory is set up when the class loads, with external entities, external
 * DTD loading, XInclude and entity expansion turned off. Each instance gets a fresh
 * DocumentBuilder from it.
 */
package de.calroto.util.osgi.test.internal.classpath;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClasspathFile {
  public static final String KIND_SRC = "src";
  public static final String KIND_OUTPUT = "output";

  private static final DocumentBuilderFactory _builderFactory = createBuilderFactory();

  /**
   * Maps each kind value to its paths in document order; only the constructor fills it.
   */
  private Map<String, Collection<String>> _entries = new HashMap<String, Collection<String>>();

  private static DocumentBuilderFactory createBuilderFactory() {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // classpath files need no external entities or DTDs
    setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
    setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
    setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    return factory;
  }

  private static void setFeature(final DocumentBuilderFactory factory, final String feature,
      final boolean value) {
    // A parser that rejects a feature keeps its default for that feature, and the remaining
    // settings are still applied.
    try {
      factory.setFeature(feature, value);
    } catch (final ParserConfigurationException e) {
      // feature not supported by this parser
    }
  }

  public ClasspathFile(final InputStream in) throws Exception {
    final DocumentBuilder builder = _builderFactory.newDocumentBuilder();
    final Document doc = builder.parse(in);

    final NodeList nodes = doc.getChildNodes();
    // The document's first child is taken as the root element whose children are the entries.
    final Node classPath = nodes.item(0);
    final NodeList entries = classPath.getChildNodes();
    for (int i = 0; i < entries.getLength(); i++) {
      final Node entry = entries.item(i);
      // Child nodes include whitespace text, so only elements named classpathentry are read; each
      // must carry both a kind and a path attribute.
      if (entry.getNodeName().equals("classpathentry")) {
        final String kind = entry.getAttributes().getNamedItem("kind").getNodeValue();
        final String path = entry.getAttributes().getNamedItem("path").getNodeValue();
        // Duplicate paths are kept in order; e.g. two src entries with paths a and b give the list
        // [a, b] under src.
        Collection<String> coll = _entries.get(kind);
        if (coll == null) {
          coll = new ArrayList<String>();
          _entries.put(kind, coll);
        }
        coll.add(path);
      }
    }
  }

  public Collection<String> getClasspathEntry(final String kind) {
    final Collection<String> result = _entries.get(kind);
    // An unknown kind yields an empty immutable list rather than null.
    if (result == null) {
      return Collections.emptyList();
    }
    return result;
  }

}
