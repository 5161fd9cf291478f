/*
 * Sets a target storage policy on each collected path without moving any data. addPath drops paths
 * whose current policy already equals the target. For the others it records the old tier through
 * addOldTierForPath, which does nothing here but can be overridden by subclasses. act then applies
 * the policy path by path, audits each outcome and stores the totals with updateResultInXML.
 * targetTier should be set, by initParamsFromConfig or setTargetTier, before addPath runs;
 * otherwise no path is seen as already at the target.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;
import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class MarkAction extends AbstractAction {

  private static final Log LOG = LogFactory.getLog(MarkAction.class);

  private String targetTier;

  private FileSystem fs;

  public MarkAction(FileSystem fileSystem) {
    this.fs = fileSystem;
  }

  /**
   * The copy takes the same target tier and shares the same FileSystem instance as the source
   * action.
   */
  MarkAction(MarkAction action) {
    super(action);
    this.targetTier = action.targetTier;
    this.fs = action.fs;
  }

  /**
   * Converts the policy id from FileStatus into the name form used for targetTier. An id not in
   * this table gives null, which addPath then treats as HOT.
   */
  private static String getStoragePolicyStr(byte policy) {
    switch (policy) {
    case 15:
      return "LAZY_PERSIST";
    case 1:
      return "FROZEN";
    case 2:
      return "COLD";
    case 5:
      return "WARM";
    case 7:
      return "HOT";
    case 10:
      return "ONE_SSD";
    case 12:
      return "ALL_SSD";
    default:
      return null;
    }
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (path == null) {
      return;
    }
    // Strip the scheme and authority and add just the path as string. Scheme
    // and authority can vary across filesystems - HDFS, HTTPFS.
    String pathWithoutScheme = Path.getPathWithoutSchemeAndAuthority(path)
        .toString();
    String storagePolicy = getStoragePolicyStr(status.getStoragePolicy());

    if (LOG.isDebugEnabled()) {
      LOG.debug("Storage policy for path " + status.getPath() + " is "
          + (storagePolicy == null ? "unspecified" : storagePolicy));
    }

    // Example: with target COLD, a status whose policy maps to COLD makes the method return
    // without adding the path. A status mapping to WARM records WARM as the old tier and adds the
    // path.
    if (storagePolicy != null) {
      // If targettier is equal to current storage policy then no more
      // processing is required.
      if (storagePolicy.equals(targetTier)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Storage policy is already set to target " + targetTier
              + ". No need to add path.");
        }
        return;
      }
      addOldTierForPath(pathWithoutScheme, storagePolicy);
    } else {
      // If there is no storage policy set on a file, assume it to be the
      // default storage policy which is HOT.
      addOldTierForPath(pathWithoutScheme, "HOT");
    }
    super.addPath(path, status);
  }

  @Override
  public boolean act() {
    // A null list means nothing was collected, and that counts as success.
    if (getPathsToActOn() == null) {
      return true;
    }

    List<Path> pathsToActOn = getPathsToActOn();
    int size = pathsToActOn.size();
    LOG.info("Will perform MARK action for configured file/folder "
        + getEffectivePath() + ". Targettier=" + getTargetTier()
        + ", Number of" + " paths to act on=" + pathsToActOn.size());

    int failedPaths = 0;
    boolean success = true;

    // A failure on one path does not stop the loop. It is counted, audited as failed and makes the
    // overall result false.
    for (Path path : pathsToActOn) {
      try {
        fs.setStoragePolicy(path, targetTier);
        AutoDataMovementAuditLogger.logAuditEvent(true, "TargetPolicy is "
            + targetTier, getActionType().toString(), path.toString(), null);
      } catch (Exception e) {
        LOG.warn("Exception while setting storage policy for Action - "
            + getActionType() + ". Target tier=" + targetTier, e);
        failedPaths++;
        success = false;
        AutoDataMovementAuditLogger.logAuditEvent(false, "TargetPolicy is "
            + targetTier, getActionType().toString(), path.toString(), null);
      }
    }

    LOG.info("MARK action for configured file/folder " + getEffectivePath()
        + " and targettier " + getTargetTier() + " has completed "
        + (success ? "successfully." : "with failures. "
            + "Number of paths to act on = " + size + ", Failed paths = "
            + failedPaths));

    // The total is the list size, so 4 paths with 1 failure are recorded as (4, 1).
    updateResultInXML(size, failedPaths);

    return success;
  }

  @Override
  void addOldTierForPath(String path, String oldTier) {
  }

  /**
   * Sets the tier directly, skipping the upper-casing and validation done in initParamsFromConfig.
   */
  @VisibleForTesting
  void setTargetTier(String tier) {
    this.targetTier = tier;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.MARK;
  }

  protected FileSystem getFileSystem() {
    return fs;
  }

  protected String getTargetTier() {
    return targetTier;
  }

  /**
   * Accepts FROZEN in addition to the tiers MoveAction accepts. LAZY_PERSIST is rejected even
   * though getStoragePolicyStr can report it.
   */
  protected void validateTargetTier() {
    if (!targetTier.equals("ALL_SSD") && !targetTier.equals("ONE_SSD")
        && !targetTier.equals("HOT") && !targetTier.equals("WARM")
        && !targetTier.equals("COLD") && !targetTier.equals("FROZEN")) {
      throw new IllegalArgumentException("Invalid targettier - " + targetTier
          + " specified.");
    }
  }

  @Override
  public void initParamsFromConfig(Map<String, String> params) {
    this.targetTier = params.get("targettier");
    if (this.targetTier == null) {
      throw new IllegalArgumentException(
          "targettier is not configured in params");
    }

    // The value is normalised before validation, so " cold " becomes "COLD" and passes.
    this.targetTier = this.targetTier.toUpperCase().trim();
    validateTargetTier();
  }

  @Override
  public boolean needParams() {
    return true;
  }

  @Override
  public PolicyAction cloneAction() {
    return new MarkAction(this);
  }

  @Override
  public String toString() {
    return "Action [ type: MARK, targettier: " + targetTier + "]";
  }
}
