package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Element;

/**
 * Base of the policy actions: collects the paths to act on and records the outcome of act on the
 * action's element of the policy XML.
 */
public abstract class AbstractAction implements PolicyAction {

  /**
   * Stays null until the first path is added.
   */
  private List<Path> pathsToActOn;
  private String effectivePath;
  private Element xmlElement;

  protected AbstractAction() {
  }

  /**
   * The copy keeps the element and the effective path, and starts with no paths.
   */
  protected AbstractAction(AbstractAction action) {
    this.effectivePath = action.effectivePath;
    this.xmlElement = action.xmlElement;
  }

  @Override
  public void addPath(Path path, FileStatus status) {
    if (pathsToActOn == null) {
      pathsToActOn = new ArrayList<Path>();
    }
    pathsToActOn.add(path);
  }

  @Override
  public List<Path> getPathsToActOn() {
    return pathsToActOn;
  }

  @Override
  public void setEffectivePath(String effectivePath) {
    this.effectivePath = effectivePath;
  }

  @Override
  public String getEffectivePath() {
    return effectivePath;
  }

  @Override
  public void setXmlElement(Element elem) {
    this.xmlElement = elem;
  }

  /**
   * Sets the attributes "total" and "failed" on the action's element. Without an element nothing
   * is recorded.
   */
  void updateResultInXML(int total, int failed) {
    if (xmlElement == null) {
      return;
    }
    xmlElement.setAttribute("total", String.valueOf(total));
    xmlElement.setAttribute("failed", String.valueOf(failed));
  }

  /**
   * Remembers the tier a path had before the action, for actions that can revert.
   */
  abstract void addOldTierForPath(String path, String oldTier);
}
