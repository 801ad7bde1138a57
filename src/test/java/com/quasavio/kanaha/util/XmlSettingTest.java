/*
 * Checks that XmlSetting reads the XML file whose path is held in the kanaha.tdnetwork system
 * property, and reads it again after the property changes. A missing attribute gives null, a root
 * without a simulator element gives a null simulator element, and unparsable XML gives null for
 * both the root and the simulator element. Files are made in a JUnit temporary folder.
 */
package com.quasavio.kanaha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlSettingTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void clearProperty() {
    // Clears the property after each test so that later tests do not read a path into a temporary
    // folder that has already been removed.
    System.clearProperty("kanaha.tdnetwork");
  }

  /**
   * Writes the content to a new file in the rule's folder and returns its path, which is what the
   * property expects.
   */
  private String file(String name, String content) throws Exception {
    File f = folder.newFile(name);
    FileWriter w = new FileWriter(f);
    w.write(content);
    w.close();
    return f.getPath();
  }

  @Test
  public void readsTheFileNamedByThePropertyAndToleratesMissingSections() throws Exception {
    System.setProperty("kanaha.tdnetwork",
        file("a.xml", "<tdnetwork><simulator enable=\"true\"/></tdnetwork>"));
    assertEquals("true", XmlSetting.getAttrStringValue(XmlSetting.getSimulatorElement(), "enable"));
    assertNull(XmlSetting.getAttrStringValue(XmlSetting.getSimulatorElement(), "missing"));

    System.setProperty("kanaha.tdnetwork", file("b.xml", "<other><datacenter/></other>"));
    assertEquals("other", XmlSetting.getRootElement().getName());
    assertNull(XmlSetting.getSimulatorElement());

    System.setProperty("kanaha.tdnetwork", file("c.xml", "<broken>"));
    assertNull(XmlSetting.getRootElement());
    assertNull(XmlSetting.getSimulatorElement());
  }
}
