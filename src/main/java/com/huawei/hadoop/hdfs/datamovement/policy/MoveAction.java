/*
 * Performs a MOVE: it sets the target storage policy on each collected path and then runs the HDFS
 * Mover so the blocks actually migrate. Before changing anything, act writes the path list to a
 * redo file under DATAMOVEMENT_SYSTEM_PATH. That file is deleted only when the run succeeds or is
 * fully rolled back. The inherited addPath records old tiers through addOldTierForPath, and these
 * are used to restore policies after a failure. The old tiers are cleared at the end of every act,
 * so paths must be added again before each run.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;
import com.huawei.hadoop.hdfs.datamovement.HDFSAutoDataMovementTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.mover.Mover;
import org.apache.hadoop.io.IOUtils;

public class MoveAction extends MarkAction {

  private static final Log LOG = LogFactory.getLog(MoveAction.class);

  private Configuration config;
  /**
   * Keyed by the path without scheme and authority, the same form used in failedPaths, so lookups
   * during revert match.
   */
  private Map<String, String> oldTiers = new HashMap<String, String>();

  public MoveAction(Configuration conf, FileSystem fileSystem) {
    super(fileSystem);
    this.config = conf;
  }

  /**
   * oldTiers is not copied, so the clone starts with an empty map.
   */
  MoveAction(MoveAction action) {
    super(action);
    this.config = action.config;
  }

  /**
   * Entries whose old tier is restored are removed from the set. Entries with no recorded tier, or
   * whose restore throws, stay in it. Returns true only if every entry was restored; otherwise it
   * clears the set and returns false.
   */
  private boolean revertStoragePolicies(Set<String> failedPaths) {
    LOG.info("Reverting storage policies for " + failedPaths.size()
        + " failed paths.");
    if (LOG.isDebugEnabled()) {
      LOG.debug("Failed paths are " + failedPaths);
    }

    Iterator<String> iter = failedPaths.iterator();
    while (iter.hasNext()) {
      String path = iter.next();
      String tier = oldTiers.get(path);
      if (tier != null) {
        try {
          getFileSystem().setStoragePolicy(new Path(path), tier);
          oldTiers.remove(path);
          iter.remove();
        } catch (IllegalArgumentException | IOException e) {
          LOG.warn("Unable to revert storage policy for path." + path);
        }
      } else {
        LOG.warn("Unable to revert storage policy for path." + path);
      }
    }

    if (failedPaths.isEmpty()) {
      return true;
    } else {
      LOG.warn("Unable to revert storage policies for " + failedPaths.size()
          + " failed paths.");
      failedPaths.clear();
      return false;
    }
  }

  @Override
  public boolean act() {
    if (getPathsToActOn() == null) {
      return true;
    }

    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform MOVE action for configured file/folder "
        + getEffectivePath() + ". Targettier=" + getTargetTier() + ", Number of"
        + " paths to act on=" + size);

    // The redo file is named after the current time in milliseconds with a .redo suffix.
    Path pathForFile = new Path(
        HDFSAutoDataMovementTool.DATAMOVEMENT_SYSTEM_PATH,
        String.valueOf(System.currentTimeMillis()) + ".redo");
    FSDataOutputStream fsout = null;
    try {
      // overwrite is false, so an existing file of that name raises IOException, and act returns
      // false before any policy is touched.
      fsout = getFileSystem().create(pathForFile, false);
      for (int i = 0; i < size; i++) {
        Path path = pathsToActOn.get(i);
        // Each path is written with writeUTF, a two-byte length followed by modified UTF-8,
        // without scheme and authority.
        fsout.writeUTF(Path.getPathWithoutSchemeAndAuthority(path).toString());
      }
      fsout.hflush();
    } catch (IOException ioe) {
      LOG.warn("Unable to write to redo file. " + "Cannot perform MOVE action for "
          + "configured file/folder " + getEffectivePath() + " and targettier"
          + getTargetTier());
      return false;
    } finally {
      IOUtils.closeStream(fsout);
    }

    try {
      /* Paths whose storage policy could not be updated. */
      Set<String> failedPaths = new HashSet<String>();
      // Only paths whose policy was set successfully are handed to the Mover.
      List<String> pathsToMove = new ArrayList<String>(size);

      for (int i = 0; i < size; i++) {
        Path path = pathsToActOn.get(i);
        try {
          getFileSystem().setStoragePolicy(path, getTargetTier());
          pathsToMove.add(Path.getPathWithoutSchemeAndAuthority(path)
              .toString());
          AutoDataMovementAuditLogger.logAuditEvent(true, "TargetPolicy is "
              + getTargetTier(), getActionType().toString(), path.toString(),
              null);
        } catch (Exception e) {
          LOG.warn("Exception while setting storage policy for Action - MOVE."
              + "Path=" + path + ", Target tier=" + getTargetTier(), e);
          failedPaths.add(Path.getPathWithoutSchemeAndAuthority(path)
              .toString());
          AutoDataMovementAuditLogger.logAuditEvent(false, "TargetPolicy is "
              + getTargetTier(), getActionType().toString(), path.toString(),
              null);
        }
      }
      // Recorded before the Mover runs, so it counts only policy-setting failures.
      updateResultInXML(size, failedPaths.size());

      boolean revert = false;
      // With nothing marked, a revert is needed only if some updates failed. An empty input of
      // size 0 ends as success.
      if (pathsToMove.isEmpty()) {
        LOG.info("No applicable paths to run mover on.");
        revert = !failedPaths.isEmpty();
      } else {
        try {
          LOG.info("Will run mover for " + pathsToMove.size() + " paths");
          if (LOG.isDebugEnabled()) {
            LOG.debug("Will run mover for paths: " + pathsToMove
                + " , targettier: " + getTargetTier());
          }
          int code = Mover.runMover(pathsToMove.toArray(new String[0]), config);
          LOG.info("Mover finishes with status "
              + ExitStatus.getExitStatusAsString(code));
          // A non-SUCCESS exit code, or any exception below, rolls back every path, including
          // those the Mover handled.
          if (code != ExitStatus.SUCCESS.getExitCode()) {
            revert = true;
          }
        } catch (Exception e) {
          LOG.warn("Exception while running mover for Action - MOVE."
              + " Target tier=" + getTargetTier(), e);
          revert = true;
        }
      }

      boolean success = !revert;
      int numFailedPaths = 0;
      // Example: 5 paths, 1 policy failure, then the Mover fails. failedPaths then holds all 5,
      // numFailedPaths is 5, and each is reset to its recorded tier.
      if (revert) {
        failedPaths.addAll(pathsToMove);
        numFailedPaths = failedPaths.size();
        success = revertStoragePolicies(failedPaths);
      }
      // success is true when no revert was needed or when every revert worked. In all other cases
      // the redo file is kept.
      if (success) {
        try {
          getFileSystem().delete(pathForFile, false);
        } catch (IOException e) {
          LOG.warn("Unable to delete redo file " + pathForFile, e);
        }
      }
      LOG.info("MOVE action for configured file/folder " + getEffectivePath()
          + " and targettier " + getTargetTier() + " has completed "
          + (!revert ? "successfully."
              : "with failures. Number of paths to act on = " + size
                  + ", Failed paths = " + numFailedPaths));
      // A rollback makes this return false even when every policy was restored.
      return !revert;
    } finally {
      // Clearing here stops tiers recorded for this run from being used by the next one.
      oldTiers.clear();
    }
  }

  @Override
  public ActionType getActionType() {
    return ActionType.MOVE;
  }

  @Override
  protected void validateTargetTier() {
    if (!getTargetTier().equals("ALL_SSD")
        && !getTargetTier().equals("ONE_SSD")
        && !getTargetTier().equals("HOT") && !getTargetTier().equals("WARM")
        && !getTargetTier().equals("COLD")) {
      throw new IllegalArgumentException(
          "Invalid targettier - " + getTargetTier() + " specified.");
    }
  }

  @Override
  public PolicyAction cloneAction() {
    return new MoveAction(this);
  }

  @Override
  public String toString() {
    return "Action [ type: MOVE, targettier: " + getTargetTier() + "]";
  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Adding old tier " + oldTier + " for path " + path);
    }
    oldTiers.put(path, oldTier);
  }
}
