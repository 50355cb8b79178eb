/*
 * Maven goal "clean", bound by default to process-sources, hands the pom.xml path of the module it
 * runs in to PomUtils.cleanPom; doOnceUpdate lets only the first module of the build to reach this
 * goal do the work.
 */
package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.PomUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "clean", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class PomCleaner extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (doOnceUpdate()) {
            String path = getPomFilePath();
            if (StringUtils.isNotBlank(path)) {
                PomUtils.cleanPom(path);
            }
        }
    }
}
