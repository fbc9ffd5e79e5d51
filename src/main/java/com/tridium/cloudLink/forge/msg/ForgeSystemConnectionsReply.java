package com.tridium.cloudLink.forge.msg;

import com.tridium.json.JSONArray;

/**
 * The system's connections: a JSON array of {"ServerType", "UserName", "Password", "Path"}.
 */
public class ForgeSystemConnectionsReply
{
  /**
   * @throws com.tridium.json.JSONException when the body is not an array.
   */
  public ForgeSystemConnectionsReply(String body)
  {
    connections = new JSONArray(body);
  }

  public JSONArray getConnectionsList()
  {
    return connections;
  }

  private final JSONArray connections;
}
