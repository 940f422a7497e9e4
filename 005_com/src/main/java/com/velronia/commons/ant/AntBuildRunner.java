/*
 * Runs a target of an Ant build file. It checks that the file exists, sets a user property to the
 * file's absolute path, initializes the Project, registers and uses the ProjectHelper to parse the
 * file, then executes the requested target or the default one. A missing file raises
 * VelroniaException before any Ant work starts.
 */
package com.velronia.commons.ant;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import unnamed.StringDecoder;

public class AntBuildRunner {
  public void runBuild(String fileName, BuildListener consoleLogWriteListener, String targetName ) throws BuildException, VelroniaException{
    Project p = new Project();
    File f = new File(fileName);
    if(!f.exists()){
      throw new VelroniaException(StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));
    }

    p.setUserProperty(StringDecoder.xorDecode( "" ), f.getAbsolutePath() );
    // init loads Ant's default task and type definitions, so it must run before parse reads the
    // build file.
    p.init();

    ProjectHelper helper = ProjectHelper.getProjectHelper();
    p.addReference( StringDecoder.xorDecode(""), helper);
    helper.parse(p, f);

    // The listener is attached after parsing, so it receives only execution events; null means no
    // listener.
    if(consoleLogWriteListener != null){
      p.addBuildListener(consoleLogWriteListener);
    }

    // A null, empty or whitespace-only target name falls back to the project's default target.
    if(targetName == null || targetName.trim().length() == 0){
      p.executeTarget(p.getDefaultTarget());
    }else{
      p.executeTarget(targetName);
    }
  }
}
