/*
 * Niagara type for MySQL history export descriptors; BMySQLHistoryDeviceExt returns its TYPE, so
 * exports created under that extension use it.
 */
package com.tridium.rdb.mysql.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BMySQLHistoryExport
        extends BRdbmsHistoryExport
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BMySQLHistoryExport.class);
}
