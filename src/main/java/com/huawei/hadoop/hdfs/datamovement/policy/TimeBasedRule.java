/*
 * Matches a file when the time since its modification or last access is greater or less than a
 * configured duration, and always for MANUAL rules. Durations such as "10d12h" are parsed by
 * parseAge into milliseconds using the unit letters S, H, D, W, M and Y. Each time-based match
 * also folds its outcome into a "result" attribute on an optional DOM element: OK, NOK, or POK
 * once both outcomes have been seen. cloneRule deep-copies the actions so each clone queues paths
 * on its own.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileStatus;
import org.w3c.dom.Element;

/**
 * Class for age rule Sample xml 
 * age tag with optional operator tag
 * operator can have value gt (greater than) or lt (less than)
 * less than means age or access time is less than configured age.
 *<tag name="age" attribute="10d12h" operator="gt"/>
 *<tag name="atime" attribute="1M3W" />
 */
public class TimeBasedRule implements PolicyRule {

    private static final Log LOG = LogFactory.getLog(TimeBasedRule.class);
    @VisibleForTesting
    static final long SEC_TO_MSEC = 1000;
    enum RuleType { MTIME, ATIME, MANUAL } 
    enum Operator { GT, LT }

    /**
     * Unit letter to milliseconds; keys are upper case because parseAge upper-cases its input. M
     * is a fixed 30 days and Y a fixed 365 days; there is no minute unit.
     */
    private static Map<Character, Long> ageMapping = new HashMap<Character, Long>();
    static {
      ageMapping.put('S', SEC_TO_MSEC);
      ageMapping.put('H', SEC_TO_MSEC * 3600);
      ageMapping.put('D', SEC_TO_MSEC * 3600 * 24);
      ageMapping.put('W', SEC_TO_MSEC * 3600 * 24 * 7);
      ageMapping.put('M', SEC_TO_MSEC * 3600 * 24 * 30L);
      ageMapping.put('Y', SEC_TO_MSEC * 3600 * 24 * 365L);
    }

    protected List<PolicyAction> actions;
    protected long time;
    /**
     * Unless configured otherwise, a rule matches files whose modification age is greater than the
     * time.
     */
    private Operator op = Operator.GT;
    private RuleType ruleType = RuleType.MTIME;
    private Element nodeRuleElement;

    /**
     * Actions are cloned one by one, but the DOM element is shared, so clones update the same
     * result attribute.
     */
    TimeBasedRule(TimeBasedRule timeRule) {
        this.actions = new ArrayList<PolicyAction>();
        for (PolicyAction action : timeRule.actions) {
            this.actions.add(action.cloneAction());
        }
        this.time = timeRule.time;
        this.op = timeRule.op;
        this.ruleType = timeRule.ruleType;
        this.nodeRuleElement = timeRule.nodeRuleElement;
    }

    /**
     * A null or empty operator keeps GT. Only "gt" or "lt" are accepted after trimming, and the
     * comparison is case-sensitive.
     */
    TimeBasedRule(String strAge, String operator, RuleType ruleType, Element nodeRuleElement) {
        this.time = parseAge(strAge);
        if (null != operator && !operator.isEmpty()) {
            operator = operator.trim();
            if (operator.equals("gt")) {
                this.op = Operator.GT;
            } else if (operator.equals("lt")) {
                this.op = Operator.LT;
            } else {
                throw new IllegalArgumentException("Invalid operator " + operator +
                " configured. Allowed operators are 'gt' and 'lt' for age and atime tag");
            }
        }
        this.ruleType = ruleType;
        this.nodeRuleElement = nodeRuleElement;
    }

    /**
     * Leaves time at 0 and actions null until setPolicyActions is called.
     */
    TimeBasedRule(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    public long getTime() {
        return this.time;
    }

    @VisibleForTesting
    static long parseAge(String strAge) {
        if (null == strAge || strAge.trim().isEmpty()) {
            return 0;
        }
        String strAgeOrig = strAge;
        strAge = strAge.toUpperCase().trim();

        int len = strAge.length();
        int offset = 0;
        long age = 0;
        int startOffset = 0;
        while (offset < len) {

          char charAtOffset = strAge.charAt(offset);
          if (charAtOffset >= '0' && charAtOffset <= '9') {
            /* yet another digit */
            offset++;
            continue;
          }

          Long factor = ageMapping.get(charAtOffset);
          if (factor == null) {
            /* invalid or unsupported units character. */
            throw new IllegalArgumentException("Invalid age " + strAgeOrig +
                " configured. Unexpected character '" + charAtOffset + "' in age");
          }

          // No digits since the start or the previous unit.
          if (startOffset >= offset) {
            /* two consecutive units - so throw error */
            throw new IllegalArgumentException(
                "Invalid age " + strAgeOrig + " configured.");
          }

          try {
            age += factor * Long.parseLong(strAge.substring(startOffset, offset));
            ++offset;
            startOffset = offset;
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                "Invalid age " + strAgeOrig + " configured.", nfe);
          }
        }

        // Whatever follows the last unit letter.
        strAge = strAge.substring(startOffset);

        // trailing digits without a unit are taken as days
        if (!strAge.isEmpty()) {
          try {
            age += ageMapping.get('D') * Long.parseLong(strAge);
          } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(
                "Invalid age " + strAgeOrig + " configured.", nfe);
          }
        }

        return age;
    }

    @Override
    public boolean match(FileStatus fileStatus) throws Exception {
        if (ruleType == RuleType.MANUAL) {
            return true;
        }

        long currentTime = System.currentTimeMillis();
        long elapsedTime = 0;
        if (ruleType == RuleType.MTIME) {
          // modification Time
          elapsedTime = currentTime - fileStatus.getModificationTime();
        } else {
          // access Time
          elapsedTime = currentTime - fileStatus.getAccessTime();
        }

        if (op ==  Operator.LT && (elapsedTime < this.time)) {
            // match rule if access time is less than configured time for lt operator
            if (LOG.isDebugEnabled()) {
                LOG.debug("File " + fileStatus.getPath() + " - Current "
                        + ((ruleType == RuleType.MTIME) ? " age " : " access time ")
                        + elapsedTime
                        + " ms. is less than configured time " + this.time
                        + " ms.");
            }
            updateStatusForElement(true);
            return true;
        } else if (op ==  Operator.GT && (elapsedTime > this.time)) {
            // match rule if file age or access time is greater than configured time for gt operator
            if (LOG.isDebugEnabled()) {
                LOG.debug("File " + fileStatus.getPath() + " - Current "
                        + ((ruleType == RuleType.MTIME) ? " age " : " access time ")
                        + elapsedTime
                        + " ms. is greater than configured time " + this.time
                        + " ms.");
            }
            updateStatusForElement(true);
            return true;
        }
        updateStatusForElement(false);
        return false;
    }

    /**
     * Empty becomes OK or NOK; NOK plus an accepted file, or OK plus a rejected one, becomes POK;
     * POK never changes. An absent DOM attribute reads as an empty string, hence the blank check.
     */
    private void updateStatusForElement(boolean accepted) {
        if (nodeRuleElement == null) {
            return;
        }
        String result = nodeRuleElement.getAttribute("result");
        if ("NOK".equals(result)) {
            if (accepted) {
                nodeRuleElement.setAttribute("result", "POK");
            }
        } else if ("OK".equals(result)) {
            if (!accepted) {
                nodeRuleElement.setAttribute("result", "POK");
            }
        } else if (result == null || result.trim().isEmpty()) {
            nodeRuleElement.setAttribute("result", (accepted) ? "OK" : "NOK");
        }
    }

    public static void main(String[] args) {
        // The parsed value is discarded.
        parseAge("1y2d");
    }

    @Override
    public String toString() {
        // Shows the time in milliseconds but not the rule type.
        return "Rule [age:" + this.time + " ms. , "
                + ((actions != null) ? actions.toString() : "")
                + " , operator: " + op + "]";
    }

    @Override
    public PolicyRule cloneRule() {

        return new TimeBasedRule(this);
    }

    @Override
    public List<PolicyAction> getPolicyActions() {
        return actions;
    }

    @Override
    public void setPolicyActions(List<PolicyAction> actions) {
        this.actions = actions;
    }

}
