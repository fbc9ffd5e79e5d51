// Stand-in for the host framework's platform UI: a command whose work runs apart from the UI
// thread; here it runs in the invoking thread. Its label is the lexicon text <key>.label.
package com.tridium.platform.ui.util;

import javax.baja.sys.BModule;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

public abstract class AsyncCommand
  extends Command
{
  public AsyncCommand(BWidget owner, BModule module, String key)
  {
    super(owner, Lexicon.make(module).getText(key + ".label"));
  }

  public CommandArtifact doInvoke()
  {
    doInvokeAsync();
    return null;
  }

  public abstract void doInvokeAsync();
}
