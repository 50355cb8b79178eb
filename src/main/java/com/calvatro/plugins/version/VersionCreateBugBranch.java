/*
 * Goal "createBugBranch" passes the pom.xml file to App.createBugBranch once per build, without
 * changing any version or updating child modules.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "createBugBranch", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class VersionCreateBugBranch extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            App.createBugBranch(new File(getPomFilePath()));
        }
    }
}
