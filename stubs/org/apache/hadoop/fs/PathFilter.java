/*
 * Stand-in for Hadoop's PathFilter. It is not the Apache Hadoop interface.
 */
package org.apache.hadoop.fs;

public interface PathFilter {

  boolean accept(Path path);
}
