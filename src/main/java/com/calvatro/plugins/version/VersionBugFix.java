/*
 * Deprecated goal "bugFix" that, on its first run in a build, bumps the pom version with the
 * BUG_FIX strategy, updates child modules when the reactor holds more than one project, and then
 * commits and pushes.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;
import com.calvatro.plugins.version.tools.PomUtils;
import com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Deprecated
@Mojo(name = "bugFix", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class VersionBugFix extends AbstractVersionMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            PomUtils.updateProjectVersion(getPomFilePath(), VersionUpdateStrategyEnum.BUG_FIX);
            // For a single-module build this only prints a message and returns null; the result is
            // ignored here.
            updateChildModules();
            App.commitAndPush(getGitFilePath(), false, "auto update version using " + VersionUpdateStrategyEnum.BUG_FIX);
        }
    }
}
