/*
 * Stand-in for the HDFS client: only the member this project calls. It is not the Apache Hadoop
 * class.
 */
package org.apache.hadoop.hdfs;

import java.io.IOException;

import org.apache.hadoop.fs.Path;

public class DFSClient {

  private final DistributedFileSystem fs;

  DFSClient(DistributedFileSystem fs) {
    this.fs = fs;
  }

  /**
   * Records the node label expression of a path.
   */
  public void setLabelExpression(String src, String expression)
      throws IOException {
    fs.setAttribute(new Path(src), DistributedFileSystem.LABEL_EXPRESSION,
        expression);
  }
}
