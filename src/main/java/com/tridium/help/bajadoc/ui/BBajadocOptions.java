/*
 * Holds two boolean bajadoc viewer preferences as Niagara properties with get and set accessors,
 * and make() lazily loads one instance and caches it for every later call.
 */
package com.tridium.help.bajadoc.ui;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

/**
 * BBajadocOptions is a user options object that stores
 * bajadoc viewer preferences.
 */


@NiagaraType
/*
showBajaOnly: Should only objects in the baja.* package be displayed?
 */
@NiagaraProperties({
                @NiagaraProperty(name = "showBajaOnly", type="boolean", defaultValue = "false"),
                @NiagaraProperty(name = "flattenInheritance", type="boolean", defaultValue = "false")
})

public class BBajadocOptions extends BUserOptions
{

    public boolean getShowBajaOnly()
    {
        return getBoolean(showBajaOnly);
    }

    public void setShowBajaOnly(boolean v)
    {
        setBoolean(showBajaOnly, v, null);
    }

    // Flags 0 and default false, matching the annotation's declared default.
    public static final Property showBajaOnly = newProperty(0, false, null);

    public boolean getFlattenInheritance()
    {
        return getBoolean(flattenInheritance);
    }

    public void setFlattenInheritance(boolean v)
    {
        setBoolean(flattenInheritance, v, null);
    }

    // Flags 0 and default false, the same as showBajaOnly.
    public static final Property flattenInheritance = newProperty(0, false, null);

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BBajadocOptions.class);


    // Null until the first make() call, then holds the instance every caller shares.
    private static BBajadocOptions options;

    public static BBajadocOptions make()
    {
        // Loads only on the first call, so changes made through setters on the returned object are
        // seen by every later make() caller.
        if (options == null) options = (BBajadocOptions)load(TYPE);
        return options;
    }

}
