/*
 * Checks the rules under the goals without running them through Maven: how VersionUtils.addVersion
 * moves a version for each strategy, how VersionFileReader turns a rules file into patterns per
 * coordinate, and which properties and dependencies PomUtils.cleanPom keeps. Files go through
 * Scratch.write and read, but the repository is never reset, so these tests depend only on DIR
 * existing.
 */
package com.calvatro.plugins.version.tools;

import static com.calvatro.plugins.version.Scratch.read;
import static com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum.BRANCH_TO_TRUNK;
import static com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum.BUG_FIX;
import static com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum.CREATE_TAG;
import static com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum.NEW_BRANCH;
import static com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum.RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvatro.plugins.version.Scratch;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class VersionRulesTest {

    @Test
    public void addVersionFollowsEachStrategy() {
        // NEW_BRANCH raises the minor part, zeroes the patch and always ends in -SNAPSHOT, even
        // when the input had no suffix.
        assertEquals("1.3.0-SNAPSHOT", VersionUtils.addVersion("1.2.3-SNAPSHOT", NEW_BRANCH));
        assertEquals("1.3.0-SNAPSHOT", VersionUtils.addVersion("1.2.3", NEW_BRANCH));
        // BRANCH_TO_TRUNK only drops -SNAPSHOT, while BUG_FIX also raises the patch:
        // 1.3.0-SNAPSHOT gives 1.3.1.
        assertEquals("1.3.0", VersionUtils.addVersion("1.3.0-SNAPSHOT", BRANCH_TO_TRUNK));
        assertEquals("1.3.1", VersionUtils.addVersion("1.3.0-SNAPSHOT", BUG_FIX));
        // A lone "1" is treated as 1.0.0, so its bug fix is 1.0.1.
        assertEquals("1.0.1", VersionUtils.addVersion("1", BUG_FIX));
        // A leading "v" and a trailing ".RELEASE" pass through, and only the numeric part changes.
        assertEquals("v1.2.4", VersionUtils.addVersion("v1.2.3", CREATE_TAG));
        assertEquals("1.2.4.RELEASE", VersionUtils.addVersion("1.2.3.RELEASE", BUG_FIX));
        assertEquals("1.2.4.0", VersionUtils.addVersion("1.2.3.7", CREATE_TAG));
        assertEquals("2.0.1", VersionUtils.addVersion("2.0.0.5", BUG_FIX));
        // RELEASE drops -SNAPSHOT and appends a dot and ten digits.
        assertTrue(VersionUtils.addVersion("2.0.1-SNAPSHOT", RELEASE).matches("2\\.0\\.1\\.\\d{10}"));
        // Blank input comes back unchanged.
        assertEquals(" ", VersionUtils.addVersion(" ", BUG_FIX));
        assertEquals("1.2", VersionUtils.addVersion("1.2", 5, true, 3));
    }

    @Test
    public void versionFileKeepsRulesSplitAtTheLastColon() throws Exception {
        // The file holds a comment, a blank line, a rule with an empty coordinate, a line with no
        // colon, a padded rule, and a CRLF duplicate of the padded rule; only two keys survive.
        // Padding and CR are stripped, so the duplicate merges into one set entry and the
        // first-seen order is kept.
        Scratch.write("rules.txt", "# a:b:jar:1\n\n:1.0\nnocolon\n g:a:jar:1\\..* \ng:a:jar:2\\..*\ng:a:jar:1\\..*\r\ng:a:jar:tests::3\n");
        Map<String, Set<String>> rules = VersionFileReader.getVersionList(new File(Scratch.DIR, "rules.txt").getPath());
        assertEquals(2, rules.size());
        assertEquals(new LinkedHashSet<>(Arrays.asList("1\\..*", "2\\..*")), rules.get("g:a:jar"));
        // Splitting at the last colon leaves the classifier key with its trailing colon.
        assertEquals(new LinkedHashSet<>(Arrays.asList("3")), rules.get("g:a:jar:tests:"));
    }

    @Test
    public void cleanPomKeepsTagOdyAndOtherPropertiesAndScansManagedAndTopLevelDependencies() throws Exception {
        // tag.version, ody.version and the non-.version name.other are kept whatever their use;
        // managed.version is used in dependencyManagement, direct.version in top-level
        // dependencies, and stale.version nowhere. g:n is managed twice, the second time with test
        // scope, and that scoped entry survives.
        Scratch.write("pom.xml", Scratch.pom("1.0", "<tag.version>1</tag.version><ody.version>2</ody.version>"
                        + "<name.other>x</name.other><managed.version>3</managed.version><direct.version>4</direct.version><stale.version>5</stale.version>",
                "  <dependencyManagement><dependencies>\n"
                        + "    <dependency><groupId>g</groupId><artifactId>m</artifactId><version>${managed.version}</version></dependency>\n"
                        + "    <dependency><groupId>g</groupId><artifactId>n</artifactId></dependency>\n"
                        + "    <dependency><groupId>g</groupId><artifactId>n</artifactId><scope>test</scope></dependency>\n"
                        + "  </dependencies></dependencyManagement>\n"
                        + "  <dependencies><dependency><groupId>g</groupId><artifactId>d</artifactId><version>${direct.version}</version></dependency></dependencies>\n"));
        PomUtils.cleanPom(new File(Scratch.DIR, "pom.xml").getPath());
        String pom = read("pom.xml");
        for (String kept : new String[] {"<tag.version>", "<ody.version>", "<name.other>", "<managed.version>", "<scope>test</scope>"}) {
            assertTrue(kept, pom.contains(kept));
        }
        assertTrue(pom.contains("<direct.version>"));
        assertFalse(pom.contains("<stale.version>"));
    }
}
