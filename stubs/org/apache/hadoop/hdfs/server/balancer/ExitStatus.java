/*
 * Stand-in for the exit codes of HDFS's balancer and mover: only the members this project calls.
 * It is not the Apache Hadoop class.
 */
package org.apache.hadoop.hdfs.server.balancer;

public enum ExitStatus {
  SUCCESS(0), ILLEGAL_ARGUMENTS(-1);

  private final int code;

  ExitStatus(int code) {
    this.code = code;
  }

  public int getExitCode() {
    return code;
  }

  /**
   * The name of the constant with this code, or the code itself when no constant has it.
   */
  public static String getExitStatusAsString(int code) {
    for (ExitStatus status : values()) {
      if (status.code == code) {
        return status.name();
      }
    }
    return String.valueOf(code);
  }
}
