/*
 * Changes the replication factor of queued files to a configured target. addPath drops files
 * already at the target, so act only touches files that need a change. The target defaults to 1
 * until initParamsFromConfig reads "replcount". act tries every path even after failures, audits
 * each one, and reports totals through updateResultInXML.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SetReplicaAction extends AbstractAction {

    private static final Log LOG = LogFactory.getLog(SetReplicaAction.class);
    /**
     * Default target when "replcount" has not been applied.
     */
    private int targetRepCount = 1;
    private FileSystem fs;

    public SetReplicaAction(FileSystem fileSystem) {
        this.fs = fileSystem;
    }

    /**
     * Used by cloneAction; copies file system and target, and base-class state through super.
     */
    SetReplicaAction(SetReplicaAction action) {
        super(action);
        this.fs = action.fs;
        this.targetRepCount = action.targetRepCount;
    }

    @Override
    public void addPath(Path path, FileStatus status) {
        if (path == null) {
            return;
        }

        int rep = status.getReplication();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Replication for path " + status.getPath() + " is " + rep);
        }
        if (targetRepCount == rep) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Replication factor is already set to target replication"
                        + rep + ". No need to add path.");
            }
            return;
        }

        super.addPath(path, status);
    }

    @Override
    public boolean act() {
        if (this.getPathsToActOn() == null) {
            return true;
        }
        List<Path> pathsToActOn = this.getPathsToActOn();
        int size = pathsToActOn.size();

        LOG.info("Will perform " + this.getActionType()
                + " action for configured file/folder "
                + this.getEffectivePath() + ". " + "Replcount="
                + this.targetRepCount + ", Number of" + " paths to act on="
                + pathsToActOn.size());

        boolean success = true;
        int failedPaths = 0;
        for (Path path : pathsToActOn) {
            try {
                fs.setReplication(path, (short) targetRepCount);
                AutoDataMovementAuditLogger.logAuditEvent(true, "Target replication is "
                    + targetRepCount, this.getActionType().toString(), path.toString(), null);
            } catch (Exception e) {
                LOG.warn("Exception while setting replication for Action - "
                        + this.getActionType() + ". "
                        + "Target replication factor=" + this.targetRepCount, e);
                failedPaths++;
                AutoDataMovementAuditLogger.logAuditEvent(false, "Target replication is "
                    + targetRepCount, this.getActionType().toString(), path.toString(), null);
                success = false;
            }
        }
        LOG.info(this.getActionType()
                + " action for configured file/folder "
                + this.getEffectivePath()
                + " and target replication factor "
                + this.targetRepCount
                + " has completed "
                + (success ? "successfully."
                        : "with failures. Number of paths to act on = " + size
                                + ", Failed paths = " + failedPaths));
        updateResultInXML(size, failedPaths);

        return success;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.SET_REPL;
    }

    protected FileSystem getFileSystem() {
        return fs;
    }

    @Override
    public void initParamsFromConfig(Map<String, String> params) {
        String rep = params.get("replcount");
        if (rep == null) {
            throw new IllegalArgumentException(
                    "replcount is not configured in params");
        }
        try {
            this.targetRepCount = Integer.parseInt(rep.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(
                    "replcount count should be integer");
        }
    }

    public int getTargetReplication() {
        return targetRepCount;
    }

    @Override
    void addOldTierForPath(String path, String oldTier) {
    }

    @Override
    public boolean needParams() {

        return true;
    }

    @Override
    public PolicyAction cloneAction() {
        return new SetReplicaAction(this);
    }

    @Override
    public String toString() {
        return "Action [ type: " + getActionType() + " , replcount: "
                + targetRepCount + "]";
    }

}
