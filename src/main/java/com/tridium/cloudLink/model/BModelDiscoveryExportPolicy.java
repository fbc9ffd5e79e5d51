/*
 * Streams the model discovery service's zip file to the model channel as JSON objects, one per zip
 * entry, and then one final summary object for the cloud connection service. initialize opens the
 * zip named by the discovery service's model file ord and enumerates its entries. hasNext and next
 * walk that enumeration and collect the cloudId of each networkInfo.json entry; once the entries
 * run out, next builds the summary that lists those network ids. cleanup closes the zip. When a
 * discovery service is found, started links its completion slot to this policy's execute action.
 */
package com.tridium.cloudLink.model;

import com.tridium.cloudLink.BCloudConnectionService;
import com.tridium.cloudLink.CloudLinkConstants;
import com.tridium.cloudLink.tag.CloudLinkTagUtil;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.modelDiscovery.BModelDiscoveryService;
import com.tridium.modelDiscovery.DiscoveryUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.driver.util.BAbstractDescriptor;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This policy will use the zip file written by the model discovery service. It will load
 * each entry into a JSON Object in memory to send it to the cloud.
 */
@NiagaraType
public class BModelDiscoveryExportPolicy extends BModelExportPolicy
{
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModelDiscoveryExportPolicy.class);

  @Override
  public void started() throws Exception
  {
    super.started();

    try
    {
      // If no discovery service is installed, nothing is linked; any failure while linking is only
      // logged, so the policy still starts.
      Sys.findService(BModelDiscoveryService.TYPE)
        .ifPresent(biService ->
          linkTo("modelExportLink",
            (BComponent)biService,
            BModelDiscoveryService.modelDiscoveryComplete,
            BAbstractDescriptor.execute));
    }
    catch (Exception e)
    {
      log.warning(() -> String.format("Cannot link model discovery completion to model export execution: %s", e));
      if (log.isLoggable(Level.FINE))
      {
        e.printStackTrace();
      }
    }

  }

  protected void initialize()
  {
    try
    {
      modelDiscoveryService = (BModelDiscoveryService) Sys.findService(BModelDiscoveryService.TYPE)
        .orElseThrow(() -> new IllegalStateException("No Model Discovery Service found in station"));
      BOrd fileOrd = modelDiscoveryService.getModelFile();
      // The first element of the parsed ord is taken as a file path, and the file's store must be
      // a local store so that ZipFile can open it from disk.
      BIFile modelFile = BFileSystem.INSTANCE.makeFile((FilePath)fileOrd.parse()[0]);
      zipFile = new ZipFile(((BLocalFileStore)modelFile.getStore()).getLocalFile());

      // Resets per-run state so network ids from an earlier export are not repeated and the
      // summary is sent again on this run.
      networkIds = new ArrayList<>();
      returnedService = false;

      modelResults = zipFile.entries();
    }
    catch (Exception e)
    {
      throw new LocalizableRuntimeException("modelDiscovery",
        "modelDiscovery.exportPolicy.initializeError",
        new Object[]{e.toString()}, e);
    }
  }

  protected void cleanup()
  {
    try
    {
      if (zipFile != null)
      {
        zipFile.close();
      }
    }
    catch (Exception e)
    {
      throw new LocalizableRuntimeException("modelDiscovery",
        "modelDiscovery.exportPolicy.cleanupError",
        new Object[]{e.toString()}, e);
    }
  }

  public boolean hasNext()
  {
    // Before initialize has set the enumeration there is nothing to export, and next returns null
    // in the same case.
    if (modelResults == null)
    {
      return false;
    }
    if (modelResults.hasMoreElements())
    {
      return true;
    }
    // Return true once at the end to send the service information
    return !returnedService;
  }

  public Object next()
  {
    if (modelResults == null)
    {
      return null;
    }

    try
    {
      if (modelResults.hasMoreElements())
      {

        ZipEntry ze = modelResults.nextElement();

        InputStream is = zipFile.getInputStream(ze);

        JSONObject o = DiscoveryUtils.readJSONObject(is);

        // Each entry is read fully into memory; entries whose name ends in networkInfo.json add
        // their cloudId, or null when absent, to the summary's networks.
        if (ze.getName().endsWith("networkInfo.json"))
        {
          networkIds.add(o.optString("cloudId", null));
        }
        return o;
      }
      else if (returnedService)
      {
        return null;
      }

      JSONObject o = new JSONObject();
      // Without a connection service, the summary's name is the literal text "null" and it carries
      // no cloudId.
      BCloudConnectionService svc = getPolicyContainer()
        .getChannel()
        .getConnectionService()
        .map(BCloudConnectionService.class::cast)
        .orElse(null);

      // Get the name of the connection service (aka service)
      o.put("name", svc != null ? svc.getDisplayName(null) : "null");

      // Generate a cloud id for the service if not present
      if (svc != null)
      {
        // Makes sure the service has a cloud id before its summary is sent; the summary carries it.
        o.put("cloudId", CloudLinkTagUtil.getOrAddCloudId(svc, CloudLinkConstants.CLOUD_ID_FUNCTION));
      }

      JSONArray networks = new JSONArray();
      networkIds.forEach(s -> networks.put(s));
      o.put("networks", networks);

      // Once the summary is marked sent, hasNext returns false and any later next call returns
      // null.
      returnedService = true;
      return o;
    }
    catch (Exception e)
    {
      // A failure reading an entry or building the summary is rethrown as a localized runtime
      // error, which ends the export.
      throw new LocalizableRuntimeException("modelDiscovery",
        "modelDiscovery.exportPolicy.nextError",
        new Object[]{e.toString()}, e);
    }
  }

  private static final Logger log = Logger.getLogger("cloudLink.channel.model.exportPolicy");

  private BModelDiscoveryService modelDiscoveryService;
  private ZipFile zipFile;
  private Enumeration<? extends ZipEntry> modelResults;
  private List<String> networkIds;
  private boolean returnedService;
}
