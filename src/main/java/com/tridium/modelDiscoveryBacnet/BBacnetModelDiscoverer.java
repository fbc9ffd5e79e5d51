package com.tridium.modelDiscoveryBacnet;

import com.tridium.bacnet.job.BBacnetDiscoverPointsJob;
import com.tridium.bacnet.job.BDiscoveryPoint;
import com.tridium.bacnet.job.BDiscoveryPointTable;
import com.tridium.modelDiscovery.BModelDiscoverer;
import com.tridium.modelDiscovery.DiscoveryUtils;
import com.tridium.util.EscUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.job.JobLog;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.util.Lexicon;

/**
 * Model discoverer for bacnet devices and networks
 */
@NiagaraType(
  agent = @AgentOn( types = { "bacnet:BacnetDevice", "bacnet:BacnetNetwork" } )
)
public class BBacnetModelDiscoverer extends BModelDiscoverer
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Create a Bacnet model discoverer
   */
  public BBacnetModelDiscoverer()
  {
    historyToCloudIdMap = new HashMap<>();
  }

////////////////////////////////////////////////////////////////
// Discover
////////////////////////////////////////////////////////////////

  /**
   * Network discovery is not supported; this logs a message to the job and
   * returns false. Extended classes should provide their own implementation for
   * networks.
   *
   * @param out the zip output stream
   * @param network the bacnet network
   * @param job the job
   *
   * @return false, we don't do network discovery
   */
  @Override
  public boolean discoverModelInfo( ZipOutputStream out, BDeviceNetwork network, BJob job ) throws Exception
  {
    // Returning false tells the caller that nothing was written for the network. Only a log
    // message is produced.
    job.log().message( lex.getText( "modelDiscovererBacnet.network.discoverModelInfo.notSupported" ) );
    return false;
  }

  /**
   * Discovers the points of the remote device and writes their information
   * to the zip output stream
   *
   * @param out the zip output stream
   * @param remoteDevice the remote bacnet device
   * @param job the job used for logging
   * @return true
   */
  @Override
  public boolean discoverModelInfo( ZipOutputStream out, BDevice remoteDevice, BJob job ) throws Exception
  {
    JobLog log = job.log();
    BBacnetDevice device = (BBacnetDevice) remoteDevice;
    log.message( lex.getText( lexDeviceStartKey, new Object[] { getDeviceName( device ) } ) );

    String basePath = DiscoveryUtils.getDevicePathFromNetwork( device );

    // This must run before writePointInfo. It fills facetsMap as a side effect, and writePointInfo
    // reads that map together with pointsMap.
    pointsMap = discoverPoints( device, log );
    writePointInfo( pointsMap, facetsMap, basePath, out, log, lex, lexWriteErrorKey );

    // Runs only after writePointInfo has finished with both maps.
    releaseMaps();

    return true;
  }

  /**
   * Discover the points on the bacnet device
   *
   * @param remoteDevice remote bacnet device
   * @param log JobLog for messaging
   * @return the discovered points
   */
  @Override
  protected Map<String, Entity> discoverPoints( BDevice remoteDevice, JobLog log )
  {
    Map<String, Entity> entityMap = new HashMap<>();

    BBacnetDevice device = (BBacnetDevice) remoteDevice;

    // A null ord means no discovery job was submitted. In that case the device contributes an
    // empty, immutable map and adds no entries to facetsMap.
    BOrd jobOrd = device.getPoints().doSubmitPointDiscoveryJob( null );
    if( jobOrd == null )
    {
      return Collections.emptyMap();
    }
    BBacnetDiscoverPointsJob job = (BBacnetDiscoverPointsJob) jobOrd.get( Sys.getStation() );

    // The job's children are read only after this wait, so the point list comes from the finished
    // discovery.
    DiscoveryUtils.waitForJob( job, log, getDeviceName( device ) + ".points" );

    BDiscoveryPoint[] discPts = (BDiscoveryPoint[]) job.getChildren( BDiscoveryPoint.class );

    log.message( lex.getText( "modelDiscovererBacnet.device.foundPoints",
      new Object[] { discPts.length, getDeviceName( device ) } ) );

    for( BDiscoveryPoint e : discPts )
    {
      // Keys are the platform file separator followed by the slot-escaped object name. Two points
      // with the same object name share a key, so the later one replaces the earlier in both maps.
      String key = File.separator + EscUtil.slot.escape( e.getObjectName() );

      BDiscoveryPointTable discPtProps = job.doDiscover( e );
      BDiscoveryPoint[] props = (BDiscoveryPoint[]) discPtProps.getChildren( BDiscoveryPoint.class );
      for( BDiscoveryPoint propPt : props )
      {
        // Each property becomes one facet keyed by its property identifier, with the value stored
        // as a string. The facets are merged back into the point, so they build up across the
        // loop.
        BFacets newFacet = BFacets.make( propPt.getPropertyIdentifier(), propPt.getValue().toString() );
        e.setFacets( BFacets.make( e.getFacets(), newFacet ) );
      }

      // Stored only after every property is merged, so this map and the entity carry the same
      // complete facets.
      facetsMap.put( key, e.getFacets() );
      entityMap.put( key, e );
    }

    return entityMap;
  }

////////////////////////////////////////////////////////////////
// Utility
////////////////////////////////////////////////////////////////

    protected static String getDeviceName( BDevice device )
    {
          // An unmounted device has no slot name, so a fixed label is used in log messages and the
          // job name.
          return device.isMounted() ? device.getName() : "BacnetDevice";
        }

////////////////////////////////////////////////////////////////
// Convert Entity To Point
////////////////////////////////////////////////////////////////

  /**
   * Uses the last segment of the slot path as the name for the created point
   * @return name from slot path
   */
  @Override
  public String getPointCreationName( String slotpath, Entity e )
  {
    // lastIndexOf gives -1 when there is no '/', so the whole path is returned. For example,
    // "/a/b/c" gives "c", "abc" gives "abc", and "a/" gives an empty name.
    return slotpath.substring( slotpath.lastIndexOf( '/' ) + 1 );
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final String lexWriteErrorKey      = "modelDiscovererBacnet.device.writePoint.error";
  private static final String lexDeviceStartKey     = "modelDiscovererBacnet.device.start";
  protected static final Lexicon lex = Lexicon.make( "modelDiscoveryBacnet" );

  private static final Set<Integer> discoveryProperties;

  static
  {
    // bacnet property identifiers
    Integer[] props =
    {
      117,
      4,
      46,
      110,
      69,
      65,
      106,
      31
    };

    discoveryProperties = new HashSet<>();
    Collections.addAll( discoveryProperties, props );
  }

  private static final Set<Integer> deviceDiscoveryProps;
  static
  {
    // bacnet property identifiers
    Integer[] props2 =
    {
      58,
      28,
      77,
      44,
      12,
      70
    };

    deviceDiscoveryProps = new HashSet<>();
    Collections.addAll( deviceDiscoveryProps, props2 );
  }

////////////////////////////////////////////////////////////////
// Baja Type Definition
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  @SuppressWarnings("all")
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetModelDiscoverer.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
