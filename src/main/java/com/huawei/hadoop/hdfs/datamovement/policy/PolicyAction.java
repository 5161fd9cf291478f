/*
 * Contract for policy actions: an action is configured from a parameter map, collects paths
 * through addPath, does its work in act, and can be cloned. ActionType lists the kinds the factory
 * builds.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Element;

public interface PolicyAction {

  enum ActionType {
    MOVE, MARK, SET_REPL, MOVE_TO_FOLDER, DELETE, SET_NODE_LABEL;
  }

  void initParamsFromConfig(Map<String, String> params);

  boolean needParams();

  ActionType getActionType();

  boolean act();

  void addPath(Path path, FileStatus status);

  List<Path> getPathsToActOn();

  PolicyAction cloneAction();

  void setEffectivePath(String effectivePath);

  String getEffectivePath();

  void setXmlElement(Element elem);
}
