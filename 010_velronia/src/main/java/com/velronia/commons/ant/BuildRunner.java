/*
 * Loads an Ant build file into a new Project and runs one target. A missing file raises
 * VelroniaException. Otherwise the file's absolute path is stored as a user property, the project
 * is initialised and parsed, and the optional listener is attached. Then the named target runs, or
 * the project's default target when the name is null or blank.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import unnamed.StringDecoder;

public class BuildRunner {

    public void runBuild(String buildScript, BuildListener listener, String targetName) throws BuildException,
            VelroniaException {
        Project build = new Project();
        File buildScriptFile;
        if (!(buildScriptFile = new File(buildScript)).exists()) {
            throw new VelroniaException(StringDecoder.decode("") + buildScript +  StringDecoder.decode("")  );
        }
        build.setUserProperty( StringDecoder.decode("") , buildScriptFile.getAbsolutePath());

        build.init();

        ProjectHelper projecthelper = ProjectHelper.getProjectHelper();
        build.addReference( StringDecoder.decode("") , projecthelper);
        projecthelper.parse(build, buildScriptFile);
        // The listener is added after parsing, so it only hears events from the target run.
        if (listener != null) {
            build.addBuildListener(listener);
        }

        if (targetName == null || targetName.trim().length() == 0) {
            build.executeTarget(build.getDefaultTarget());
        } else {
            build.executeTarget(targetName);
        }
    }
}
