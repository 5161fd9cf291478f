/*
 * Stand-in for Hadoop's Path: only the members this project calls. It is not the Apache Hadoop
 * class.
 */
package org.apache.hadoop.fs;

/**
 * A path such as "/a/b", optionally led by "scheme://authority". Repeated and trailing slashes
 * are dropped.
 */
public class Path {

  /**
   * "scheme://authority", or empty.
   */
  private final String schemeAndAuthority;
  private final String path;

  public Path(String pathString) {
    if (pathString == null || pathString.isEmpty()) {
      throw new IllegalArgumentException(
          "Can not create a Path from an empty string");
    }
    String prefix = "";
    String rest = pathString;
    int schemeEnd = pathString.indexOf("://");
    if (schemeEnd > 0 && pathString.lastIndexOf('/', schemeEnd) < 0) {
      int authorityEnd = pathString.indexOf('/', schemeEnd + 3);
      if (authorityEnd < 0) {
        authorityEnd = pathString.length();
      }
      prefix = pathString.substring(0, authorityEnd);
      rest = authorityEnd < pathString.length()
          ? pathString.substring(authorityEnd) : "/";
    }
    rest = rest.replaceAll("/+", "/");
    if (rest.length() > 1 && rest.endsWith("/")) {
      rest = rest.substring(0, rest.length() - 1);
    }
    this.schemeAndAuthority = prefix;
    this.path = rest;
  }

  public Path(Path parent, String child) {
    this(parent.toString() + "/" + child);
  }

  public Path(String parent, String child) {
    this(new Path(parent), child);
  }

  public static Path getPathWithoutSchemeAndAuthority(Path path) {
    return path.schemeAndAuthority.isEmpty() ? path : new Path(path.path);
  }

  /**
   * The last component, empty for the root.
   */
  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  @Override
  public String toString() {
    return schemeAndAuthority + path;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Path && toString().equals(obj.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
