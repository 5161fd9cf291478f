/*
 * Stand-in for Hadoop's Configuration: only the members this project calls. It is not the Apache
 * Hadoop class.
 */
package org.apache.hadoop.conf;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value settings. A key that was not set falls back to the Java system property of that name.
 */
public class Configuration {

  private final Map<String, String> properties = new HashMap<String, String>();

  public String get(String name) {
    String value = properties.get(name);
    return value != null ? value : System.getProperty(name);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }
}
