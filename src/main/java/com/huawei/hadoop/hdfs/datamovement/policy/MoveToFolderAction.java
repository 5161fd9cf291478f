/*
 * Renames each collected path into the configured target directory, keeping its last path
 * component, so /data/a/file1 with target /archive becomes /archive/file1. Paths are gathered
 * through the inherited addPath, and initParamsFromConfig must supply the target. act writes a
 * per-path audit event and stores the totals via updateResultInXML. No storage tier is recorded
 * for any path.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Action corresponding to moving a file or folder from one location to another
 **/
public class MoveToFolderAction extends AbstractAction {

  private static final Log LOG = LogFactory.getLog(MoveToFolderAction.class);

  private String targetPath;

  private FileSystem fs;

  public MoveToFolderAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * The copy shares the FileSystem and the target path with the source action.
   */
  MoveToFolderAction(MoveToFolderAction action) {
    super(action);
    this.fs = action.fs;
    this.targetPath = action.targetPath;
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    // Null paths are ignored; all others are passed to the parent class unchanged.
    if (path == null) {
      return;
    }
    super.addPath(path, status);
  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
  }

  @Override
  public boolean act() {
    // Nothing collected counts as success.
    if (getPathsToActOn() == null) {
      return true;
    }

    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform " + getActionType()
        + " action for configured file/folder " + getEffectivePath()
        + ". Target path=" + targetPath + ", Number of" + " paths to act on="
        + pathsToActOn.size());

    int failedPaths = 0;
    boolean success = true;
    for (Path path : pathsToActOn) {
      try {
        // A rename that returns false is turned into an exception, so it is counted and audited
        // the same way as a thrown error.
        if (!fs.rename(path, new Path(targetPath, path.getName()))) {
          throw new IOException("Unable to rename " + path + " into " + targetPath);
        }
        AutoDataMovementAuditLogger.logAuditEvent(true, null, getActionType()
            .toString(), path.toString(), targetPath);
      } catch (Exception e) {
        LOG.warn("Exception while moving file/folder for Action - "
            + getActionType() + ". Target path=" + targetPath, e);
        failedPaths++;
        success = false;
        // The failure event carries the exception message; the success event carries none.
        AutoDataMovementAuditLogger.logAuditEvent(false, e.getMessage(),
            getActionType().toString(), path.toString(), targetPath);
      }
    }
    LOG.info(getActionType() + " action for configured file/folder "
        + getEffectivePath() + " and target path " + targetPath
        + " has completed " + (success ? "successfully."
            : "with failures. Number of paths to act on = " + size
                + ", Failed paths = " + failedPaths));

    updateResultInXML(size, failedPaths);
    return success;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.MOVE_TO_FOLDER;
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    targetPath = params.get("target");
    // Only presence is checked: a missing or empty "target" entry is rejected, and nothing else
    // about the value is validated.
    if (targetPath == null || targetPath.isEmpty()) {
      throw new IllegalArgumentException("target is not configured in params");
    }
  }

  public String getTargetPath() {
    return targetPath;
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction() {
    return new MoveToFolderAction(this);
  }

  @Override
  public String toString() {
    return "Action [ type: " + getActionType() + " , targetPath: " + targetPath
        + "]";
  }
}
