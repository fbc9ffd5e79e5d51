/*
 * Implements a cloud custom command named "AddCommand" that adds two integers from a JSON request
 * and reports the sum through the caller's result map.
 */
package com.tridium.CustomCommandSamples;

import com.tridium.json.JSONObject;
import com.tridium.json.JSONUtil;
import com.tridium.nc.cmds.BCloudCustomCommand;

import java.util.Map;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BAddCommand extends BCloudCustomCommand {

  public BAddCommand()
  {
    super();
    setCommandName("AddCommand");
  }

  @Override
  public void doRun(JSONObject jsonObject, Map<String, Object> map, Context context) {
    // CommandPayload holds JSON text as a string, so it is parsed again into its own object.
    JSONObject commandPayload = new JSONObject(JSONUtil.getString(jsonObject, "CommandPayload"));
    // For a payload of {"arg1":3,"arg2":4}, "result" becomes 7.
    map.put("result", commandPayload.getInt("arg1") + commandPayload.getInt("arg2"));
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddCommand.class);
}
