/*
 * Niagara type for SqlServer history export descriptors; BSqlServerHistoryDeviceExt returns its
 * TYPE, so exports created under that extension get this type.
 */
package com.tridium.rdb.sqlserver.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BSqlServerHistoryExport
        extends BRdbmsHistoryExport
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSqlServerHistoryExport.class);
}
