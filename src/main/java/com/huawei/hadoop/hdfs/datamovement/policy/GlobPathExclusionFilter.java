package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.GlobPattern;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Excludes paths that equal a stored plain path or match a stored wildcard pattern. Every other
 * path is accepted.
 */
public class GlobPathExclusionFilter implements PathFilter {

  private Set<Path> filePaths;
  private List<GlobPattern> patterns;

  /**
   * Creates an empty GlobPathExclusionFilter. One can later add patterns to it
   * using the addPattern method.
   **/
  public GlobPathExclusionFilter() {
    patterns = new ArrayList<GlobPattern>();
    filePaths = new HashSet<Path>();
  }

  /**
   * Adds a new GlobPattern to the GlobPathExclusionFilter. Patterns with
   * wildcards are matched against paths; patterns without wildcards exclude
   * the given file name exactly. Any path matching an added entry is
   * excluded by this filter.
   **/
  void addPattern(GlobPattern pattern, String fileName) {
    // A null pattern adds nothing. When the pattern has no wildcard, the stored exact entry is
    // built from fileName, not from the pattern.
    if (pattern != null) {
      if (pattern.hasWildcard()) {
        patterns.add(pattern);
      } else {
        filePaths.add(new Path(fileName));
      }
    }
  }

  @Override
  public boolean accept(Path acceptPath) {
    Path path = Path.getPathWithoutSchemeAndAuthority(acceptPath);

    if (filePaths.contains(path)) {
      return false;
    }

    for (GlobPattern pattern : patterns) {
      if (pattern.matches(path.toString())) {
        return false;
      }
    }
    return true;
  }
}
