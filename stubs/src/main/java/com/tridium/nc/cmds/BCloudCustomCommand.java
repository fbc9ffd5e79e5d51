// Stand-in for the host framework's cloud connector: a command the cloud can run on the station by
// its name. doRun gets the command message and puts the results to send back into the map.
package com.tridium.nc.cmds;

import java.util.Map;

import com.tridium.json.JSONObject;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BCloudCustomCommand
  extends BComponent
{
  public static final Property commandName = newProperty(0, "", null);

  public String getCommandName() { return getString(commandName); }
  public void setCommandName(String v) { setString(commandName, v, null); }

  public abstract void doRun(JSONObject command, Map<String, Object> results, Context cx);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudCustomCommand.class);
}
