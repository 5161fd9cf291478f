/*
 * Stand-in for Hadoop's FileSystem: only the members this project calls. It is not the Apache
 * Hadoop class.
 */
package org.apache.hadoop.fs;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public abstract class FileSystem {

  /**
   * The HDFS namespace held in the local directory named by dfs.namenode.name.dir.
   */
  public static FileSystem get(Configuration conf) throws IOException {
    return new DistributedFileSystem(conf);
  }

  public abstract boolean exists(Path path) throws IOException;

  public abstract FileStatus[] listStatus(Path path, PathFilter filter)
      throws IOException;

  public abstract FileStatus[] globStatus(Path pathPattern, PathFilter filter)
      throws IOException;

  public abstract FSDataOutputStream create(Path path, boolean overwrite)
      throws IOException;

  public abstract boolean delete(Path path, boolean recursive)
      throws IOException;

  public abstract boolean rename(Path src, Path dst) throws IOException;

  public abstract boolean setReplication(Path path, short replication)
      throws IOException;

  public abstract void setStoragePolicy(Path path, String policyName)
      throws IOException;
}
