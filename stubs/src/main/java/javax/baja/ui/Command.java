// Stand-in for the host framework's desktop UI: a command a button or menu invokes. A failure is
// shown in an error dialog.
package javax.baja.ui;

public class Command
{
  public Command(BWidget owner, String label)
  {
    this.owner = owner;
    this.label = label;
  }

  public BWidget getOwner() { return owner; }
  public String getLabel() { return label; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  public CommandArtifact invoke()
  {
    try
    {
      return doInvoke();
    }
    catch (Exception e)
    {
      BDialog.error(owner, label, e.getMessage(), e);
      return null;
    }
  }

  public CommandArtifact doInvoke()
    throws Exception
  {
    return null;
  }

  public String toString() { return label; }

  private final BWidget owner;
  private final String label;
  private boolean enabled = true;
}
