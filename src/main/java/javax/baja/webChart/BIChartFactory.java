package javax.baja.webChart;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

/**
 * Indicates a type can create a chart.
 */
@NiagaraType
public interface BIChartFactory
    extends BIJavaScript
{
 /*+----------------------------------------------------------------------------+
   | NiagaraType
   +----------------------------------------------------------------------------+*/

  /** Type for this interface */
  public static final Type TYPE = Sys.loadType(BIChartFactory.class);

}
