package com.tridium.modbusTcpSlaveMigrator;

import com.tridium.modbusTcpSlave.BModbusTcpSlaveNetwork;

import java.util.ArrayList;
import java.util.List;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

@NiagaraType
/**
 * BModbusTcpSlaveConverter migrates the old integer "port" slot of a
 * ModbusTcpSlaveNetwork to the public server port of the network's port.
 */
public class BModbusTcpSlaveConverter extends BObject
        implements BIBogElementConverter
{
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpSlaveConverter.class);

  //endregion Type

    private static final List<String> convertTypes = new ArrayList<String>();

    static
    {
        // Only elements of this type spec are handed to this converter.
        convertTypes.add("modbusTcpSlave:ModbusTcpSlaveNetwork");
    }


    public List<String> getConvertTypes() { return convertTypes; }

    public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion) throws Exception
    {
        // Each element starts from the default, so no port is kept from an earlier element.
        port = 502;
        XElem[] kids = x.elems();
        for (XElem kid : kids)
        {
            String name = kid.get("n", "-");

            if (name.equals("port"))
            {
                // Already a ServerPort: nothing to migrate
                if (kid.get("t", "null").endsWith(":ServerPort"))
                {
                    port = -1;
                }
                else
                {
                    // A missing "v" attribute falls back to 502, the same value the field starts
                    // with.
                    port = kid.geti("v", 502);
                    // Removing the old integer slot keeps it from being decoded onto the network;
                    // its value survives only in the port field.
                    x.removeContent(kid);
                }
            }
        }
        return x;
    }

    public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
    {
        if (!(toConvert instanceof BModbusTcpSlaveNetwork))
            return;

        BModbusTcpSlaveNetwork network = (BModbusTcpSlaveNetwork)toConvert;

        // The port field carries the value from convertXElem to this call; -1 leaves the decoded
        // server port unchanged.
        if (port != -1)
            network.getPort().setPublicServerPort(port);
    }

    // Port read in convertXElem; -1 means no migration is needed
    private int port = 502;

}
