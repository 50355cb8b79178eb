/*
 * Deprecated goal "branchToTrunk" that, once per build, rewrites the pom version with the
 * BRANCH_TO_TRUNK strategy, then updates child modules, then commits and pushes from the project's
 * .git directory.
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
@Mojo(name = "branchToTrunk", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class VersionBranchToTrunk extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            PomUtils.updateProjectVersion(getPomFilePath(), VersionUpdateStrategyEnum.BRANCH_TO_TRUNK);
            updateChildModules();
            // Runs last, after both the pom edit and any child-module update; it passes true where
            // the bugFix goal passes false.
            App.commitAndPush(getGitFilePath(), true, "auto update version using " + VersionUpdateStrategyEnum.BRANCH_TO_TRUNK);
        }
    }
}
