/*
 * Goal "newBranch" that, once per build, rewrites the pom version with the NEW_BRANCH strategy,
 * updates child modules in multi-module builds, and commits and pushes with a message naming the
 * strategy.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;
import com.calvatro.plugins.version.tools.PomUtils;
import com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "newBranch", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class VersionNewBranch extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            PomUtils.updateProjectVersion(getPomFilePath(), VersionUpdateStrategyEnum.NEW_BRANCH);
            updateChildModules();
            // Same order and flag as branchToTrunk; only the strategy and the message differ.
            App.commitAndPush(getGitFilePath(), true, "auto create new branch using " + VersionUpdateStrategyEnum.NEW_BRANCH);
        }
    }
}
