// Stand-in for the host framework's desktop UI: a line of text, with an image and alignment.
package javax.baja.ui;

import javax.baja.gx.BImage;
import javax.baja.ui.enums.BHalign;

public class BLabel
  extends BWidget
{
  public BLabel() { this(""); }
  public BLabel(String text) { this(text, BHalign.center); }

  public BLabel(String text, BHalign halign)
  {
    this.text = text;
    this.halign = halign;
  }

  public String getText() { return text; }
  public void setText(String text) { this.text = text; }

  public void setHalign(BHalign halign) { this.halign = halign; }

  public void setImage(BImage image) {}

  public String toString() { return text; }

  private String text;
  private BHalign halign;
}
