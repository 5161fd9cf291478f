package com.huawei.hadoop.hdfs.datamovement;

import com.huawei.hadoop.hdfs.datamovement.policy.PolicyAction;
import com.huawei.hadoop.hdfs.datamovement.policy.PolicyParser;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.w3c.dom.Document;

/**
 * Runs a policy file against HDFS: matches every policy against the namespace, runs the actions
 * that collected paths, and prints the policy XML with the results they recorded.
 */
public class HDFSAutoDataMovementTool {

  /**
   * HDFS folder of the redo files that MOVE writes before it changes storage policies.
   */
  public static final String DATAMOVEMENT_SYSTEM_PATH = "/system/datamovement";

  public static void main(String[] args) throws TransformerException {
    System.exit(run(args, new Configuration(), System.out));
  }

  /**
   * Returns 0 when every action succeeded and 1 when one failed. A missing argument, an invalid
   * policy file or a namespace that cannot be read gives 2, and nothing is acted on.
   */
  static int run(String[] args, Configuration conf, PrintStream out)
      throws TransformerException {
    if (args.length != 1) {
      System.err.println("Usage: HDFSAutoDataMovementTool <policy file>");
      return 2;
    }
    Document doc;
    List<PolicyAction> actions = new ArrayList<PolicyAction>();
    try {
      FileSystem fs = FileSystem.get(conf);
      doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new File(args[0]));
      PolicyParser.parse(doc.getDocumentElement(), conf, fs)
          .matchPolicy(actions, fs);
    } catch (Exception e) {
      System.err.println(e.getMessage());
      return 2;
    }

    boolean success = true;
    for (PolicyAction action : actions) {
      success &= action.act();
    }
    TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(doc), new StreamResult(out));
    out.println();
    return success ? 0 : 1;
  }
}
