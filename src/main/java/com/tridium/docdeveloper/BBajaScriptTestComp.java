/*
 * Station component that a BajaScript client can reach in two ways: by subscribing to its message
 * topic, which fireMessage raises with a string payload, or by calling hello as a remote procedure
 * over the box transport.
 */
package com.tridium.docdeveloper;

import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/*
 *  Demonstrate a component that can be called from a BajaScript client.
 *
 *  Server side calls on this component are handled by BTestServerSideCallHandler.
 */

@NiagaraType
@NiagaraTopic(name = "message",
        eventType = "BString")
public final class BBajaScriptTestComp
        extends BComponent
{

    /**
     * Sends the string to the subscribers of the message topic, with no context attached.
     */
    public void fireMessage(BString v) { fire(message, v, null); }
    public static final Topic message = newTopic(0, null);

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBajaScriptTestComp.class);

    @NiagaraRpc( transports={ @Transport( type=TransportType.box )} )
    public String hello(String name, Context cx)
            throws Exception
    {
        // For the name "Ann" the reply is "Hi Ann! BajaScript rocks!!!", and a null name becomes
        // "Hi null! BajaScript rocks!!!".
        return "Hi " + name + "! BajaScript rocks!!!";
    }

}
