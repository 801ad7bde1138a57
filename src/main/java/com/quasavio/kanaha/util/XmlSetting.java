package com.quasavio.kanaha.util;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Access to the settings file tdnetwork.xml. The file is the path in the system property
 * kanaha.tdnetwork, or else the class path resource /tdnetwork.xml. The parsed file is kept
 * until the property names another file.
 */
public class XmlSetting {

  private static final Logger log = Logger.getLogger(XmlSetting.class);

  private static final String PATH_PROPERTY = "kanaha.tdnetwork";

  private static final String RESOURCE = "/tdnetwork.xml";

  private static String loadedPath = null;

  private static Document document = null;

  private XmlSetting() {
  }

  /**
   * @return the root element of the settings file, or null if it cannot be loaded (logged)
   */
  public static synchronized Element getRootElement() {
    String path = System.getProperty(PATH_PROPERTY);
    String name = (path != null) ? path : RESOURCE;
    if (document == null || !name.equals(loadedPath)) {
      document = null;
      try {
        SAXBuilder builder = new SAXBuilder();
        if (path != null) {
          document = builder.build(new File(path));
        } else {
          URL url = XmlSetting.class.getResource(RESOURCE);
          if (url == null) {
            log.error("Cannot load settings: resource " + RESOURCE + " not found.");
            return null;
          }
          document = builder.build(url);
        }
        loadedPath = name;
      } catch (Exception e) {
        log.error("Cannot load settings file " + name + ": " + e, e);
        return null;
      }
    }
    return document.getRootElement();
  }

  /**
   * @return the simulator section of the settings file, or null if it is absent or the file
   *         cannot be loaded
   */
  public static Element getSimulatorElement() {
    Element root = getRootElement();
    return (root == null) ? null : root.getChild("simulator");
  }

  /**
   * @param element an element
   * @param name attribute name
   * @return the attribute's value, or null if the element has no such attribute
   */
  public static String getAttrStringValue(Element element, String name) {
    return element.getAttributeValue(name);
  }
}
