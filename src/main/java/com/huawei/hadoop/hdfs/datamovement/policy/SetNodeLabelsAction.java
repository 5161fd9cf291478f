/*
 * Sets an HDFS label expression on each queued path, then runs the Mover once over the paths that
 * succeeded so existing blocks follow the new labels. Paths arrive through addPath during policy
 * matching. initParamsFromConfig must supply "expression" before act runs. act writes one audit
 * event per path and reports totals through updateResultInXML.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.server.balancer.ExitStatus;
import org.apache.hadoop.hdfs.server.mover.Mover;

public class SetNodeLabelsAction extends AbstractAction {

	private static final Log LOG = LogFactory
			.getLog(SetNodeLabelsAction.class);
	private String expression;
	private FileSystem fs;
        private Configuration conf; // conf is used for mover tool

	public SetNodeLabelsAction(FileSystem fileSystem, Configuration conf) {
		this.fs = fileSystem;
                this.conf = conf;
	}

	/**
	 * Used by cloneAction; copies file system, conf and expression here, and base-class state
	 * through super.
	 */
	SetNodeLabelsAction(SetNodeLabelsAction action) {
		super(action);
		this.fs = action.fs;
		this.conf = action.conf;
		this.expression = action.expression;
	}

	@Override
	public void addPath(Path path, FileStatus status) {
		if (path == null) {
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

		LOG.info("Will perform "
				+ this.getActionType()
				+ "  action for configured file/folder "
				+ this.getEffectivePath()
				+ ". "
				+ "Expression="
				+ this.expression
				+ ", Number of"
				+ " paths to act on="
				+ pathsToActOn.size());

		boolean success = true;
		int failedPaths = 0;
		// Holds scheme-less strings of the successfully labeled paths only.
		List<String> pathsToMove = new ArrayList<String>(size);
		for (Path path : pathsToActOn) {
			try {
				((DistributedFileSystem) fs)
						.getClient()
						.setLabelExpression(
								Path.getPathWithoutSchemeAndAuthority(path)
										.toString(), this.expression);
                AutoDataMovementAuditLogger.logAuditEvent(true, "Target expression is "
                    + this.expression, this.getActionType().toString(), path.toString(), null);
			} catch (Exception e) {
				LOG.warn("Exception while setting label expression for Action - "
								+ this.getActionType()
								+ ". "
								+ "Expression ="
								+ this.expression, e);
				failedPaths++;
				success = false;
                AutoDataMovementAuditLogger.logAuditEvent(false, "Target expression is "
                    + this.expression, this.getActionType().toString(), path.toString(), null);
				continue;
			}
			pathsToMove.add(Path.getPathWithoutSchemeAndAuthority(path)
					.toString());
		}

		if (pathsToMove.isEmpty()) {
			LOG.info("No applicable paths to run mover on.");
		} else {

			try {
				LOG.info("Will run mover for " + pathsToMove.size() + " paths");
				if (LOG.isDebugEnabled()) {
					LOG.debug("Will run mover for paths: " + pathsToMove
							+ " , expression: " + this.expression);
				}
				// One mover run covers all labeled paths.
				int code = Mover.runMover(pathsToMove.toArray(new String[0]),
					conf);
				LOG.info("Mover finishes with status "
                    + ExitStatus.getExitStatusAsString(code));
			} catch (Exception e) {
				LOG.warn("Exception while running mover for Action - "
						+ this.getActionType() + ". " + "expression:="
						+ this.expression, e);
			}
		}

		LOG.info(this.getActionType()
				+ " action for configured file/folder "
				+ this.getEffectivePath()
				+ " and expression "
				+ this.expression
				+ " has completed "
				+ (success ? "successfully."
						: "with failures. Number of paths to act on = " + size
								+ ", Failed paths = " + failedPaths));
		// size counts every queued path, failures included.
		updateResultInXML(size, failedPaths);

		return success;
	}

	@Override
	public ActionType getActionType() {
		return ActionType.SET_NODE_LABEL;
	}

	protected FileSystem getFileSystem() {
		return fs;
	}

	@Override
	public void initParamsFromConfig(Map<String, String> params) {
		String expression = params.get("expression");
		if (expression == null || expression.isEmpty()){
			throw new IllegalArgumentException(
					"expression is not configured in params");
		}
		this.expression = expression;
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
		return new SetNodeLabelsAction(this);
	}

	@Override
	public String toString() {
		return "Action [ type: " + getActionType() + " , expression: " + expression + "]";
	}
}
