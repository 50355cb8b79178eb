/*
 * Builds a throwaway git project for the tests and takes over the JVM's standard streams. reset
 * empties the working directory and the bare origin beside it, re-creates both, writes the poms,
 * then commits and pushes master. pom and resetTwoModules produce the pom text that reset writes.
 * git runs each command in DIR and throws with git's output on a nonzero exit. answer queues lines
 * on System.in, and captureOut copies System.out into a buffer until restoreOut puts back the
 * stream saved at class load.
 */
package com.calvatro.plugins.version;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The code runs git and mvn in the JVM's working directory, which surefire sets to
 * target/scratch: each test makes it a fresh git repository with its own identity and a local
 * bare origin beside it, target/origin.git.
 */
public class Scratch {
    /**
     * An empty path made absolute resolves to the JVM's working directory, so every file the tests
     * touch is relative to it.
     */
    public static final File DIR = new File("").getAbsoluteFile();
    public static final File ORIGIN = new File(DIR.getParentFile(), "origin.git");
    /**
     * Saved when the class loads, before any capture, so captures never feed into each other and
     * restoreOut always returns to the real console.
     */
    private static final PrintStream STDOUT = System.out;

    public static void reset(String pom, String childPom) throws Exception {
        // cleanDirectory below deletes everything in DIR, so the run is refused unless the
        // directory really is target/scratch.
        if (!DIR.getName().equals("scratch") || !DIR.getParentFile().getName().equals("target")) {
            throw new IllegalStateException("tests must run in target/scratch, not " + DIR);
        }
        // The directory is emptied rather than deleted because it is the process's working
        // directory.
        FileUtils.cleanDirectory(DIR);
        FileUtils.deleteDirectory(ORIGIN);
        git("init", "-q", "--bare", ORIGIN.getPath());
        // Naming the branch keeps "master" fixed whatever git's default branch is, which the push
        // and the tests' "master:" lookups depend on.
        git("init", "-q", "-b", "master");
        // The identity is set on this repository alone so commits work on machines with no global
        // git identity.
        git("config", "user.name", "Scratch Tester");
        git("config", "user.email", "scratch@example.com");
        write("pom.xml", pom);
        if (childPom != null) {
            write("child/pom.xml", childPom);
        }
        git("add", ".");
        git("commit", "-q", "-m", "init");
        // push -u records origin/master as upstream, so later pushes and fetches without arguments
        // know their target.
        git("remote", "add", "origin", ORIGIN.getPath());
        git("push", "-q", "-u", "origin", "master");
    }

    public static String pom(String version, String properties, String body) {
        // version, properties and body are pasted in as raw XML fragments, and body sits just
        // before the closing project tag.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
                + "  <modelVersion>4.0.0</modelVersion>\n  <groupId>demo</groupId>\n  <artifactId>root</artifactId>\n"
                + "  <version>" + version + "</version>\n  <properties>" + properties + "</properties>\n" + body + "</project>\n";
    }

    /** A root pom with one module, child, whose parent names the root's version. */
    public static void resetTwoModules(String version, String properties) throws Exception {
        reset(pom(version, properties, "  <packaging>pom</packaging>\n  <modules><module>child</module></modules>\n"),
                "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n  <modelVersion>4.0.0</modelVersion>\n"
                        + "  <parent>\n    <groupId>demo</groupId>\n    <artifactId>root</artifactId>\n    <version>" + version
                        + "</version>\n  </parent>\n  <artifactId>child</artifactId>\n</project>\n");
    }

    public static void write(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(DIR, path), text, StandardCharsets.UTF_8);
    }

    public static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(DIR, path), StandardCharsets.UTF_8);
    }

    /** Runs git in the scratch repository and returns what it printed. */
    public static String git(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("git"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts git's error text in the exception message.
        Process process = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe can never stall git while
        // the test waits on it.
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + " failed: " + out);
        }
        // Trimming removes the trailing newline, so single-line results can be compared with
        // assertEquals.
        return out.trim();
    }

    /** Each prompt makes a new Scanner on System.in, so each read hands out one line. */
    public static void answer(String... lines) {
        List<InputStream> streams = new ArrayList<>();
        for (String line : lines) {
            // Each line gets its own stream; a SequenceInputStream read returns bytes from only
            // the current stream, so one Scanner's buffered read takes at most one line and leaves
            // the rest for the next prompt.
            streams.add(new ByteArrayInputStream((line + "\n").getBytes(StandardCharsets.UTF_8)));
        }
        System.setIn(new SequenceInputStream(Collections.enumeration(streams)));
    }

    /** Copies System.out into the returned buffer until {@link #restoreOut()}. */
    public static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, and each chunk goes to the buffer first and then to the original
        // console, so the test log still shows the output.
        System.setOut(new PrintStream(buffer, true) {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                super.write(bytes, offset, length);
                STDOUT.write(bytes, offset, length);
            }
        });
        return buffer;
    }

    public static void restoreOut() {
        System.setOut(STDOUT);
    }
}
