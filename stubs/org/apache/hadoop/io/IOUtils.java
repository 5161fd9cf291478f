/*
 * Stand-in for Hadoop's IOUtils: only the member this project calls. It is not the Apache Hadoop
 * class.
 */
package org.apache.hadoop.io;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

  /**
   * Closes the stream, ignoring null and any IOException.
   */
  public static void closeStream(Closeable stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      // nothing to do: the caller has no use for a failed close
    }
  }
}
