package com.tridium.rdb.mysql.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BMySQLHistoryDeviceExt
        extends BRdbmsHistoryDeviceExt
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMySQLHistoryDeviceExt.class);

    /**
     * Export descriptors created under this device extension use the MySQL export type,
     * BMySQLHistoryExport.
     */
    @Override
    public Type getExportDescriptorType()
    {
        return BMySQLHistoryExport.TYPE;
    }
}
