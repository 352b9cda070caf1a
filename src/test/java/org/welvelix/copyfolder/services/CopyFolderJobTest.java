package org.welvelix.copyfolder.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;

import javax.jcr.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Scheduler;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.Launcher;
import org.welvelix.services.jcr.RepositoryService;

/**
 * Boots the container from the add-on's configuration.xml as the launcher does, and runs the job
 * on folders and an index file written here.
 */
class CopyFolderJobTest {
  /**
   * Arrays.toString of the four rights in PermissionType.ALL, as tree prints a permission; the
   * tests expect it wherever an index line grants "write".
   */
  private static final String ALL = "=[read, add_node, set_property, remove]";

  /**
   * Expected first on every folder that has index lines: tree prints permissions in TreeMap order,
   * and "*:/platform/administrators" sorts before "*:/platform/users" and "*:/sales".
   */
  private static final String ADMINISTRATORS = " *:/platform/administrators" + ALL;

  @TempDir
  Path dir;

  private Path source;

  /**
   * The properties must be set before Launcher.boot, which reads organization.groups itself and
   * fills ${...} settings from system properties. The group list makes a keyword search for
   * "staff" find both /staff and /spaces/staff, while "nobody" finds none.
   */
  private Scheduler boot(String index, String cronExpression) throws Exception {
    source = Files.createDirectories(dir.resolve("source"));
    System.setProperty("copyfolder.sourceFolder", source.toString());
    System.setProperty("copyfolder.targetFolder", "/Groups/docs");
    System.setProperty("copyfolder.index", Files.writeString(dir.resolve("index.csv"), index).toString());
    System.setProperty("copyfolder.cronExpression", cronExpression);
    System.setProperty("organization.groups", "/platform/administrators,/platform/users,/sales,/staff,/spaces/staff");
    return Launcher.boot();
  }

  private static Path write(Path file, String content) throws Exception {
    Files.createDirectories(file.getParent());
    return Files.writeString(file, content);
  }

  private static void run() throws Exception {
    // Runs the job on this thread with a null context and no Quartz, so its result is in the
    // repository when the call returns.
    new CopyFolderJob().execute(null);
  }

  private static RepositoryService repository() {
    // The repository of the current container, that is, of the latest boot.
    return (RepositoryService) ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(RepositoryService.class);
  }

  private static List<String> tree() {
    // One line per node, depth first in name order, with jcr:content folded into its file's line.
    return repository().tree("collaboration");
  }

  private static String content(String path) throws Exception {
    Node file = (Node) repository().getDefaultRepository().login("collaboration").getItem(path);
    return file.getNode("jcr:content").getProperty("jcr:data").getString();
  }

  @Test
  void quartzRunsTheConfiguredImportAndTheJobRefusesWithoutSourceFolder() throws Exception {
    write(dir.resolve("source/a.txt"), "a");
    // Fires every second; boot leaves the scheduler unstarted until the next line.
    Scheduler scheduler = boot("", "* * * * * ?");
    try {
      scheduler.start();
      // Polls at most 100 times 100 ms, about ten seconds, until the first run has put nodes in
      // the workspace.
      for (int i = 0; i < 100 && tree().isEmpty(); i++) {
        Thread.sleep(100);
      }
    } finally {
      // shutdown(true) waits for a running job to finish, so the assertions see a complete run.
      scheduler.shutdown(true);
    }
    assertTrue(tree().contains("/Groups/docs/a.txt nt:file title=\"a.txt\" mime=text/plain size=1 versions=1"), tree().toString());

    // A fresh boot without the source folder setting; the job, run directly, must then throw.
    System.clearProperty("copyfolder.sourceFolder");
    Launcher.boot();
    assertThrows(RuntimeException.class, CopyFolderJobTest::run);
  }

  @Test
  void importsFoldersAndFilesUnderCleanedNamesAndSkipsAnUnreadableFile() throws Exception {
    // Midnight only, and the scheduler is never started, so the job runs only through run().
    boot("", "0 0 0 * * ?");
    write(source.resolve("Mes Été/Note 1.txt"), "hello world");
    write(source.resolve("Mes Été/data.bin"), "xyz");
    // A link to a missing file cannot be read; the expected tree has no broken.txt while its
    // siblings still come in.
    Files.createSymbolicLink(source.resolve("Mes Été/broken.txt"), dir.resolve("nowhere"));
    run();
    // The names are those of the stub's Utils.cleanString: "Mes Été" loses its accent and its
    // space becomes "-", giving Mes-Ete. exo:title keeps the name on disk. Size counts bytes, 11
    // for "hello world".
    assertEquals(List.of("/Groups nt:folder title=\"Groups\"",
                         "/Groups/docs nt:folder title=\"docs\"",
                         "/Groups/docs/Mes-Ete nt:folder title=\"Mes Été\"",
                         "/Groups/docs/Mes-Ete/Note-1.txt nt:file title=\"Note 1.txt\" mime=text/plain size=11 versions=1",
                         "/Groups/docs/Mes-Ete/data.bin nt:file title=\"data.bin\" mime=application/octet-stream size=3 versions=1"),
                 tree());
    assertEquals("hello world", content("/Groups/docs/Mes-Ete/Note-1.txt"));
  }

  @Test
  void reRunReloadsAChangedFileAndLeavesAnUnchangedOne() throws Exception {
    boot("", "0 0 0 * * ?");
    Path changed = write(source.resolve("changed.txt"), "old");
    write(source.resolve("same.txt"), "same");
    run();
    write(changed, "new content");
    // One second ahead, so the second run sees the file newer than the first import even where
    // file times are coarse.
    Files.setLastModifiedTime(changed, FileTime.from(Instant.now().plusSeconds(1)));
    run();
    // Only the changed file gains a second version; same.txt keeps size 4 and one version.
    assertEquals(List.of("/Groups nt:folder title=\"Groups\"",
                         "/Groups/docs nt:folder title=\"docs\"",
                         "/Groups/docs/changed.txt nt:file title=\"changed.txt\" mime=text/plain size=11 versions=2",
                         "/Groups/docs/same.txt nt:file title=\"same.txt\" mime=text/plain size=4 versions=1"),
                 tree());
    assertEquals("new content", content("/Groups/docs/changed.txt"));
    assertEquals("same", content("/Groups/docs/same.txt"));
  }

  @Test
  void foldersGetTheGroupsOfTheirIndexLinesAndUnknownOrAmbiguousGroupsAreReported() throws Exception {
    // A header, a blank line, "WRITE" in capitals, a second users line with "owner", an /a line
    // without rights, an unknown group for /b, and ambiguous staff beside users for /c; /d has no
    // line.
    boot("Folder;Group;Rights\n\n/a;users;read\n/a;sales;WRITE\n/a;users;owner\n/a;staff\n/b;nobody;read\n/c;staff;read\n/c;users;write\n", "0 0 0 * * ?");
    write(source.resolve("a/x.txt"), "x");
    write(source.resolve("b/y.txt"), "y");
    write(source.resolve("c/z.txt"), "z");
    write(source.resolve("d/w.txt"), "w");
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    // The messages are read from System.err, swapped for a buffer and restored in finally so later
    // output reaches the console.
    System.setErr(new PrintStream(log, true));
    try {
      run();
    } finally {
      System.setErr(err);
    }
    List<String> tree = tree();
    // users stays at read despite the owner line, WRITE gives sales every right, and
    // administrators come in though no line names them.
    assertTrue(tree.contains("/Groups/docs/a nt:folder title=\"a\"" + ADMINISTRATORS + " *:/platform/users=[read] *:/sales" + ALL), tree.toString());
    assertTrue(tree.contains("/Groups/docs/b nt:folder title=\"b\"" + ADMINISTRATORS), tree.toString());
    // The ambiguous staff line is dropped and users write gives every right; z.txt below is still
    // imported.
    assertTrue(tree.contains("/Groups/docs/c nt:folder title=\"c\"" + ADMINISTRATORS + " *:/platform/users" + ALL), tree.toString());
    assertTrue(tree.contains("/Groups/docs/d nt:folder title=\"d\""), tree.toString());
    assertTrue(tree.contains("/Groups/docs/c/z.txt nt:file title=\"z.txt\" mime=text/plain size=1 versions=1"), tree.toString());
    assertTrue(log.toString().contains("Group with name nobody do not exists"), log.toString());
    assertTrue(log.toString().contains("Group with name staff return more than one group"), log.toString());
    // The /a line without rights is not reported; only the two bad groups are, with the right in
    // capitals.
    assertTrue(log.toString().contains("Permissions with error : {/b=[[nobody,READ]], /c=[[staff,READ]]}"), log.toString());
  }

  @Test
  void aReRunAppliesAChangedIndexLineToAFolderWithUnchangedFiles() throws Exception {
    boot("Folder;Group;Rights\n/a;users;read\n", "0 0 0 * * ?");
    write(source.resolve("a/x.txt"), "x");
    run();
    // Same folder and unchanged file, new right: the re-run must still rewrite the folder's
    // permissions.
    Files.writeString(dir.resolve("index.csv"), "Folder;Group;Rights\n/a;users;write\n");
    run();
    assertTrue(tree().contains("/Groups/docs/a nt:folder title=\"a\"" + ADMINISTRATORS + " *:/platform/users" + ALL), tree().toString());
  }

  @Test
  void aFolderWithTwoIgnoredGroupsKeepsItsOtherPermissionsAndItsContent() throws Exception {
    boot("Folder;Group;Rights\n/a;nobody;read\n/a;staff;write\n/a;users;read\n", "0 0 0 * * ?");
    write(source.resolve("a/x.txt"), "x");
    run();
    assertEquals(List.of("/Groups nt:folder title=\"Groups\"",
                         "/Groups/docs nt:folder title=\"docs\"",
                         "/Groups/docs/a nt:folder title=\"a\"" + ADMINISTRATORS + " *:/platform/users=[read]",
                         "/Groups/docs/a/x.txt nt:file title=\"x.txt\" mime=text/plain size=1 versions=1"),
                 tree());
  }

  @Test
  void aFolderWhosePathRepeatsTheSourceFolderGetsItsOwnIndexLine() throws Exception {
    // The folder path repeats the absolute source path under /archive, such as
    // /archive/tmp/x/source when the temp folder is /tmp/x.
    String nested = "/archive" + dir.resolve("source");
    boot("Folder;Group;Rights\n/archive;users;read\n" + nested + ";sales;read\n", "0 0 0 * * ?");
    // substring(1) drops the leading "/", since resolving an absolute path would replace source
    // instead of going under it.
    Files.createDirectories(source.resolve(nested.substring(1)));
    run();
    List<String> tree = tree();
    assertTrue(tree.contains("/Groups/docs/archive nt:folder title=\"archive\"" + ADMINISTRATORS + " *:/platform/users=[read]"), tree.toString());
    // The innermost folder, named source, must take its own sales line, not the users line of
    // /archive.
    assertTrue(tree.stream().anyMatch(line -> line.endsWith(" title=\"source\"" + ADMINISTRATORS + " *:/sales=[read]")), tree.toString());
  }
}
