package com.tridium.gradle.plugins.task;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.tasks.AbstractExecTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;

/**
 * Represents an task to execute another program.
 */
public class InterpreterExecTask extends AbstractExecTask<InterpreterExecTask> {

  /**
   * With an interpreter the command line is "interpreter interpreterArgs command commandArgs";
   * without one it is "command commandArgs". Example: "cmd /c build.bat x".
   */
  public InterpreterExecTask() {
    super(InterpreterExecTask.class);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Public APIs
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Whether an interpreter should be used on the command. Optional.
   *
   * @return True if an interpreter is used, false otherwise.
   */
  @Input
  public boolean getUseInterpreter() {
    return useInterpreter;
  }

  public void setUseInterpreter(boolean useInterpreter) {
    this.useInterpreter = useInterpreter;
  }

  /**
   * Arguments to be passed on to the interpreter. Optional.
   *
   * @return A copy of the args to be passed on to the interpreter, as strings.
   */
  @Input
  @Optional
  public List<String> getInterpreterArgs() {
    // Arguments are kept as objects and turned into strings only when read, so values that change
    // later are picked up.
    return interpreterArgs.stream().map(Object::toString).collect(Collectors.toList());
  }

  /**
   * The setters replace all arguments, while the varargs methods append to them.
   */
  public void setInterpreterArgs(Iterable<Object> interpreterArgs) {
    this.interpreterArgs.clear();
    for (Object arg : interpreterArgs) {
      this.interpreterArgs.add(arg);
    }
  }

  public void interpreterArgs(Object... interpreterArgs) {
    this.interpreterArgs.addAll(Arrays.asList(interpreterArgs));
  }

  /**
   * The command to be ran. This is required.
   *
   * @return The command to be ran.
   */
  @Input
  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  /**
   * Argument(s) to be passed to the application. Optional.
   *
   * @return A copy of the args to be passed on to the application, as strings.
   */
  @Input
  @Optional
  public List<String> getCommandArgs() {
    return commandArgs.stream().map(Object::toString).collect(Collectors.toList());
  }

  public void setCommandArgs(Iterable<Object> commandArgs) {
    this.commandArgs.clear();
    for (Object arg : commandArgs) {
      this.commandArgs.add(arg);
    }
  }

  public void commandArgs(Object... commandArgs) {
    this.commandArgs.addAll(Arrays.asList(commandArgs));
  }

  /**
   * This is an optional property.
   *
   * @return The path to the interpreter to be used by this task.
   */
  @Input
  @Optional
  public String getInterpreter() {
    return interpreter;
  }

  public void setInterpreter(String interpreter) {
    this.interpreter = interpreter;
  }

  public String getExecutable() {
    if (getUseInterpreter()) {
      return getInterpreter();
    } else {
      return getCommand();
    }
  }

  public List<String> getArgs() {
    List<String> args = new LinkedList<>();

    if (getUseInterpreter()) {
      args.addAll(getInterpreterArgs());
      args.add(getCommand());
    }

    args.addAll(getCommandArgs());
    
    return args;
  }

  @Override
  @TaskAction
  protected void exec() {
    // The executable and arguments are copied into the exec spec only at execution time, so later
    // configuration changes still apply.
    setExecutable(getExecutable());
    setArgs(getArgs());

    super.exec();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Private APIs
  ///////////////////////////////////////////////////////////////////////////

  private boolean useInterpreter;
  private final List<Object> interpreterArgs = new LinkedList<>();
  private String command;
  private final List<Object> commandArgs = new LinkedList<>();
  private String interpreter;
}
