package com.tridium.snmpMigrator;

import com.tridium.snmp.BSnmpNetwork;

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

/**
 * Migrates the numeric SNMP receive and trap receive ports of an SnmpNetwork
 * into the public server port of the corresponding ServerPort components.
 */
@NiagaraType
public class BSnmpNetworkConverter extends BObject
        implements BIBogElementConverter
{

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpNetworkConverter.class);
      
    static private final List<String> convertTypes = new ArrayList<String>();
    static
    {
        convertTypes.add("snmp:SnmpNetwork");
    }

    public List<String> getConvertTypes()
    {
        return convertTypes;
    }  

    //Extract the port information prior to when it is parsed
    public XElem convertXElem(XElem x, String typeSpecName, Version sourceVersion) throws Exception {
        // Each element starts from the defaults, so no port is kept from an earlier element.
        port = 161;
        trapsPort = 162;
        XElem[] kids = x.elems();
        for(XElem kid : kids)
        {
            String name = kid.get("n", "-");
            if(name.equals("snmpReceivePort"))
            {
                String type =  kid.get("t", "null");
                if(type.endsWith(":ServerPort"))
                {
                    // -1 marks a slot that is already a ServerPort, so convertComplex leaves it
                    // unchanged.
                    port = -1;
                }
                else
                {
                    // A missing "v" attribute falls back to 161.
                    port = kid.geti("v", 161);
                    // The numeric element is dropped, so its value reaches the network only
                    // through convertComplex.
                    x.removeContent(kid);
                }
            }
            if(name.equals("snmpReceiveTrapsPort"))  
            {
                String type =  kid.get("t", "null");
                if(type.endsWith(":ServerPort"))
                {
                    trapsPort = -1;
                }
                else
                {
                    trapsPort = kid.geti("v", 162);
                    x.removeContent(kid);
                }
            }
        }
        return x;
    }

    //  Now change the port now that the numeric is changed
    public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert,
                               Version sourceVersion)
    {  

       // Only SnmpNetwork instances are updated.
       if (!(toConvert instanceof BSnmpNetwork)) return;
       BSnmpNetwork network = (BSnmpNetwork)toConvert;


       //Now update back
       if(port != -1)
       {
           network.getSnmpReceivePort().setPublicServerPort(port);
       }
       
       // Skipped when the trap port was already a ServerPort.
       if(trapsPort != -1)
       {
           network.getSnmpReceiveTrapsPort().setPublicServerPort(trapsPort);
       }
    }   
 
      
    /**
     * These fields carry each port from convertXElem to the later convertComplex call. If no
     * matching child is seen, the defaults 161 and 162 are still written.
     */
    private int port = 161;
    private int trapsPort = 162;
    
}
