/**
 * Marks the policy package as private and its interfaces as unstable.
 */
@InterfaceAudience.Private
@InterfaceStability.Unstable
package com.huawei.hadoop.hdfs.datamovement.policy;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
