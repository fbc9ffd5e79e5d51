package javax.baja.velocity;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;

import org.apache.velocity.VelocityContext;

/**
 * Web profile for BVelocityView pages, rendered in two steps: makeVelocityContext builds the
 * Velocity context, and write renders the view with that context and the WebOp.
 */
@NiagaraType
public interface BIVelocityWebProfile
  extends BIWebProfile
{
  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIVelocityWebProfile.class);

  ////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /*
  * Create the Velocity context used to render the view.
  */
  VelocityContext makeVelocityContext(BVelocityView view, WebOp op)
    throws Exception;

  /*
  * Call the write method on the view.
  * @param view the view to render
  * @param ctx the context
  * @param op the web operation
  */
  void write(BVelocityView view, VelocityContext ctx, WebOp op)
    throws Exception;
}
