/*
 * Stand-in for Hadoop's FSDataOutputStream over a local file. It is not the Apache Hadoop class.
 */
package org.apache.hadoop.fs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FSDataOutputStream extends DataOutputStream {

  public FSDataOutputStream(OutputStream out) {
    super(out);
  }

  /**
   * Makes the written bytes visible to readers.
   */
  public void hflush() throws IOException {
    flush();
  }
}
