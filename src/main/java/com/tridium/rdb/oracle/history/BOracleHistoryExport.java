/*
 * Registers an Oracle variant of the RDBMS history export descriptor, adding only its own Niagara
 * type.
 */
package com.tridium.rdb.oracle.history;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.history.BRdbmsHistoryExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BOracleHistoryExport
        extends BRdbmsHistoryExport
{
    @Override
    public Type getType()
    {
        return TYPE;
    }

    /**
     * Every instance's getType returns this single static value.
     */
    public static final Type TYPE = Sys.loadType(BOracleHistoryExport.class);
}
