// Stand-in for the host framework's desktop UI: the border drawn around a pane.
package javax.baja.ui;

public final class BBorder
{
  public static final BBorder none = new BBorder();

  private BBorder() {}
}
