// Stand-in for the host framework: the messages a job logs while it runs.
package javax.baja.job;

import java.util.ArrayList;
import java.util.List;

public class JobLog
{
  public synchronized void message(String text) { messages.add(text); }

  /** Logs the text of the module's lexicon key, formatted with the arguments. */
  public void message(String module, String key, Object... args) { message(javax.baja.util.Lexicon.make(module).getText(key, args)); }

  /** The messages logged so far, oldest first. */
  public synchronized String[] getMessages() { return messages.toArray(new String[0]); }

  private final List<String> messages = new ArrayList<>();
}
