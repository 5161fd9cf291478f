/*
 * Deletes, one at a time and without recursion, each path that a matching rule handed over through
 * addPath. Every attempt is audited and every failure is counted, and updateResultInXML then
 * writes total and failed onto the action's element. act runs only after matching has finished,
 * and it returns false when any single delete failed. cloneAction gives a copy that keeps the same
 * FileSystem, element and effective path but starts with no paths.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Deletes each collected path.
 */
public class DeleteAction extends AbstractAction {

  private static final Log LOG = LogFactory.getLog(DeleteAction.class);

  private FileSystem fs;

  public DeleteAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * The copy shares the same FileSystem.
   */
  DeleteAction(DeleteAction action) {
    super(action);
    this.fs = action.fs;
  }

  @Override
  public boolean act() {
    // The list stays null until addPath first runs, so null means nothing matched. Returning true
    // keeps the tool's overall result successful, and no total or failed attributes are written.
    if (this.getPathsToActOn() == null) {
      return true;
    }
    List<Path> pathsToActOn = this.getPathsToActOn();
    int size = pathsToActOn.size();

    LOG.info("Will perform " + this.getActionType()
        + " action for configured file/folder " + this.getEffectivePath()
        + ". Number of paths to act on=" + size);

    boolean success = true;
    int failedPaths = 0;
    // A failure on one path is logged and counted, and the loop goes on with the rest.
    for (Path path : pathsToActOn) {
      try {
        // A false return from delete is turned into an exception, so it is logged, counted and
        // audited like any thrown failure; the message becomes the audit details.
        if (!fs.delete(path, false)) {
          throw new IOException("Unable to delete " + path);
        }
        AutoDataMovementAuditLogger.logAuditEvent(true, null,
            this.getActionType().toString(), path.toString(), null);
      } catch (Exception e) {
        LOG.warn("Exception while deleting path for Action - "
            + this.getActionType() + ". Path=" + path, e);
        failedPaths++;
        AutoDataMovementAuditLogger.logAuditEvent(false, e.getMessage(),
            this.getActionType().toString(), path.toString(), null);
        success = false;
      }
    }
    LOG.info(this.getActionType() + " action for configured file/folder "
        + this.getEffectivePath() + " has completed "
        + (success ? "successfully."
            : "with failures. Number of paths to act on = " + size
                + ", Failed paths = " + failedPaths));
    // For example, two collected paths with one already gone give total=2 failed=1, as
    // PolicyActionsTest expects.
    updateResultInXML(size, failedPaths);

    return success;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.DELETE;
  }

  /**
   * needParams is false, so PolicyParser never passes the element's attributes here.
   */
  @Override
  public void initParamsFromConfig(Map<String, String> params) {
  }

  /**
   * A delete records no previous tier.
   */
  @Override
  void addOldTierForPath(String path, String oldTier) {
  }

  @Override
  public boolean needParams() {
    return false;
  }

  @Override
  public PolicyAction cloneAction() {
    return new DeleteAction(this);
  }

  @Override
  public String toString() {
    return "Action [ type: " + getActionType() + "]";
  }
}
