/*
 * Checks, for each action type, which paths it collects, what act changes in the namespace, the
 * audit lines and XML results for DELETE, which parameters are refused, and parseAge arithmetic.
 */
package com.huawei.hadoop.hdfs.datamovement.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.hadoop.hdfs.datamovement.AutoDataMovementAuditLogger;
import com.huawei.hadoop.hdfs.datamovement.policy.TimeBasedRule.RuleType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each action runs as the program joins it: built by PolicyActionFactory, handed files by a
 * TimeBasedRule (older than 30 days) of a policy on /data in a PolicyNode tree.
 */
public class PolicyActionsTest {

  private static final long DAY = 24 * 3600 * 1000L;

  @TempDir
  java.nio.file.Path ns;

  private Configuration conf;
  private FileSystem fs;

  @BeforeEach
  void setUp() throws Exception {
    conf = namespace(ns);
    fs = FileSystem.get(conf);
  }

  /**
   * The MOVE test builds a second Configuration over an empty directory so that the mover finds no
   * files.
   */
  private static Configuration namespace(java.nio.file.Path dir) {
    Configuration configuration = new Configuration();
    configuration.set("dfs.namenode.name.dir", dir.toString());
    return configuration;
  }

  private Path file(String path, int daysOld) throws Exception {
    java.nio.file.Path local = ns.resolve(path.substring(1));
    Files.createDirectories(local.getParent());
    Files.write(local, new byte[] {1});
    // Only the modification time is set, which is what the MTIME rule compares.
    Files.setLastModifiedTime(local,
        FileTime.fromMillis(System.currentTimeMillis() - daysOld * DAY));
    return new Path(path);
  }

  private FileStatus status(Path path) throws Exception {
    // The first match of a literal path is that file's status.
    return fs.globStatus(path, PolicyNode.DUMMY_FILTER)[0];
  }

  private PolicyAction match(PolicyAction action, Element tag)
      throws Exception {
    TimeBasedRule rule = new TimeBasedRule("30d", "gt", RuleType.MTIME, tag);
    rule.setPolicyActions(Collections.singletonList(action));
    // The list that matchPolicy fills goes unused, because the test reads the paths from the very
    // action it passed in.
    PolicyNode root = new PolicyNode("", false);
    root.addPolicy("/data", null,
        Collections.<PolicyRule>singletonList(rule), false);
    root.matchPolicy(new ArrayList<PolicyAction>(), fs);
    return action;
  }

  private PolicyAction match(String type, Map<String, String> params)
      throws Exception {
    // Parameters go straight to initParamsFromConfig, without the type entry that PolicyParser
    // also puts in.
    PolicyAction action = PolicyActionFactory.getPolicyAction(type, conf, fs);
    action.initParamsFromConfig(params);
    return match(action, null);
  }

  @Test
  void markSetsTierAndSkipsFilesAlreadyOnIt() throws Exception {
    Path old = file("/data/old", 60);
    Path cold = file("/data/cold", 60);
    file("/data/new", 0);
    fs.setStoragePolicy(cold, "COLD");

    // Lower-case "cold" is accepted. /data/cold is already on COLD and /data/new is 0 days old, so
    // only /data/old is collected.
    PolicyAction action = match("MARK", Map.of("targettier", "cold"));
    assertEquals(List.of(old), action.getPathsToActOn());
    assertTrue(action.act());
    assertEquals(2, status(old).getStoragePolicy());
  }

  @Test
  void moveSetsTierAndRevertsWhenMoverFails(@TempDir java.nio.file.Path empty)
      throws Exception {
    Path old = file("/data/old", 60);
    // After a successful MOVE the redo folder under /system/datamovement is left empty.
    assertTrue(match("MOVE", Map.of("targettier", "COLD")).act());
    assertEquals(2, status(old).getStoragePolicy());
    assertEquals(0, Files.list(ns.resolve("system/datamovement")).count());

    // The mover looks for the files in a namespace that lacks them.
    PolicyAction move = PolicyActionFactory.getPolicyAction("MOVE",
        namespace(empty), fs);
    move.initParamsFromConfig(Map.of("targettier", "WARM"));
    // The failing mover makes act return false, and the file still reads policy 2, the value from
    // the first MOVE.
    assertFalse(match(move, null).act());
    assertEquals(2, status(old).getStoragePolicy());
  }

  @Test
  void setReplSetsReplicationAndSkipsFilesAlreadyAtIt() throws Exception {
    Path old = file("/data/old", 60);
    Path two = file("/data/two", 60);
    fs.setReplication(two, (short) 2);

    // The padded value " 2 " is accepted. /data/two is already at replication 2, so it is not
    // collected.
    PolicyAction action = match("SET_REPL", Map.of("replcount", " 2 "));
    assertEquals(List.of(old), action.getPathsToActOn());
    assertTrue(action.act());
    assertEquals(2, status(old).getReplication());
  }

  @Test
  void moveToFolderRenamesIntoTargetAndFailsWithoutIt() throws Exception {
    file("/data/old", 60);
    Files.createDirectories(ns.resolve("archive"));
    assertTrue(match("MOVE_TO_FOLDER", Map.of("target", "/archive")).act());
    assertTrue(Files.exists(ns.resolve("archive/old")));
    assertFalse(Files.exists(ns.resolve("data/old")));

    file("/data/other", 60);
    // By this point /data/old has moved to /archive, so only /data/other is collected. With no
    // /missing folder act fails and the file stays in place.
    assertFalse(match("MOVE_TO_FOLDER", Map.of("target", "/missing")).act());
    assertTrue(Files.exists(ns.resolve("data/other")));
  }

  @Test
  void setNodeLabelRecordsExpression() throws Exception {
    file("/data/old", 60);
    assertTrue(match("SET_NODE_LABEL", Map.of("expression", "fast&&ssd")).act());
    // The expression is read back from the user-defined file attribute hdfs.labelExpression as
    // UTF-8 bytes.
    assertEquals("fast&&ssd", new String((byte[]) Files.getAttribute(
        ns.resolve("data/old"), "user:hdfs.labelExpression"),
        StandardCharsets.UTF_8));
  }

  @Test
  void deleteRecordsResultsAndAuditsEveryPath() throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .newDocument();
    Element tag = doc.createElement("tag");
    Element element = doc.createElement("action");
    file("/data/old", 60);
    file("/data/gone", 60);
    file("/data/new", 0);
    PolicyAction action = PolicyActionFactory.getPolicyAction("DELETE", conf, fs);
    action.setXmlElement(element);
    // Matching collects /data/old and /data/gone, both 60 days old, but not /data/new. Deleting
    // gone locally afterwards makes its delete fail.
    match(action, tag);
    Files.delete(ns.resolve("data/gone"));

    List<String> audit = new ArrayList<String>();
    // Audit lines are captured through a handler on the java.util.logging logger that has the
    // audit class's name.
    Logger logger = Logger.getLogger(AutoDataMovementAuditLogger.class.getName());
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        audit.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    logger.addHandler(handler);
    try {
      assertFalse(action.act());
    } finally {
      // Removing the handler in finally stops it from collecting lines during later tests.
      logger.removeHandler(handler);
    }

    assertFalse(Files.exists(ns.resolve("data/old")));
    assertTrue(Files.exists(ns.resolve("data/new")));
    // The rule writes its result on the tag element, while total and failed go on the action
    // element.
    assertEquals("POK", tag.getAttribute("result"));
    assertEquals("2", element.getAttribute("total"));
    assertEquals("1", element.getAttribute("failed"));
    // The audit lines follow the order of the collected paths, gone before old.
    assertEquals(List.of(
        "allowed=false cmd=DELETE src=/data/gone dst=null details=Unable to delete /data/gone",
        "allowed=true cmd=DELETE src=/data/old dst=null details=null"), audit);
  }

  @Test
  void actionsRefuseInvalidParameters() {
    // Each row holds an action, a parameter name and a value. The rows cover LAZY_PERSIST as a
    // tier, tier in place of targettier, an unknown tier, a non-numeric count, an empty target,
    // and label in place of expression.
    String[][] refused = {
        {"MARK", "targettier", "LAZY_PERSIST"}, {"MARK", "tier", "COLD"},
        {"MOVE", "targettier", "FROZEN"}, {"SET_REPL", "replcount", "two"},
        {"MOVE_TO_FOLDER", "target", ""}, {"SET_NODE_LABEL", "label", "x"}};
    for (String[] params : refused) {
      PolicyAction action = PolicyActionFactory.getPolicyAction(params[0], conf, fs);
      assertThrows(IllegalArgumentException.class,
          () -> action.initParamsFromConfig(Map.of(params[1], params[2])),
          params[0]);
    }
    // An unknown type gives null rather than an exception.
    assertNull(PolicyActionFactory.getPolicyAction("COPY", conf, fs));
  }

  @Test
  void parseAgeSumsUnitsAndRefusesMalformedAges() {
    // 10 days is 864,000,000 ms and 12 hours is 43,200,000 ms, so the sum is 907,200,000 ms.
    assertEquals(10 * DAY + 12 * 3600 * 1000L, TimeBasedRule.parseAge("10d12h"));
    // A trailing number with no unit counts as days, so 1W5 is 7 + 5 = 12 days.
    assertEquals(7 * DAY + 5 * DAY, TimeBasedRule.parseAge("1W5"));
    // m counts 30 days and Y counts 365.
    assertEquals(30 * DAY + 365 * DAY, TimeBasedRule.parseAge("1m1Y"));
    // Blank input gives 0.
    assertEquals(0, TimeBasedRule.parseAge(" "));
    // These are refused: a unit with no number, a unit straight after another unit, and the
    // unknown unit x.
    for (String age : new String[] {"d", "1dh", "5x"}) {
      assertThrows(IllegalArgumentException.class,
          () -> TimeBasedRule.parseAge(age), age);
    }
  }
}
