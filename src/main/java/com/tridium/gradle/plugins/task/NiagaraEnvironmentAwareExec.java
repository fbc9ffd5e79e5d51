/*
 * Runs a command through the platform's launcher, with the project's Niagara environment added to
 * the process environment.
 */
package com.tridium.gradle.plugins.task;

import com.tridium.gradle.plugins.niagara.util.NiagaraEnvironmentTransformer;
import com.tridium.gradle.plugins.niagara.util.NiagaraPlatform;

import java.util.HashMap;
import java.util.Map;

public class NiagaraEnvironmentAwareExec extends InterpreterExecTask {

  public NiagaraEnvironmentAwareExec() {
    // On Windows the command runs as 'cmd /c command args', and on Linux as '/usr/bin/env --
    // command args'. Elsewhere useInterpreter stays false and the command runs directly.
    if(NiagaraPlatform.getCurrent().isWindows()) {
      setUseInterpreter(true);
      setInterpreter("cmd");
      interpreterArgs("/c");
    } else if (NiagaraPlatform.getCurrent().isLinux()) {
      setUseInterpreter(true);
      setInterpreter("/usr/bin/env");
      interpreterArgs("--");
    }
  }

  @Override
  protected void exec() {
    // Values are turned into strings because the transformer takes a String map, and its result
    // replaces the whole environment.
    Map<String, String> environment = new HashMap<>();
    for (Map.Entry<String,Object> env : getEnvironment().entrySet()) {
      environment.put(env.getKey(), env.getValue().toString());
    }
    setEnvironment(
            new NiagaraEnvironmentTransformer()
                    .addNiagaraEnvironment(getProject(), environment));

    getProject().getLogger().debug("Staring Exec task with environment: ");
    for (Map.Entry<String, Object> env : getEnvironment().entrySet()) {
      getProject().getLogger().debug("{}: {}", env.getKey(), String.valueOf(env.getValue()));
    }

    super.exec();
  }
}
