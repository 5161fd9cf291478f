/*
 * Contract for a rule that decides per file whether it matches, carries the actions to run on
 * matches, and can copy itself.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.List;

import org.apache.hadoop.fs.FileStatus;

public interface PolicyRule {
    List<PolicyAction> getPolicyActions();
    void setPolicyActions(List<PolicyAction> actions);
    public boolean match(FileStatus fileStatus) throws Exception;
    public PolicyRule cloneRule();
}
