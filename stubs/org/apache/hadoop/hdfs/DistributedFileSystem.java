/*
 * Stand-in for HDFS: a namespace kept in a local directory, with only the members this project
 * calls. It is not the Apache Hadoop class. HDFS path /a/b is DIR/a/b, DIR being the value of
 * dfs.namenode.name.dir. Replication, storage policy and label expression are kept in user
 * extended attributes of the local file, so they outlive a run and follow rename and delete.
 */
package org.apache.hadoop.hdfs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * In this stub toLocal drops any scheme and authority, so a path naming another filesystem still
 * resolves under the local root, whereas HDFS rejects such a path with a "Wrong FS"
 * IllegalArgumentException.
 */
public class DistributedFileSystem extends FileSystem {

  private static final String NAME_DIR_KEY = "dfs.namenode.name.dir";
  static final String LABEL_EXPRESSION = "hdfs.labelExpression";
  private static final String REPLICATION = "hdfs.replication";
  private static final String STORAGE_POLICY = "hdfs.storagePolicy";
  private static final Map<String, Byte> STORAGE_POLICY_IDS = Map.of(
      "LAZY_PERSIST", (byte) 15, "FROZEN", (byte) 1, "COLD", (byte) 2,
      "WARM", (byte) 5, "HOT", (byte) 7, "ONE_SSD", (byte) 10,
      "ALL_SSD", (byte) 12);

  private final java.nio.file.Path root;
  private final short defaultReplication;
  private final DFSClient client = new DFSClient(this);

  public DistributedFileSystem(Configuration conf) throws IOException {
    String dir = conf.get(NAME_DIR_KEY);
    if (dir == null) {
      throw new IOException(NAME_DIR_KEY
          + " is not set: it names the local directory of the namespace");
    }
    root = Paths.get(dir);
    String replication = conf.get("dfs.replication");
    defaultReplication = replication == null ? 3
        : Short.parseShort(replication);
  }

  public DFSClient getClient() {
    return client;
  }

  private java.nio.file.Path toLocal(Path path) {
    return root.resolve(Path.getPathWithoutSchemeAndAuthority(path).toString()
        .replaceFirst("^/", ""));
  }

  private java.nio.file.Path existing(Path path) throws FileNotFoundException {
    java.nio.file.Path local = toLocal(path);
    if (!Files.exists(local)) {
      throw new FileNotFoundException("File does not exist: " + path);
    }
    return local;
  }

  void setAttribute(Path path, String name, String value) throws IOException {
    Files.setAttribute(existing(path), "user:" + name,
        value.getBytes(StandardCharsets.UTF_8));
  }

  private FileStatus getStatus(Path path) throws IOException {
    java.nio.file.Path local = existing(path);
    BasicFileAttributes basic = Files.readAttributes(local,
        BasicFileAttributes.class);
    Map<String, Object> user = Files.readAttributes(local, "user:*");
    byte[] replication = (byte[]) user.get(REPLICATION);
    byte[] policy = (byte[]) user.get(STORAGE_POLICY);
    return new FileStatus(basic.isDirectory(), replication == null
        ? defaultReplication
        : Short.parseShort(new String(replication, StandardCharsets.UTF_8)),
        policy == null ? 0
            : Byte.parseByte(new String(policy, StandardCharsets.UTF_8)),
        basic.lastModifiedTime().toMillis(), basic.lastAccessTime().toMillis(),
        path);
  }

  private FileStatus[] getAccepted(List<Path> paths, PathFilter filter)
      throws IOException {
    List<FileStatus> statuses = new ArrayList<FileStatus>();
    for (Path path : paths) {
      if (filter.accept(path)) {
        statuses.add(getStatus(path));
      }
    }
    return statuses.toArray(new FileStatus[0]);
  }

  private List<Path> getChildren(Path dir) throws IOException {
    List<Path> children = new ArrayList<Path>();
    java.nio.file.Path local = toLocal(dir);
    if (Files.isDirectory(local)) {
      try (Stream<java.nio.file.Path> list = Files.list(local)) {
        list.sorted().forEach(
            child -> children.add(new Path(dir, child.getFileName().toString())));
      }
    }
    return children;
  }

  @Override
  public boolean exists(Path path) {
    return Files.exists(toLocal(path));
  }

  /**
   * A directory gives its children, a file itself.
   */
  @Override
  public FileStatus[] listStatus(Path path, PathFilter filter)
      throws IOException {
    return getAccepted(Files.isDirectory(existing(path)) ? getChildren(path)
        : Collections.singletonList(path), filter);
  }

  /**
   * Expands the wildcards of each component. A plain path that does not exist gives null, a
   * pattern that matches nothing an empty array.
   */
  @Override
  public FileStatus[] globStatus(Path pathPattern, PathFilter filter)
      throws IOException {
    List<Path> matches = Collections.singletonList(new Path("/"));
    boolean hasWildcard = false;
    for (String component : Path.getPathWithoutSchemeAndAuthority(pathPattern)
        .toString().split("/")) {
      if (component.isEmpty()) {
        continue;
      }
      GlobPattern glob = new GlobPattern(component);
      hasWildcard |= glob.hasWildcard();
      List<Path> next = new ArrayList<Path>();
      for (Path dir : matches) {
        if (!glob.hasWildcard()) {
          Path child = new Path(dir, component);
          if (exists(child)) {
            next.add(child);
          }
        } else {
          for (Path child : getChildren(dir)) {
            if (glob.matches(child.getName())) {
              next.add(child);
            }
          }
        }
      }
      matches = next;
    }
    if (matches.isEmpty() && !hasWildcard) {
      return null;
    }
    return getAccepted(matches, filter);
  }

  /**
   * Creates the parent directories. Without overwrite, an existing file fails.
   */
  @Override
  public FSDataOutputStream create(Path path, boolean overwrite)
      throws IOException {
    java.nio.file.Path local = toLocal(path);
    // Without overwrite, an existing file fails with java.nio.file.FileAlreadyExistsException in
    // this stub, whereas HDFS throws Hadoop's own FileAlreadyExistsException.
    Files.createDirectories(local.getParent());
    return new FSDataOutputStream(overwrite ? Files.newOutputStream(local)
        : Files.newOutputStream(local, StandardOpenOption.CREATE_NEW));
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    java.nio.file.Path local = toLocal(path);
    if (!Files.exists(local)) {
      return false;
    }
    if (recursive) {
      try (Stream<java.nio.file.Path> walk = Files.walk(local)) {
        for (java.nio.file.Path p : walk.sorted(Comparator.reverseOrder())
            .toArray(java.nio.file.Path[]::new)) {
          Files.delete(p);
        }
      }
    } else {
      // A non-empty directory without recursive fails here with
      // java.nio.file.DirectoryNotEmptyException, whereas HDFS throws its
      // PathIsNotEmptyDirectoryException.
      Files.delete(local);
    }
    return true;
  }

  /**
   * False when the source is missing, the target exists or the target's parent is missing.
   */
  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    java.nio.file.Path from = toLocal(src);
    java.nio.file.Path to = toLocal(dst);
    // When the target is an existing directory, this stub returns false, whereas HDFS moves the
    // source into that directory under its own name.
    if (!Files.exists(from) || Files.exists(to)
        || !Files.isDirectory(to.getParent())) {
      return false;
    }
    Files.move(from, to);
    return true;
  }

  @Override
  public boolean setReplication(Path path, short replication)
      throws IOException {
    // This stub records the value and returns true for directories too, whereas HDFS returns false
    // for a directory because replication applies only to files.
    setAttribute(path, REPLICATION, String.valueOf(replication));
    return true;
  }

  @Override
  public void setStoragePolicy(Path path, String policyName)
      throws IOException {
    Byte id = STORAGE_POLICY_IDS.get(policyName);
    if (id == null) {
      throw new IllegalArgumentException(
          "Cannot find a block policy with the name " + policyName);
    }
    setAttribute(path, STORAGE_POLICY, String.valueOf(id));
  }
}
