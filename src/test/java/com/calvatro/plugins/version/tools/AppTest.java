/*
 * Runs App's menus in a separate JVM inside the scratch repository and checks the resulting poms
 * and git state. app starts the process, echoes its merged output into a string, and writes the
 * next queued answer each time a line starts with "please choose". Each test first resets the
 * repository with Scratch.reset.
 */
package com.calvatro.plugins.version.tools;

import static com.calvatro.plugins.version.Scratch.git;
import static com.calvatro.plugins.version.Scratch.pom;
import static com.calvatro.plugins.version.Scratch.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvatro.plugins.version.Scratch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Runs the tool as its own process, since it exits on a wrong choice, and answers each prompt when it appears. */
public class AppTest {

    private static String app(String[] args, String... answers) throws Exception {
        // The same java binary and classpath as the test JVM, so App and its libraries load
        // exactly as they do in the tests.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), App.class.getName()));
        command.addAll(Arrays.asList(args));
        // stderr is merged so error messages land in the returned text.
        Process process = new ProcessBuilder(command).directory(Scratch.DIR).redirectErrorStream(true).start();
        List<String> left = new ArrayList<>(Arrays.asList(answers));
        StringBuilder out = new StringBuilder();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                out.append(line).append('\n');
                // An answer is written only after its prompt line appears; any prompt left once
                // the queue is empty gets nothing.
                if (line.startsWith("please choose") && !left.isEmpty()) {
                    in.write(left.remove(0) + "\n");
                    in.flush();
                    if (left.isEmpty()) {
                        // Closing stdin after the last answer gives the tool end of input, so an
                        // unexpected extra read cannot block the test forever.
                        in.close();
                    }
                }
            }
        }
        // The exit code is not checked, since a wrong choice ends the process and tests assert on
        // its output instead.
        process.waitFor();
        return out.toString();
    }

    @Test
    public void updateMenuBumpsByChosenStrategy() throws Exception {
        Scratch.reset(pom("1.3.0-SNAPSHOT", "<tag.version>1.2.3</tag.version>", ""), null);
        // Choice 3 turns 1.3.0-SNAPSHOT into 1.3.1 and bumps tag.version from 1.2.3 to 1.2.4.
        app(new String[] {"pom.xml"}, "3");
        String pom = read("pom.xml");
        assertTrue(pom.contains("<version>1.3.1</version>"));
        assertTrue(pom.contains("<tag.version>1.2.4</tag.version>"));
        // A choice outside the menu prints the refusal text checked here.
        assertTrue(app(new String[] {"pom.xml"}, "9").contains("please choose correct strategy !!!"));
    }

    @Test
    public void createMenuCutsBugBranchOrRefusesUnknownChoice() throws Exception {
        Scratch.reset(pom("1.3.0-SNAPSHOT", "", ""), null);
        // Create menu choice 2, then "N", leaves the new branch bug_1.3.x checked out.
        app(new String[] {"pom.xml", "create"}, "2", "N");
        assertEquals("bug_1.3.x", git("rev-parse", "--abbrev-ref", "HEAD"));
        assertTrue(app(new String[] {"pom.xml", "create"}, "7").contains("please choose correct operate type !!!"));
    }

    @Test
    public void createMenuTagsWithTagVersionOrProjectDigits() throws Exception {
        Scratch.reset(pom("1.3.0-SNAPSHOT", "<tag.version>1.2.3</tag.version>", ""), null);
        // Choice 1 with "Y" tags tag.version as it stands, so the pom keeps 1.2.3 and tag 1.2.3
        // reaches origin.
        app(new String[] {"pom.xml", "create"}, "1", "Y");
        assertTrue(read("pom.xml").contains("<tag.version>1.2.3</tag.version>"));
        assertTrue(git("ls-remote", "--tags", "origin").contains("refs/tags/1.2.3"));

        Scratch.reset(pom("1.3.0-SNAPSHOT", "", ""), null);
        // Without tag.version the tag comes from the project version's digits: 1.3.0-SNAPSHOT
        // gives 1.3.0, the only tag present.
        app(new String[] {"pom.xml", "create"}, "1", "N");
        assertEquals("1.3.0", git("tag"));
    }
}
