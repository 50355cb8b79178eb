/*
 * Runs each version goal against the scratch repository and checks the poms, branches, tags and
 * pushes it leaves behind. mojo prepares a goal the way Maven would: it clears the static
 * executedGoals set, reads pom.xml and, when present, child/pom.xml into reactorProjects, and
 * makes the root the current project. Tests queue console answers with Scratch.answer before
 * execute, capture stdout to check messages, and read what reached origin through originFile. The
 * @After hook puts stdout back after every test.
 */
package com.calvatro.plugins.version;

import static com.calvatro.plugins.version.Scratch.answer;
import static com.calvatro.plugins.version.Scratch.git;
import static com.calvatro.plugins.version.Scratch.pom;
import static com.calvatro.plugins.version.Scratch.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Test;

/** Runs each goal as Maven joins it: the injected fields set, then execute(). */
public class VersionGoalsTest {
    /**
     * The same artifact is declared twice, once plain and once with the tests classifier at
     * another version, so the check must match two separate coordinates.
     */
    private static final String JUNIT = "  <dependencies>\n    <dependency><groupId>junit</groupId><artifactId>junit</artifactId>"
            + "<version>4.13.2</version></dependency>\n    <dependency><groupId>junit</groupId><artifactId>junit</artifactId>"
            + "<version>4.12</version><classifier>tests</classifier></dependency>\n  </dependencies>\n";

    /**
     * Runs even when an assertion fails mid-capture, so a later test never writes into a stale
     * buffer.
     */
    @After
    public void restoreOut() {
        Scratch.restoreOut();
    }

    private static <T extends AbstractVersionMojo> T mojo(T mojo) throws Exception {
        // executedGoals is static and shared across instances, so it is cleared for every new
        // goal; state from an earlier goal in the same JVM would otherwise carry over.
        Field executed = AbstractVersionMojo.class.getDeclaredField("executedGoals");
        executed.setAccessible(true);
        ((Set<?>) executed.get(null)).clear();
        mojo.reactorProjects = new ArrayList<>();
        // The root pom is read first, so reactorProjects.get(0) below is always the root; the
        // child is added only for two-module setups.
        for (String path : new String[] {"pom.xml", "child/pom.xml"}) {
            File file = new File(Scratch.DIR, path);
            if (file.exists()) {
                try (FileReader reader = new FileReader(file)) {
                    MavenProject project = new MavenProject(new MavenXpp3Reader().read(reader));
                    // The model alone has no location, so the file is set to tie each project to
                    // its pom on disk.
                    project.setFile(file);
                    mojo.reactorProjects.add(project);
                }
            }
        }
        mojo.project = mojo.reactorProjects.get(0);
        return mojo;
    }

    private static String originFile(String path) throws Exception {
        // Reads the file at origin's master tip, so it shows what was pushed rather than the
        // working copy.
        return git("--git-dir=" + Scratch.ORIGIN, "show", "master:" + path);
    }

    /**
     * Returns the message of the RuntimeException that execute throws; a normal return fails the
     * test, and the final return is never reached because fail throws.
     */
    private static String checkFails(String versionFile) throws Exception {
        VersionCheck check = mojo(new VersionCheck());
        check.versionFile = versionFile;
        try {
            check.execute();
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail("version check passed");
        return null;
    }

    @Test
    public void checkMatchesListedDependenciesFromFileOrUrl() throws Exception {
        Scratch.reset(pom("1.0", "", JUNIT), null);
        // Each rule is a coordinate, a colon and a regex; "junit:junit:jar:tests::4\.12" splits at
        // its last colon into key "junit:junit:jar:tests:" and pattern "4\.12".
        Scratch.write("rules.txt", "# rules\njunit:junit:jar:4\\.13\\..*\njunit:junit:jar:tests::4\\.12\n");
        ByteArrayOutputStream out = Scratch.captureOut();
        VersionCheck check = mojo(new VersionCheck());
        check.versionFile = new File(Scratch.DIR, "rules.txt").getPath();
        check.execute();
        assertTrue(out.toString().contains("version check passed"));

        // Both rules fail, which shows versions are matched whole: "4\.1" would be found inside
        // "4.12" but does not match all of it.
        Scratch.write("bad.txt", "junit:junit:jar:4\\.12\njunit:junit:jar:tests::4\\.1\n");
        String error = checkFails(new File(Scratch.DIR, "bad.txt").getPath());
        assertTrue(error, error.contains("junit:junit:jar:4.13.2 is not in valid pattern list"));
        assertTrue(error, error.contains("junit:junit:jar:tests::4.12 is not in valid pattern list"));

        // Port 0 lets the system pick a free port; the served rule ends in CRLF, and the expected
        // message shows "5.*" without the carriage return.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rules", exchange -> {
            byte[] body = "junit:junit:jar:5.*\r\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            error = checkFails("http://127.0.0.1:" + server.getAddress().getPort() + "/rules");
            assertTrue(error, error.contains("junit:junit:jar:4.13.2 is not in valid pattern list:[\"5.*\"]"));
        } finally {
            server.stop(0);
        }
        assertEquals("versionFile param is required for version:check", checkFails(null));
    }

    @Test
    public void cleanDropsUnusedVersionPropertiesAndRepeatedDependenciesAndReleaseStillActsAfterIt() throws Exception {
        // junit.version is referenced, unused.version is not, ody.version is what release bumps,
        // and the literal 4.12 dependency repeats junit:junit.
        Scratch.reset(pom("1.0", "<junit.version>4.13.2</junit.version><unused.version>9</unused.version><ody.version>2.0.1</ody.version>",
                "  <dependencies>\n    <dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>${junit.version}</version></dependency>\n"
                        + "    <dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.12</version></dependency>\n  </dependencies>\n"),
                null);
        PomCleaner cleaner = mojo(new PomCleaner());
        VersionRelease release = mojo(new VersionRelease());
        // The cleaner runs first, and release must still find and bump ody.version in the pom that
        // was just rewritten.
        cleaner.execute();
        release.execute();
        // With the default pattern, 2.0.1 becomes 2.0.2 on origin.
        assertTrue(originFile("pom.xml").contains("<ody.version>2.0.2</ody.version>"));
        String pom = read("pom.xml");
        assertTrue(pom.contains("<junit.version>4.13.2</junit.version>"));
        assertFalse(pom.contains("unused.version"));
        assertFalse(pom.contains("4.12"));
    }

    @Test
    public void releaseBumpsOdyVersionByNumberOrDateAndPushes() throws Exception {
        Scratch.reset(pom("1.0", "<ody.version>2.0.1</ody.version>", ""), null);
        mojo(new VersionRelease()).execute();
        assertTrue(originFile("pom.xml").contains("<ody.version>2.0.2</ody.version>"));
        assertEquals("create release version 2.0.2", git("--git-dir=" + Scratch.ORIGIN, "log", "-1", "--format=%s"));

        VersionRelease release = mojo(new VersionRelease());
        // The date pattern keeps 2.0.2 and appends ten digits, as the regex below checks.
        release.pattern = "date";
        release.execute();
        assertTrue(originFile("pom.xml").matches("(?s).*<ody.version>2\\.0\\.2\\.\\d{10}</ody.version>.*"));

        release = mojo(new VersionRelease());
        release.pattern = "foo";
        try {
            release.execute();
            fail("pattern foo accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("pattern should be 'number' or 'date'", e.getMessage());
        }
    }

    @Test
    public void createBugBranchCutsAndPushesItOnce() throws Exception {
        // From 1.3.0-SNAPSHOT the branch is named bug_1.3.x, and the single "Y" answers the goal's
        // confirmation.
        Scratch.reset(pom("1.3.0-SNAPSHOT", "", ""), null);
        answer("Y");
        mojo(new VersionCreateBugBranch()).execute();
        assertEquals("bug_1.3.x", git("rev-parse", "--abbrev-ref", "HEAD"));
        assertTrue(git("ls-remote", "--heads", "origin").contains("refs/heads/bug_1.3.x"));

        // Second run from master with the branch already on origin: the goal only reports it and
        // leaves HEAD on master.
        git("checkout", "-q", "master");
        ByteArrayOutputStream out = Scratch.captureOut();
        mojo(new VersionCreateBugBranch()).execute();
        assertTrue(out.toString().contains("branch already exits, skip create branch bug_1.3.x"));
        assertEquals("master", git("rev-parse", "--abbrev-ref", "HEAD"));
    }

    @Test
    public void createTagBumpsTagVersionAndTagsAgainOnRetry() throws Exception {
        // tag.version 1.2.3 is bumped to 1.2.4, and the tag is annotated, with a message holding
        // the project version and a 14-digit timestamp.
        Scratch.reset(pom("1.3.0-SNAPSHOT", "<tag.version>1.2.3</tag.version>", ""), null);
        answer("Y");
        mojo(new VersionCreateTag()).execute();
        assertTrue(read("pom.xml").contains("<tag.version>1.2.4</tag.version>"));
        assertTrue(git("for-each-ref", "--format=%(objecttype) %(contents)", "refs/tags/1.2.4")
                .matches("tag auto create git tag by versionMange at  1\\.3\\.0-SNAPSHOT-\\d{14}"));
        assertTrue(git("ls-remote", "--tags", "origin").contains("refs/tags/1.2.4"));

        // Reverting the pom brings tag.version back to 1.2.3, so the next bump yields 1.2.4 again
        // and collides with the tag that already exists.
        git("checkout", "pom.xml");
        ByteArrayOutputStream out = Scratch.captureOut();
        answer("Y", "N");
        mojo(new VersionCreateTag()).execute();
        assertTrue(out.toString().contains("tag 1.2.4 already exits do you want to delete and retry?"));
        assertTrue(out.toString().contains("Deleted tag '1.2.4'"));
        // After the retry 1.2.4 is again an annotated tag object.
        assertEquals("tag", git("cat-file", "-t", "1.2.4"));
    }

    @Test
    public void newBranchCommitsRootAndChildPomsWhenAnsweredYes() throws Exception {
        Scratch.resetTwoModules("1.2.3-SNAPSHOT", "");
        // Declining leaves history untouched; the last commit is still the one reset made.
        answer("N");
        mojo(new VersionNewBranch()).execute();
        assertEquals("init", git("log", "-1", "--format=%s"));

        // Discards pom edits left by the declined run, so the next run starts from 1.2.3-SNAPSHOT
        // again.
        git("checkout", ".");
        answer("Y", "Y");
        mojo(new VersionNewBranch()).execute();
        assertTrue(originFile("pom.xml").contains("<version>1.3.0-SNAPSHOT</version>"));
        assertTrue(originFile("child/pom.xml").contains("<version>1.3.0-SNAPSHOT</version>"));
        // Both poms are committed, and the only leftover is the child's untracked versionsBackup
        // file.
        assertEquals("?? child/pom.xml.versionsBackup", git("status", "--porcelain"));
    }

    @Test
    public void branchToTrunkReleasesVersionBumpsTagAndSyncsChildren() throws Exception {
        // 1.3.0-SNAPSHOT is released as 1.3.0, tag.version goes from 1.2.3 to 1.2.4, and the
        // child's parent version follows the root.
        Scratch.resetTwoModules("1.3.0-SNAPSHOT", "<tag.version>1.2.3</tag.version>");
        answer("Y", "Y");
        mojo(new VersionBranchToTrunk()).execute();
        String root = originFile("pom.xml");
        assertTrue(root.contains("<version>1.3.0</version>"));
        assertTrue(root.contains("<tag.version>1.2.4</tag.version>"));
        assertTrue(originFile("child/pom.xml").contains("<version>1.3.0</version>"));
    }

    @Test
    public void bugFixPushesOnlyWhenOriginHasNothingNew() throws Exception {
        // First run: 1.3.0 becomes 1.3.1 and is pushed.
        Scratch.reset(pom("1.3.0", "", ""), null);
        answer("Y", "Y");
        mojo(new VersionBugFix()).execute();
        assertTrue(originFile("pom.xml").contains("<version>1.3.1</version>"));

        // The second clone sits beside scratch, outside DIR; it is deleted first because clone
        // needs a missing or empty target.
        File other = new File(Scratch.DIR.getParentFile(), "other");
        FileUtils.deleteDirectory(other);
        git("clone", "-q", Scratch.ORIGIN.getPath(), other.getPath());
        // The identity is passed with -c because the fresh clone has no user config of its own.
        git("-C", other.getPath(), "-c", "user.name=Other", "-c", "user.email=other@example.com",
                "commit", "-q", "--allow-empty", "-m", "remote change");
        git("-C", other.getPath(), "push", "-q");

        ByteArrayOutputStream out = Scratch.captureOut();
        answer("Y");
        mojo(new VersionBugFix()).execute();
        assertTrue(out.toString().contains("found remote updates, please review updates before push!"));
        // Origin's tip is still the other clone's commit, so nothing was pushed, yet the local log
        // shows that the remote change was pulled in.
        assertEquals("remote change", git("--git-dir=" + Scratch.ORIGIN, "log", "-1", "--format=%s"));
        assertTrue(git("log", "--format=%s").contains("remote change"));
    }
}
