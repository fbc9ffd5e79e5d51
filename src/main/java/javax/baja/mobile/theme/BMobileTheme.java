package javax.baja.mobile.theme;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileTheme;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * This class represents a Mobile theme in BMI.
 *
 * Themes define a set of CSS style sheets that apply to the shell templates.
 */
@NiagaraType
@Deprecated
public abstract class BMobileTheme extends BSingleton implements BIMobileTheme
{
  @Override
  public Type getType() { return TYPE; }

  /**
   * Return the ords of the CSS resources to use for the given profile and view.
   */
  @Override
  public abstract BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView view, Context cx);

  /**
   * Loaded once for this class. getType returns this constant, so a concrete theme reports the
   * abstract BMobileTheme type unless it declares its own TYPE and overrides getType.
   */
  public static final Type TYPE = Sys.loadType(BMobileTheme.class);
}
