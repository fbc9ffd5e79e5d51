// Stand-in for the host framework's desktop UI: a one-line text entry.
package javax.baja.ui;

public class BTextField
  extends BWidget
{
  public BTextField(String text, int columns) { this.text = text; }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }

  public String toString() { return text; }

  private String text;
}
