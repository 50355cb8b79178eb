/*
 * Release step that reads the pom value at "//project:ody.version", derives a new value from it,
 * writes that value back, commits and pushes, and returns the new value.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;
import com.calvatro.plugins.version.tools.PomUtils;
import com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum;
import com.calvatro.plugins.version.tools.VersionUtils;

import org.apache.commons.lang3.StringUtils;

public class VersionTools {

    public static String doRelease(String pomPath, String gitDir, String pattern) {
        String currentVersion = PomUtils.getValue(pomPath, "//project:ody.version");
        if (StringUtils.isBlank(currentVersion)) {
            throw new RuntimeException("ody.version is empty in " + pomPath);
        }
        // A blank pattern defaults to number; both names are compared ignoring case, so DATE is
        // also valid.
        if (StringUtils.isBlank(pattern)) {
            pattern = "number";
        }
        if (!"number".equalsIgnoreCase(pattern) && !"date".equalsIgnoreCase(pattern)) {
            throw new IllegalArgumentException("pattern should be 'number' or 'date'");
        }
        String odyVersion = null;
        if ("number".equalsIgnoreCase(pattern)) {
            odyVersion = VersionUtils.addVersion(currentVersion, VersionUpdateStrategyEnum.BUG_FIX);
        } else if ("date".equalsIgnoreCase(pattern)) {
            odyVersion = VersionUtils.addVersion(currentVersion, VersionUpdateStrategyEnum.RELEASE);
        }
        if (StringUtils.isBlank(odyVersion)) {
            throw new RuntimeException("error generate new version, empty result");
        }
        // An unchanged result is rejected before anything is written or committed.
        if (currentVersion.equals(odyVersion)) {
            throw new RuntimeException("new ody.version is same as current version, please try again later");
        }
        // Only the written value is trimmed; the comparison above and the returned value use
        // odyVersion exactly as addVersion produced it.
        PomUtils.updateValue(pomPath, "//project:ody.version", odyVersion.trim());
        App.commitAndPush(gitDir, true, true, "create release version " + odyVersion);
        return odyVersion;
    }
}
