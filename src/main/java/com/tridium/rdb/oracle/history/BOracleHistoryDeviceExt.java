/*
 * Registers an Oracle variant of the RDBMS history device extension with the Niagara type system.
 */
package com.tridium.rdb.oracle.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BOracleHistoryDeviceExt
        extends BRdbmsHistoryDeviceExt
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BOracleHistoryDeviceExt.class);

    /**
     * Returns BOracleHistoryExport.TYPE as the descriptor type, pairing this extension with the
     * Oracle export descriptor.
     */
    @Override
    public Type getExportDescriptorType()
    {
        return BOracleHistoryExport.TYPE;
    }
}
