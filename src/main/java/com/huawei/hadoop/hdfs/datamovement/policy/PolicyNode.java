/*
 * Builds a tree of path prefixes in which each configured policy path becomes a leaf holding rules
 * and an exclusion filter, then walks that tree to match files against the rules. addPolicy splits
 * a path on "/" and creates or reuses one node per component, keyed by scheme-less Path, and marks
 * the last one as a leaf. matchPolicy visits children before the node itself, and a leaf skips
 * files that lie under a deeper leaf (hasChildPolicy). Matched files are queued on the rules'
 * actions, and each action with queued paths is appended to the caller's list with this leaf's
 * path as its effective path.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

public class PolicyNode {

	private static final Log LOG = LogFactory.getLog(PolicyNode.class);
	private final Path path;
	/**
	 * Set to true only by setExcludeFilterAndRules; rules and exclusionFilter are only assigned
	 * there, and matchPolicy reads them only when this flag is true.
	 */
	private boolean isLeaf = false;

	/**
	 * Map of child path versus child node.
	 */
	private Map<Path, PolicyNode> children;
	/**
	 * Number of "/"-separated pieces in this node's path, counting the empty piece before the
	 * leading slash: "/a/b" gives "", "a", "b", so 3. That is also the index of the next deeper
	 * component in a split file path. The root keeps 0.
	 */
	private int pathIndex = 0;

	private List<PolicyRule> rules;
	private PathFilter exclusionFilter;
	/**
	 * When false, matchRules stops after the first rule that matches a file; when true, every
	 * matching rule queues it.
	 */
	private boolean isIdempotent;

	@VisibleForTesting
	static final PathFilter DUMMY_FILTER = new PathFilter() {
		@Override
		public boolean accept(Path file) {
			return true;
		}
	};

	PolicyNode(String prefix, boolean isIdempotent) {

		if (!prefix.isEmpty()) {
			this.path = Path.getPathWithoutSchemeAndAuthority(new Path(prefix));
			pathIndex = path.toString().split("/").length;
		} else {
			this.path = null;
		}
		children = new HashMap<Path, PolicyNode>();
		this.isIdempotent = isIdempotent;
	}

	public Path getPath() {
		return path;
	}

	@VisibleForTesting
	Map<Path, PolicyNode> getChildren() {
		return children;
	}

	/**
	 * Turns this node into a leaf. A null filter becomes DUMMY_FILTER. Calling again for the same
	 * path replaces the earlier rules and filter.
	 */
	public void setExcludeFilterAndRules(PathFilter filter,
			List<PolicyRule> listRules) {
		this.rules = listRules;
		if (filter == null) {
			this.exclusionFilter = DUMMY_FILTER;
		} else {
			this.exclusionFilter = filter;
		}
		this.isLeaf = true;
	}

	public List<PolicyRule> getRules() {
		return this.rules;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PolicyNode other = (PolicyNode) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	/**
	 * Starting at index 1 skips the empty piece before the leading slash: "/a/b" splits into "",
	 * "a", "b", creating or reusing child "/a", then "/a/b" as the leaf. A second policy on the
	 * same path reuses the nodes and overwrites the leaf settings.
	 */
	public void addPolicy(String policyPath, PathFilter filter,
			List<PolicyRule> rulesToBeAdded, boolean isIdempotent) {
		String[] splits = policyPath.split("/");
		addPolicy(splits, 1, filter, rulesToBeAdded, isIdempotent);
	}

	private void addPolicy(String[] nodes, int index, PathFilter filter,
			List<PolicyRule> rulesToBeAdded, boolean isIdempotent) {

		// The child path is this node's path plus the next component, e.g. root (empty) + "a"
		// gives "/a", and "/a" + "b" gives "/a/b".
		String nodePath = "";
		if (this.path != null) {
			nodePath = this.path.toString();
		}
		nodePath += "/" + nodes[index];

		PolicyNode node = children.get(new Path(nodePath));
		// A newly created intermediate node takes the isIdempotent flag of the policy that caused
		// it.
		if (node == null) {
			node = new PolicyNode(nodePath, isIdempotent);
			children.put(new Path(nodePath), node);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Node while adding policy - " + this.toString());
		}

		// Recurse until the last component, which becomes the leaf.
		if (index < nodes.length - 1) {
			node.addPolicy(nodes, index + 1, filter, rulesToBeAdded,
					isIdempotent);

		} else {
			node.setExcludeFilterAndRules(filter, rulesToBeAdded);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Node after adding policy - " + node.toString());
			}
		}
	}

	/**
	 * Each matching rule hands the file to all of its actions. When not idempotent, list order
	 * decides which rule wins.
	 */
	private void matchRules(FileStatus fileStatus, Path effectivePath)
			throws Exception {
		for (PolicyRule rule : this.rules) {
			if (rule.match(fileStatus)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(rule + " matched for file " + effectivePath);
				}
				for (PolicyAction action : rule.getPolicyActions()) {
					action.addPath(effectivePath, fileStatus);
				}
				if (!isIdempotent) {
					return;
				}
			}
		}
	}

	/**
	 * subPaths is a file path split on "/", so subPaths[pathIndex] is the component directly under
	 * this node. Example: node "/a" (pathIndex 2), file "/a/b/c" gives "", "a", "b", "c"; child
	 * "/a/b" is looked up; if it is a leaf the result is true, otherwise the child recurses with
	 * the same array at its own pathIndex 3. A file directly under this node counts only if a
	 * child has exactly its path.
	 */
	private boolean hasChildPolicy(String[] subPaths) {
		int subPathLen = subPaths.length;
		if (subPathLen < pathIndex + 1) {
			return false;
		}
		Path subPath = new Path(this.path, subPaths[pathIndex]);
		if (subPathLen == pathIndex + 1) {
			return children.get(subPath) != null;
		}

		PolicyNode subNode = children.get(subPath);
		if (subNode == null) {
			return false;
		}
		if (subNode.isLeaf) {
			return true;
		}
		return subNode.hasChildPolicy(subPaths);
	}

	/**
	 * Walks depth first with the exclusion filter, so an excluded directory hides everything
	 * beneath it. Entries that are neither file nor directory are ignored.
	 */
	private void iterateRecursively(FileSystem fs, FileStatus status)
			throws Exception {
		FileStatus[] subDirstatuses = fs.listStatus(status.getPath(),
				exclusionFilter);
		for (FileStatus subDirStatus : subDirstatuses) {
			if (subDirStatus.isFile()) {
				matchPolicyForFile(subDirStatus);

			} else if (subDirStatus.isDirectory()) {
				iterateRecursively(fs, subDirStatus);
			}
		}
	}

	private void matchPolicyForFile(FileStatus status) throws Exception {
		// Scheme-less form so the split pieces line up with the node keys built in addPolicy.
		String subPathWithoutScheme = Path
				.getPathWithoutSchemeAndAuthority(status.getPath()).toString();

		// Since child Node's policy work is already done in earlier iterations,
		// we need not apply our policy on files inside child node
		if (hasChildPolicy(subPathWithoutScheme.split("/"))) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Child policy already exists for "
						+ subPathWithoutScheme
						+ " so no need to match rules.");
			}
		} else {
			// The full path, scheme included, is what the actions queue.
			matchRules(status, status.getPath());
		}
	}

	/**
	 * Children run first so deeper policies claim their files before this leaf scans the same
	 * tree. effectivePath may be a glob because globStatus is used; a null result queues nothing.
	 * The actions list is the output and receives each action of this leaf's rules that has queued
	 * paths.
	 */
	public void matchPolicy(List<PolicyAction> actions, FileSystem fs)
			throws Exception {
		for (PolicyNode node : this.children.values()) {
			node.matchPolicy(actions, fs);
		}
		if (isLeaf) {

			Path effectivePath = this.path;
			LOG.info("Policy for " + effectivePath);
			FileStatus[] statuses = fs.globStatus(effectivePath,
					exclusionFilter);

			if (statuses != null) {
				for (FileStatus status : statuses) {
					if (status.isFile()) {
						matchPolicyForFile(status);

					} else if (status.isDirectory()) {
						iterateRecursively(fs, status);
					}
				}

				// Collect matched actions and add to list
				for (PolicyRule rule : this.rules) {
					for (PolicyAction action : rule.getPolicyActions()) {
						if (action.getPathsToActOn() != null
								&& !action.getPathsToActOn().isEmpty()) {
							// Actions report the scheme-less policy path rather than the
							// individual file paths.
							action.setEffectivePath(Path
									.getPathWithoutSchemeAndAuthority(path)
									.toString());
							actions.add(action);
						}
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		// Lists only the direct child keys, not the whole subtree.
		String str = "PolicyNode [path=" + this.path + ", isLeaf="
				+ this.isLeaf + ", children=" + "[";

		StringBuffer strBuff = new StringBuffer();
		boolean isFirst = true;
		for (Path childNode : children.keySet()) {
			if (isFirst) {
				isFirst = false;
			} else {
				strBuff.append(",");
			}
			strBuff.append(childNode);
		}
		str = str + strBuff.toString() + "]]";
		return str;
	}
}
