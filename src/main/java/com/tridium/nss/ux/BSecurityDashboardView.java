/*
 * Supplies the browser-side view for the security service and the station and system security
 * dashboard types listed in the agent annotation, as a singleton that points to a JavaScript
 * module. The framework asks getJsInfo for the script, and the shared info pairs
 * SecurityDashboard.js with the nss build type.
 */
package com.tridium.nss.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * BSecurityDashboardView is responsible for rendering the SecurityService views.
 */
@NiagaraType(
        agent = @AgentOn(
                types = {
                        "nss:SecurityService",
                        "nss:IStationSecurityDashboard",
                        "nss:ISystemSecurityDashboard"
                }
        )
)
@NiagaraSingleton
public class BSecurityDashboardView
        extends BSingleton
        implements BIJavaScript, BIFormFactorMax {
    // Shared instance; the protected constructor keeps other code from making more outside
    // subclasses.
    public static final BSecurityDashboardView INSTANCE = new BSecurityDashboardView();

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BSecurityDashboardView.class);

    //region Lifecycle

    protected BSecurityDashboardView() {}

    //endregion Lifecycle

    //region BIJavaScript

    @Override
    public JsInfo getJsInfo(Context cx) {
        // The context is ignored, so every caller gets the same static JsInfo built once at class
        // load.
        return jsInfo;
    }

    //endregion BIJavaScript

    //region Fields

    private static final JsInfo jsInfo =
            JsInfo.make(BOrd.make("module://nss/rc/fe/SecurityDashboard.js"), BNssJsBuild.TYPE);

    //endregion Fields
}
