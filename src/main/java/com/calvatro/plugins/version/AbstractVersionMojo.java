package com.calvatro.plugins.version;

import com.calvatro.plugins.version.tools.App;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

public abstract class AbstractVersionMojo extends AbstractMojo {

    @Parameter(defaultValue = "${basedir}", readonly = true, required = true)
    private File basedir;

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject project;

    @Parameter(property = "versionFile")
    protected String versionFile;

    @Parameter(property = "pattern")
    protected String pattern;

    @Parameter(property = "scope")
    protected String scope = "compile";

    @Parameter(defaultValue = "${reactorProjects}", readonly = true, required = true)
    protected List<MavenProject> reactorProjects;


    /**
     * Static, so the goals that have run are shared by every module of the reactor, and by its
     * threads, within one loaded plugin class.
     */
    private static final Set<Class<?>> executedGoals = ConcurrentHashMap.newKeySet();

    /**
     * Returns true only on the first call for each goal; every later call returns false, so a goal
     * guarded by it acts once per build.
     */
    public boolean doOnceUpdate() {
        return executedGoals.add(getClass());
    }

    protected String getPomFilePath() {
        return project.getBasedir().getAbsolutePath() + "/pom.xml";
    }

    protected String getGitFilePath() {
        return project.getBasedir().getAbsolutePath() + "/.git";
    }

    protected List<String> executeCommand(String command) {
        // Windows is detected from the OS environment variable, and the command then runs through
        // cmd /c.
        if (System.getenv("OS") != null && System.getenv("OS").toLowerCase().contains("windows")) {
            command = "cmd /c " + command;
        }
        return App.executeCommand(command);
    }

    protected List<String> updateChildModules() {
        // Child modules are updated only when the reactor holds more than one project. Otherwise
        // this returns null, so callers must not rely on the result.
        if (reactorProjects != null && reactorProjects.size() > 1) {
            String command = "mvn -N versions:update-child-modules";
            return executeCommand(command);
        } else {
            System.out.println("single module skip update child modules");
            return null;
        }
    }
}
