package com.tridium.modelDiscovery;

import com.tridium.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraTopic;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.util.Lexicon;

/**
 * Discovers the model of the station's driver networks. The discover action runs a job that asks
 * the model discoverer agent of each network (and, where the network is not discovered whole, of
 * each of its devices) to write into the model zip, with a "networkInfo.json" entry per network.
 * When the zip is written, modelDiscoveryComplete fires with the zip's ord.
 */
@NiagaraType
@NiagaraProperty(
  name = "modelFile",
  type = "BOrd",
  defaultValue = "BOrd.make(\"file:^modelDiscovery/model.zip\")"
)
@NiagaraAction(
  name = "discover",
  returnType = "BOrd"
)
@NiagaraTopic(
  name = "modelDiscoveryComplete",
  eventType = "BOrd"
)
public class BModelDiscoveryService
  extends BAbstractService
{
  //region Property "modelFile"

  /**
   * The model zip, a file ord.
   */
  public BOrd getModelFile() { return (BOrd)get(modelFile); }
  public void setModelFile(BOrd v) { set(modelFile, v, null); }
  public static final Property modelFile = newProperty(0, BOrd.make("file:^modelDiscovery/model.zip"), null);

  //endregion Property "modelFile"

  //region Action "discover"

  /**
   * Submits a discovery job; gives the job's ord.
   */
  public BOrd discover() { return (BOrd)invoke(discover, null, null); }
  public static final Action discover = newAction(0, null);

  //endregion Action "discover"

  //region Topic "modelDiscoveryComplete"

  public void fireModelDiscoveryComplete(BOrd event) { fire(modelDiscoveryComplete, event, null); }
  public static final Topic modelDiscoveryComplete = newTopic(0, null);

  //endregion Topic "modelDiscoveryComplete"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelDiscoveryService.class);

  //endregion Type

  public BOrd doDiscover(Context cx)
  {
    BJob job = new BJob()
    {
      @Override
      public void run(Context cx)
        throws Exception
      {
        discoverModel(this);
      }
    };
    return job.submit(cx);
  }

  /**
   * Writes the model zip, then fires modelDiscoveryComplete. A network or device whose type has
   * no discoverer is logged and left out; so is a device whose discovery fails.
   */
  void discoverModel(BJob job)
    throws Exception
  {
    job.log().message(lex.getText("discovery.start"));
    File file = getLocalModelFile();
    file.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (BDeviceNetwork network : findAll(Sys.getStation(), BDeviceNetwork.class))
      {
        BModelDiscoverer discoverer = findDiscoverer(network, job);
        if (discoverer == null)
        {
          continue;
        }
        writeNetworkInfo(out, network);
        if (discoverer.discoverModelInfo(out, network, job))
        {
          continue;
        }
        for (BDevice device : findAll(network, BDevice.class))
        {
          BModelDiscoverer deviceDiscoverer = findDiscoverer(device, job);
          try
          {
            if (deviceDiscoverer != null)
            {
              deviceDiscoverer.discoverModelInfo(out, device, job);
            }
          }
          catch (Exception e)
          {
            job.log().message(lex.getText("discovery.device.error", device.getSlotPath(), e.toString()));
          }
        }
      }
    }
    job.log().message(lex.getText("discovery.finish"));
    fireModelDiscoveryComplete(getModelFile());
  }

  /**
   * The local file of the model file ord's first query (a file path, e.g. "file:^model.zip").
   */
  private File getLocalModelFile()
  {
    String query = getModelFile().getQueries()[0];
    return BFileSystem.INSTANCE.getLocalFile(new FilePath(query.substring(query.indexOf(':') + 1)));
  }

  /**
   * The network's entry: its name, type and cloud id. The cloud id is the network's cloud id tag,
   * made the first time, so that every discovery and the component model name it alike.
   */
  private static void writeNetworkInfo(ZipOutputStream out, BDeviceNetwork network)
    throws Exception
  {
    JSONObject info = new JSONObject();
    info.put("name", network.getName());
    info.put("type", network.getType().toString());
    if (!network.tags().get(CLOUD_ID).isPresent())
    {
      network.tags().set(CLOUD_ID, BString.make(UUID.randomUUID().toString()));
    }
    info.put("cloudId", network.tags().get(CLOUD_ID).get().encodeToString());
    out.putNextEntry(new ZipEntry(network.getName() + "/networkInfo.json"));
    out.write(info.toString().getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }

  /**
   * A new instance of the model discoverer that is an agent on the component's type, or null
   * (logged) when there is none.
   */
  private static BModelDiscoverer findDiscoverer(BComponent component, BJob job)
  {
    for (TypeInfo agent : Sys.getRegistry().getAgents(component.getType().toString()))
    {
      if (agent.is(BModelDiscoverer.TYPE))
      {
        return (BModelDiscoverer)agent.getInstance();
      }
    }
    job.log().message(lex.getText("discovery.noDiscoverer", component.getSlotPath()));
    return null;
  }

  /**
   * The components of the class below the root, not looking below one that was found.
   */
  private static <T> List<T> findAll(BComponent root, Class<T> cls)
  {
    List<T> found = new ArrayList<>();
    for (BComponent child : root.getChildren(BComponent.class))
    {
      if (cls.isInstance(child))
      {
        found.add(cls.cast(child));
      }
      else
      {
        found.addAll(findAll(child, cls));
      }
    }
    return found;
  }

  private static final Id CLOUD_ID = Id.newId("nc", "cloudId");
  private static final Lexicon lex = Lexicon.make("modelDiscovery");
}
