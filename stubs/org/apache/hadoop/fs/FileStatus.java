/*
 * Stand-in for an HDFS FileStatus: only the members this project calls. It is not the Apache
 * Hadoop class.
 */
package org.apache.hadoop.fs;

public class FileStatus {

  private final boolean isDirectory;
  private final short replication;
  private final byte storagePolicy;
  private final long modificationTime;
  private final long accessTime;
  private final Path path;

  public FileStatus(boolean isDirectory, short replication, byte storagePolicy,
      long modificationTime, long accessTime, Path path) {
    this.isDirectory = isDirectory;
    this.replication = replication;
    this.storagePolicy = storagePolicy;
    this.modificationTime = modificationTime;
    this.accessTime = accessTime;
    this.path = path;
  }

  public Path getPath() {
    return path;
  }

  public boolean isFile() {
    return !isDirectory;
  }

  public boolean isDirectory() {
    return isDirectory;
  }

  public short getReplication() {
    return replication;
  }

  /**
   * The storage policy id, 0 when none was set.
   */
  public byte getStoragePolicy() {
    return storagePolicy;
  }

  public long getModificationTime() {
    return modificationTime;
  }

  public long getAccessTime() {
    return accessTime;
  }
}
