package com.tridium.modelDiscovery;

import com.tridium.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

/**
 * Base of the agents that discover the model of a driver's networks and devices. The model
 * discovery service asks the discoverer that is an agent on a network's type for the network and,
 * when that returns false, the discoverer on each device's type for the device. A discoverer
 * writes what it finds as JSON entries of the model zip.
 */
@NiagaraType
public abstract class BModelDiscoverer
  extends BObject
{
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelDiscoverer.class);

  //endregion Type

  /**
   * Writes the model of the whole network.
   *
   * @return false when nothing was written for the network, so that its devices are discovered
   * one by one
   */
  public abstract boolean discoverModelInfo(ZipOutputStream out, BDeviceNetwork network, BJob job)
    throws Exception;

  /**
   * Writes the model of the device.
   *
   * @return true when the device's model was written
   */
  public abstract boolean discoverModelInfo(ZipOutputStream out, BDevice device, BJob job)
    throws Exception;

  /**
   * The points found on the device by their path below the device ("/name"). The facets of each
   * point are put in facetsMap under the same key.
   */
  protected abstract Map<String, Entity> discoverPoints(BDevice device, JobLog log);

  /**
   * The name of the point that would be made for the entity found at the path.
   */
  public abstract String getPointCreationName(String slotPath, Entity e);

  /**
   * Writes one entry per point, named basePath + key + ".json": the point's name, its path and its
   * facets as strings. A point that cannot be written is logged with the lexicon's errorKey (the
   * path and the error) and the others are still written.
   */
  protected void writePointInfo(Map<String, Entity> points, Map<String, BFacets> facets, String basePath,
                                ZipOutputStream out, JobLog log, Lexicon lex, String errorKey)
  {
    for (Map.Entry<String, Entity> point : points.entrySet())
    {
      String path = basePath + point.getKey();
      try
      {
        JSONObject info = new JSONObject();
        info.put("name", getPointCreationName(path, point.getValue()));
        info.put("path", path);
        JSONObject facetsInfo = new JSONObject();
        BFacets pointFacets = facets.getOrDefault(point.getKey(), BFacets.NULL);
        for (String key : pointFacets.list())
        {
          facetsInfo.put(key, pointFacets.get(key).toString());
        }
        info.put("facets", facetsInfo);

        out.putNextEntry(new ZipEntry(path + ".json"));
        out.write(info.toString().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
      catch (Exception e)
      {
        log.message(lex.getText(errorKey, path, e.toString()));
      }
    }
  }

  /**
   * Lets go of the points of the last device.
   */
  protected void releaseMaps()
  {
    pointsMap = new HashMap<>();
    facetsMap = new HashMap<>();
  }

  /** History ids to the cloud ids given to them, for the discoverers that keep them. */
  protected Map<String, String> historyToCloudIdMap;
  protected Map<String, Entity> pointsMap = new HashMap<>();
  protected Map<String, BFacets> facetsMap = new HashMap<>();
}
