/*
 * Goal "createTag" that, once per build, first rewrites the pom version with the CREATE_TAG
 * strategy and only then hands the same pom.xml file to App.createTag.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;
import com.calvatro.plugins.version.tools.PomUtils;
import com.calvatro.plugins.version.tools.VersionUpdateStrategyEnum;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "createTag", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class VersionCreateTag extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            // Child modules are not updated here, unlike the branch and bug-fix goals.
            PomUtils.updateProjectVersion(getPomFilePath(), VersionUpdateStrategyEnum.CREATE_TAG);
            App.createTag(new File(getPomFilePath()));
        }
    }
}
