package com.tridium.nss.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webchart.ux.BWebChartJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BNssJsBuild is the JavaScript build information (BJsBuild) for nss.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BNssJsBuild
        extends BJsBuild {
    /**
     * The constructor is private, so this is the only nss build object there is.
     */
    public static final BNssJsBuild INSTANCE = new BNssJsBuild();

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BNssJsBuild.class);

    // The nss build depends on the web editors and web chart builds.
    private BNssJsBuild() {
        // Name and bundle ord are fixed here, so every lookup of this build resolves to the same
        // minified file.
        super("nss", BOrd.make("module://nss/rc/nss.built.min.js"),
                new Type[]{BWebEditorsJsBuild.TYPE, BWebChartJsBuild.TYPE});
    }
}
