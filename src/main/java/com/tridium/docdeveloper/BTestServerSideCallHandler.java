/*
 * Singleton agent registered on the BajaScriptTestComp type that answers server-side calls for
 * that component from users with read permission. The constructor is private, so INSTANCE is the
 * only handler that exists.
 */
package com.tridium.docdeveloper;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType(
  agent = @AgentOn(
    types = "docDeveloper:BajaScriptTestComp",
    requiredPermissions = "r"
  )
)
@NiagaraSingleton
public final class BTestServerSideCallHandler
  extends BSingleton
  implements BIServerSideCallHandler
{

  private BTestServerSideCallHandler() {}

  public static final BTestServerSideCallHandler INSTANCE = new BTestServerSideCallHandler();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestServerSideCallHandler.class);

  /**
   * 1. Receive a message
   * 2. Respond with a message
   *
   * @param component The component that this handler applies to.
   * @param message   The RPC message data
   * @param cx        Context
   */
  public BValue hello(BComponent          component,
                      BValue              message,
                      Context             cx)
      throws Exception
  {
    // The message is turned into text by string concatenation, so a BString "Ann" yields "Hi Ann!
    // BajaScript rocks!!!"; the component and context are not used.
    return BString.make("Hi " + message + "! BajaScript rocks!!!");
  }

}
