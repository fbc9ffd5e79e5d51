package com.tridium.rdb.sqlserver.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSqlServerHistoryDeviceExt
        extends BRdbmsHistoryDeviceExt
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSqlServerHistoryDeviceExt.class);

    /**
     * Export descriptors created under this device extension use the SqlServer export type,
     * BSqlServerHistoryExport.
     */
    @Override
    public Type getExportDescriptorType()
    {
        return BSqlServerHistoryExport.TYPE;
    }
}
