/*
 * Goal "release", bound to validate, runs once per build and passes the pom path, the .git path
 * and the optional pattern property to VersionTools.doRelease, discarding the returned version.
 */
package com.calvatro.plugins.version;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "release", defaultPhase = LifecyclePhase.VALIDATE)
public class VersionRelease extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            VersionTools.doRelease(getPomFilePath(), getGitFilePath(), pattern);
        }
    }
}
