/*
 * Turns the <policies> DOM into a PolicyNode tree under a root with an empty path. Each policy
 * element contributes its path, an exclusion filter built from its exclude globs, its rules in
 * document order and its idempotent flag. Each rule becomes a TimeBasedRule holding the actions
 * built by PolicyActionFactory, and each action is bound to its own XML element so that results
 * land in the same document the tool later prints. Errors are thrown while parsing, so a bad entry
 * anywhere stops the tool before anything is matched or acted on.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.policy.TimeBasedRule.RuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.GlobPattern;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Builds the PolicyNode tree from the policy XML. Sample xml
 *<policies>
 *  <policy path="/data/logs" idempotent="false">
 *    <exclude path="/data/logs/keep*"/>
 *    <rule>
 *      <tag name="age" attribute="30d" operator="gt"/>
 *      <action type="MOVE" targettier="COLD"/>
 *    </rule>
 *  </policy>
 *</policies>
 * A rule without a tag is MANUAL. An action's attributes are its parameters. The rules record
 * their result on the tag element and the actions theirs on the action element.
 */
public final class PolicyParser {

  private PolicyParser() {
  }

  /**
   * Returns the root of the tree. An invalid policy throws IllegalArgumentException.
   */
  public static PolicyNode parse(Element policies, Configuration conf,
      FileSystem fs) {
    PolicyNode root = new PolicyNode("", false);
    // getElementsByTagName searches all descendants, not just direct children.
    NodeList policyList = policies.getElementsByTagName("policy");
    for (int i = 0; i < policyList.getLength(); i++) {
      Element policy = (Element) policyList.item(i);
      String path = policy.getAttribute("path");
      // A missing path attribute reads as "" from getAttribute and is refused here as well.
      if (!path.startsWith("/")) {
        throw new IllegalArgumentException("Invalid policy path '" + path
            + "' configured. It must start with /");
      }

      // The filter stays null when a policy has no exclude element, and addPolicy then receives
      // null.
      GlobPathExclusionFilter filter = null;
      NodeList excludes = policy.getElementsByTagName("exclude");
      for (int j = 0; j < excludes.getLength(); j++) {
        if (filter == null) {
          filter = new GlobPathExclusionFilter();
        }
        String pattern = ((Element) excludes.item(j)).getAttribute("path");
        // Both the compiled glob and its raw text are kept, e.g. "/data/keep*".
        filter.addPattern(new GlobPattern(pattern), pattern);
      }

      List<PolicyRule> rules = new ArrayList<PolicyRule>();
      NodeList ruleList = policy.getElementsByTagName("rule");
      for (int j = 0; j < ruleList.getLength(); j++) {
        rules.add(parseRule((Element) ruleList.item(j), conf, fs));
      }
      // A missing idempotent attribute reads as "", which parseBoolean turns into false; only
      // "true" in any letter case gives true.
      root.addPolicy(path, filter, rules,
          Boolean.parseBoolean(policy.getAttribute("idempotent")));
    }
    return root;
  }

  private static PolicyRule parseRule(Element rule, Configuration conf,
      FileSystem fs) {
    PolicyRule policyRule;
    NodeList tags = rule.getElementsByTagName("tag");
    // With no tag the rule is MANUAL, and the tool test expects such a rule to act on every file
    // under its policy. Otherwise only the first tag element of the rule is read.
    if (tags.getLength() == 0) {
      policyRule = new TimeBasedRule(RuleType.MANUAL);
    } else {
      Element tag = (Element) tags.item(0);
      String name = tag.getAttribute("name");
      RuleType ruleType;
      if (name.equals("age")) {
        ruleType = RuleType.MTIME;
      } else if (name.equals("atime")) {
        ruleType = RuleType.ATIME;
      } else {
        throw new IllegalArgumentException("Invalid tag " + name
            + " configured. Allowed tags are 'age' and 'atime'");
      }
      // attribute is the age, such as "30d", and operator is a string such as "gt" or "lt"; an
      // absent operator arrives as "". The tag element is passed so the rule can set its result
      // attribute on it.
      policyRule = new TimeBasedRule(tag.getAttribute("attribute"),
          tag.getAttribute("operator"), ruleType, tag);
    }

    List<PolicyAction> actions = new ArrayList<PolicyAction>();
    NodeList actionList = rule.getElementsByTagName("action");
    for (int i = 0; i < actionList.getLength(); i++) {
      Element element = (Element) actionList.item(i);
      String type = element.getAttribute("type");
      PolicyAction action = PolicyActionFactory.getPolicyAction(type, conf, fs);
      // The factory returns null for an unknown type such as COPY, which becomes an
      // IllegalArgumentException and rejects the whole file.
      if (action == null) {
        throw new IllegalArgumentException("Invalid action type " + type
            + " configured.");
      }
      // Every attribute goes into params, type included, e.g. {type=MOVE, targettier=COLD}.
      if (action.needParams()) {
        Map<String, String> params = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int j = 0; j < attributes.getLength(); j++) {
          params.put(attributes.item(j).getNodeName(),
              attributes.item(j).getNodeValue());
        }
        action.initParamsFromConfig(params);
      }
      // This is set for every action, whether or not it takes parameters, so act can record total
      // and failed on this element.
      action.setXmlElement(element);
      actions.add(action);
    }
    policyRule.setPolicyActions(actions);
    return policyRule;
  }
}
