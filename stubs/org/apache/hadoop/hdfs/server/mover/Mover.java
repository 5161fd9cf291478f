/*
 * Plain stand-in for HDFS's Mover. The real mover commands DataNodes to move block replicas to
 * the storage their policy asks for; that is not rebuilt here. It only checks the paths.
 */
package org.apache.hadoop.hdfs.server.mover;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;

public class Mover {

  /**
   * Returns SUCCESS's code when every path exists in FileSystem.get(conf), ILLEGAL_ARGUMENTS's
   * code otherwise.
   */
  public static int runMover(String[] paths, Configuration conf)
      throws IOException {
    FileSystem fs = FileSystem.get(conf);
    for (String path : paths) {
      if (!fs.exists(new Path(path))) {
        return ExitStatus.ILLEGAL_ARGUMENTS.getExitCode();
      }
    }
    return ExitStatus.SUCCESS.getExitCode();
  }
}
