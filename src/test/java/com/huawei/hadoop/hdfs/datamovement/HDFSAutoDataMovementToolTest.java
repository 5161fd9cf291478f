/*
 * Runs HDFSAutoDataMovementTool.run end to end against a namespace kept in a temporary local
 * directory that dfs.namenode.name.dir names. Helpers create files with chosen modification and
 * access ages, write the policy XML into a second directory, capture the printed document, and
 * read back file statuses or the list of remaining files. The tests cover exit codes, the three
 * kinds of rule, exclusions and child policies, idempotent policies, and refusal of invalid policy
 * files.
 */
package com.huawei.hadoop.hdfs.datamovement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool on policy files against a namespace in a temporary directory.
 */
public class HDFSAutoDataMovementToolTest {

  /**
   * One day is 86,400,000 ms; the long literal keeps daysModified * DAY in long arithmetic.
   */
  private static final long DAY = 24 * 3600 * 1000L;
  private static final String DELETE = "<action type='DELETE'/>";
  private static final String OLDER_THAN_30D =
      "<tag name='age' attribute='30d' operator='gt'/>";

  /**
   * This is the namespace root: an HDFS path /a/b is the local file ns/a/b, which file() and
   * files() rely on.
   */
  @TempDir
  java.nio.file.Path ns;

  @TempDir
  java.nio.file.Path work;

  private Configuration conf;
  private String output;

  @BeforeEach
  void setUp() {
    conf = new Configuration();
    conf.set("dfs.namenode.name.dir", ns.toString());
  }

  /**
   * Creates a file modified and accessed the given numbers of days ago.
   */
  private void file(String path, int daysModified, int daysAccessed)
      throws Exception {
    // substring(1) drops the leading slash, because resolve on an absolute path would leave ns
    // altogether.
    java.nio.file.Path local = ns.resolve(path.substring(1));
    Files.createDirectories(local.getParent());
    Files.write(local, new byte[] {1});
    long now = System.currentTimeMillis();
    // The null leaves the creation time unchanged. For example, daysModified=60 sets mtime to now
    // minus 5,184,000,000 ms.
    Files.getFileAttributeView(local, BasicFileAttributeView.class).setTimes(
        FileTime.fromMillis(now - daysModified * DAY),
        FileTime.fromMillis(now - daysAccessed * DAY), null);
  }

  private int run(String policies) throws Exception {
    java.nio.file.Path policyFile = work.resolve("policy.xml");
    // The fragments are wrapped in a root element. The same file name is reused, so each call
    // overwrites the previous policy.
    Files.writeString(policyFile, "<policies>" + policies + "</policies>");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int code = HDFSAutoDataMovementTool.run(
        new String[] {policyFile.toString()}, conf, new PrintStream(out, true));
    // The printed XML, including the result attributes that rules and actions set, is kept for the
    // assertions.
    output = out.toString(StandardCharsets.UTF_8);
    return code;
  }

  private FileStatus status(String path) throws Exception {
    // A literal path with an accept-all filter matches just that file, so [0] is its status.
    return FileSystem.get(conf).globStatus(new Path(path), p -> true)[0];
  }

  private List<String> files() throws Exception {
    List<String> files = new ArrayList<String>();
    try (Stream<java.nio.file.Path> walk = Files.walk(ns)) {
      // Only regular files are listed, not directories, and they are sorted so expected lists can
      // be written in path order.
      walk.filter(Files::isRegularFile).sorted()
          .forEach(p -> files.add("/" + ns.relativize(p)));
    }
    return files;
  }

  @Test
  void runsPolicyFileAndPrintsResults() throws Exception {
    file("/data/old", 60, 60);
    file("/data/new", 0, 0);
    // Only /data/old passes age gt 30d, so the MARK element gets total=1 failed=0. The test
    // expects the printed attributes in the order failed, targettier, total.
    assertEquals(0, run("<policy path='/data'><rule>" + OLDER_THAN_30D
        + "<action type='MARK' targettier='COLD'/></rule></policy>"));
    assertTrue(output.contains("result=\"POK\""), output);
    assertTrue(output.contains("failed=\"0\" targettier=\"COLD\" total=\"1\""),
        output);
    // The test expects COLD to read back as policy id 2; the new file keeps 0, meaning none set.
    assertEquals(2, status("/data/old").getStoragePolicy());
    assertEquals(0, status("/data/new").getStoragePolicy());

    // A tagless rule selects every file, and moving into a folder that does not exist fails. The
    // exit code is 1, not 2, because the policy file itself is valid.
    assertEquals(1, run("<policy path='/data'><rule>"
        + "<action type='MOVE_TO_FOLDER' target='/missing'/></rule></policy>"));
  }

  @Test
  void rulesSelectFilesByAgeAccessTimeOrAll() throws Exception {
    file("/gt/old", 60, 0);
    file("/gt/new", 0, 0);
    file("/lt/old", 60, 0);
    file("/lt/new", 0, 0);
    file("/atime/read", 60, 0);
    file("/atime/unread", 0, 60);
    file("/manual/new", 0, 0);
    // /gt deletes only the 60-day-old file, and /lt with operator lt deletes the new one instead.
    // /atime, which has no operator, deletes unread, whose access time is 60 days old, and keeps
    // read. /manual has no tag and deletes everything, which leaves exactly the expected list.
    assertEquals(0, run("<policy path='/gt'><rule>" + OLDER_THAN_30D + DELETE
        + "</rule></policy><policy path='/lt'><rule>"
        + "<tag name='age' attribute='30d' operator='lt'/>" + DELETE
        + "</rule></policy><policy path='/atime'><rule>"
        + "<tag name='atime' attribute='30d'/>" + DELETE
        + "</rule></policy><policy path='/manual'><rule>" + DELETE
        + "</rule></policy>"));
    assertEquals(List.of("/atime/read", "/gt/new", "/lt/old"), files());
  }

  @Test
  void exclusionsAndChildPoliciesKeepFilesFromPolicy() throws Exception {
    file("/data/keep1", 60, 60);
    file("/data/sub/one", 60, 60);
    file("/data/sub/two", 60, 60);
    file("/data/child/old", 60, 60);
    file("/data/child/new", 0, 0);
    assertEquals(0, run("<policy path='/data'>"
        + "<exclude path='/data/keep*'/><exclude path='/data/sub/one'/>"
        + "<rule>" + DELETE + "</rule></policy><policy path='/data/child'>"
        + "<rule>" + OLDER_THAN_30D + DELETE + "</rule></policy>"));
    // The keep* glob saves /data/keep1 and the literal exclusion saves /data/sub/one, while
    // /data/sub/two is deleted. /data/child follows its own policy, so its new file survives the
    // parent's tagless rule.
    assertEquals(List.of("/data/child/new", "/data/keep1", "/data/sub/one"),
        files());
  }

  @Test
  void idempotentPolicyAppliesEveryMatchingRule() throws Exception {
    file("/idempotent/x", 0, 0);
    file("/first/x", 0, 0);
    // The shared string closes the policy element itself, so both policies get the same two
    // tagless rules.
    String rules = "<rule><action type='SET_REPL' replcount='2'/></rule>"
        + "<rule><action type='MARK' targettier='COLD'/></rule></policy>";
    assertEquals(0, run("<policy path='/idempotent' idempotent='true'>" + rules
        + "<policy path='/first'>" + rules));
    // Under idempotent=true both rules apply, giving replication 2 and COLD. /first applies only
    // its first matching rule, so it gets replication 2 but keeps storage policy 0.
    assertEquals(2, status("/idempotent/x").getReplication());
    assertEquals(2, status("/idempotent/x").getStoragePolicy());
    assertEquals(2, status("/first/x").getReplication());
    assertEquals(0, status("/first/x").getStoragePolicy());
  }

  @Test
  void invalidPolicyFileIsRefusedBeforeAnyAction() throws Exception {
    file("/data/x", 0, 0);
    // System.err is swapped to capture run's messages and is restored in finally for later tests.
    PrintStream stderr = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      assertEquals(2, HDFSAutoDataMovementTool.run(new String[0], conf,
          System.out));
      // Each invalid second policy follows a valid DELETE policy on /data. Exit code 2 and the
      // surviving /data/x show the file is refused before that valid policy acts. Here ge is not
      // an accepted operator and size is not an accepted tag.
      for (String rule : new String[] {"<action type='COPY'/>",
          "<tag name='age' attribute='1d' operator='ge'/>" + DELETE,
          "<tag name='size' attribute='1d'/>" + DELETE}) {
        assertEquals(2, run("<policy path='/data'><rule>" + DELETE
            + "</rule></policy><policy path='/other'><rule>" + rule
            + "</rule></policy>"));
      }
    } finally {
      System.setErr(stderr);
    }
    assertEquals(List.of("/data/x"), files());
    String messages = err.toString(StandardCharsets.UTF_8);
    assertTrue(messages.contains("Usage"), messages);
    assertTrue(messages.contains("Invalid action type COPY"), messages);
    assertTrue(messages.contains("Invalid operator ge"), messages);
    assertTrue(messages.contains("Invalid tag size"), messages);
  }
}
