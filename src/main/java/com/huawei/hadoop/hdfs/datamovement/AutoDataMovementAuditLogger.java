package com.huawei.hadoop.hdfs.datamovement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes one audit line per path and action, whether the operation was allowed or not.
 */
public final class AutoDataMovementAuditLogger {

  private static final Log LOG = LogFactory
      .getLog(AutoDataMovementAuditLogger.class);

  private AutoDataMovementAuditLogger() {
  }

  public static void logAuditEvent(boolean allowed, String details,
      String cmd, String src, String dst) {
    LOG.info("allowed=" + allowed + " cmd=" + cmd + " src=" + src + " dst="
        + dst + " details=" + details);
  }
}
