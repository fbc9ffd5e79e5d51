package com.tridium.ccn.components;

import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFidPointList
 *
 */
@NiagaraType

public class BFidPointList
    extends BComponent
{


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFidPointList.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BFidPointList()
    {
    	// No-op
    }

	public BFidPointList(BFidPointConfig[] list)
    {
    	this.setPointList(list);
    }

    public BFidPointConfig[] getPointList()
    {
    	BFidPointConfig[] configList = null;
    	// Only children of BFidPointConfig type are returned. The array is empty when no point has
    	// been added.
    	configList = (BFidPointConfig[])getChildren(BFidPointConfig.class);
    	return configList;
    }

    public void setPointList(BFidPointConfig[] configList)
    {
    	// A null array throws NullPointerException, and an empty one adds nothing.
    	for (int i = 0 ; i < configList.length; i++)
    	{
    		configList[i].lease();
    		// A copy is added rather than the entry itself, so each source entry keeps its current
    		// parent.
    		BFidPointConfig entry = new BFidPointConfig(configList[i]);
    		// only add points whose escaped name is not already a slot
    		if (this.get(SlotPath.escape(configList[i].getEUC())) == null)
    		{
    			// If two entries escape to the same name, the first is kept and later ones are
    			// dropped without notice. An existing point is never replaced.
    			this.add(SlotPath.escape(entry.getEUC()), entry);
    		}
    	}

    }


}
