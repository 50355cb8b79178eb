/*
 * Goal "check" compares each declared dependency's version with regex patterns read from the file
 * named by versionFile and fails the build on any mismatch. getDependencyList turns the
 * dependencies into coordinate strings, and execute splits each into a name and a version and
 * tests the version against that name's patterns. It has no doOnceUpdate guard, so it runs for
 * every module.
 */
package com.calvatro.plugins.version;

import com.alibaba.fastjson.JSONObject;
import com.calvatro.plugins.version.tools.VersionFileReader;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "check", defaultPhase = LifecyclePhase.INITIALIZE)
public class VersionCheck extends AbstractVersionMojo {
    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        if (StringUtils.isBlank(versionFile)) {
            throw new RuntimeException("versionFile param is required for version:check");
        }
        Map<String, Set<String>> versionPattern = VersionFileReader.getVersionList(versionFile);
        StringBuilder errorString = new StringBuilder();
        Set<String> versionSet = getDependencyList();
        // An empty dependency set is an error, not a pass; see the final else branch.
        if (versionSet.size() > 0) {
            System.out.println("resolved version set size: " + versionSet.size());
            for (String dependVersion : versionSet) {
                // split the coordinate into its name part and the trailing version
                int index = dependVersion.lastIndexOf(":");
                // For "g:a:jar:1.2" the last colon gives name "g:a:jar" and version "1.2", so the
                // name keeps group, artifact, type and any classifier.
                String name = dependVersion.substring(0, index);
                String version = dependVersion.substring(index + 1);
                // Dependencies whose name has no entry in the pattern map are not checked.
                if (versionPattern.containsKey(name)) {
                    Set<String> correctVersion = versionPattern.get(name);
                    if (correctVersion != null && !correctVersion.isEmpty()) {
                        boolean matches = false;
                        for (String pattern : correctVersion) {
                            // String.matches needs the whole version to match, so the pattern 1\.2
                            // accepts "1.2" but not "1.2.1".
                            if (version.matches(pattern)) {
                                matches = true;
                                break;
                            }
                        }
                        if (!matches) {
                            errorString.append(dependVersion);
                            errorString.append(" is not in valid pattern list:");
                            errorString.append(JSONObject.toJSONString(correctVersion));
                            errorString.append("\r\n");
                        }
                    } else {
                        // A listed name with a null or empty pattern set aborts at once, before
                        // other mismatches are reported.
                        throw new RuntimeException(name + " has not valid pattern config");
                    }
                }
            }
            // Each recorded mismatch adds far more than 10 characters, so one failed version is
            // enough to fail the build.
            if (errorString.toString().length() > 10) {
                System.out.println("Error while checking " + project.getArtifactId());
                throw new RuntimeException("\r\nfollowing versions are not valid：" + errorString);
            } else {
                System.out.println("version check passed");
            }
        } else {
            throw new RuntimeException("can't find any dependency for project");
        }
    }

    /**
     * Joins group, artifact, type, any classifier and the version with colons; the LinkedHashSet
     * keeps declaration order and drops repeated coordinates.
     */
    private Set<String> getDependencyList() {
        Set<String> resultSet = new LinkedHashSet<>();
        List<Dependency> dependencyList = project.getDependencies();
        if (dependencyList == null || dependencyList.size() == 0) {
            System.err.println(project.getArtifactId() + "has no dependencies");
        }
        for (Dependency d : dependencyList) {
            StringBuilder name = new StringBuilder();
            name.append(d.getGroupId());
            name.append(":");
            name.append(d.getArtifactId());
            name.append(":");
            name.append(d.getType());
            if (StringUtils.isNotBlank(d.getClassifier())) {
                name.append(":");
                name.append(d.getClassifier());
                name.append(":");
            }
            name.append(":");
            name.append(d.getVersion());
            System.out.println("resolved dependency:" + name + " in " + project.getArtifact());
            resultSet.add(name.toString());
        }
        return resultSet;
    }

}
