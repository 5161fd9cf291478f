/*
 * Creates a new PolicyAction from an action-type name, passing the Configuration only to the
 * constructors that take it (MOVE and SET_NODE_LABEL).
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

final class PolicyActionFactory {

  private PolicyActionFactory() {
  }

  public static PolicyAction getPolicyAction(String actionType,
      Configuration conf, FileSystem fs) {
    // Matching is exact and case-sensitive. An unknown name returns null, and a null name throws
    // NullPointerException from the string switch.
    switch (actionType) {
    case "MOVE":
      return new MoveAction(conf, fs);
    case "MARK":
      return new MarkAction(fs);
    case "SET_REPL":
      return new SetReplicaAction(fs);
    case "MOVE_TO_FOLDER":
      return new MoveToFolderAction(fs);
    case "DELETE":
      return new DeleteAction(fs);
    case "SET_NODE_LABEL":
      return new SetNodeLabelsAction(fs, conf);
    default:
      return null;
    }
  }
}
