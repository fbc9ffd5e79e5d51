package com.tridium.portal.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

import com.tridium.sys.Nre;

/**
 * Wraps the Portal Licensing API calls.  Also provides a function to
 * check if the licensing server is online and responding.
 */
public final class PortalApi
{
  private PortalApi() {}

////////////////////////////////////////////////////  
// LicenseRequest
///////////////////////////////////////////////////
  
  private static XElem request(String name, String path)
  {
    // The path attribute travels in the request body. post also reads it to build the URL.
    XElem cmd = new XElem(name);
    cmd.addAttr("path", path);
    return cmd;
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////////////////////////
  
  public static final String DEFAULT_HOST   = "https://portal.example";
  /**
   * Used only when portal.host has no "://" prefix.
   */
  public static final String DEFAULT_SCHEME = "http";
  /**
   * A port of -1 makes URL use the scheme's default port.
   */
  public static final int    DEFAULT_PORT   = -1;

  /**
   * The id of the host this program runs on.
   */
  public static final String MY_HOST_ID = Nre.getHostId();
  
  public static String getPortalAddress()
  { 
    // Read on every request, so a changed portal.host property takes effect on the next call.
    return System.getProperty("portal.host", DEFAULT_HOST);
  }

  /**
   * The brand of this host: the brandId of the "brand" feature in the first of its installed
   * licenses that has one, or null.
   */
  public static String getLocalBrandId()
  {
    File[] files = new File(Nre.getNiagaraHome(), "security" + File.separator + "licenses")
      .listFiles((dir, name) -> name.endsWith(".license"));
    if (files == null) return null;
    Arrays.sort(files);
    for (File file : files)
    {
      try (InputStream in = new FileInputStream(file))
      {
        for (XElem feature : XParser.make(in).parse(false).elems("feature"))
          if ("brand".equals(feature.get("name", null)) && feature.get("brandId", null) != null)
            return feature.get("brandId");
      }
      catch (Exception e)
      {
        // an unreadable license names no brand
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// getLicenses
////////////////////////////////////////////////////////////////  

  /**
   * Get the current licenses for the hostId.  Multiple modules from
   * the same vendor are included in one file.  Modules from different
   * vendors are in separate files, returned in separate licensefile
   * elements.
   */
  public static XElem[] getLicenses(String hostId, String brand, String version)
    throws Exception
  {
    XElem req = PortalApi.request("req", "/ws/license/api31/getByHostId");
    XElem params = new XElem("params");
    params.addAttr("hostId", hostId);
    // clientVersion is added even when version is null. The "version" attribute is added only when
    // version is non-null.
    params.addAttr("clientVersion", version);
    if (brand != null) params.addAttr("brand", brand);
    if (version != null) params.addAttr("version", version);
    req.addContent(params);

    XElem resp = post(req);
    XElem[] licenseFileElems = resp.elems("licensefile");
    
    // Without licensefile elements, wrap any bare license elements in a single licensefile.
    if (licenseFileElems.length == 0) 
    {
      XElem[] licenses = resp.elems("license");
      if (licenses.length == 0)
      {
        // An error element throws with its msg. A "failed" element also throws with its cause,
        // except when the cause is exactly "No license found.", which returns null.
        XElem error = resp.elem("error");
        if (error != null)
        {
          throw new PortalApiException(resp.elem("error").get("msg"));
        }
        else
        {
          error = resp.elem("failed");
          if (error != null && (!"No license found.".equals(resp.elem("failed").get("cause", ""))))
          {
            throw new PortalApiException(resp.elem("failed").get("cause", ""));
          }
          else
          {
            // Callers get null rather than an empty array when no licenses exist.
            return null;
          }
        } 
      }


      // Bare license elements are moved out of the response into one synthesized licensefile.
      licenseFileElems = new XElem[] { new XElem("licensefile") };
      for(XElem elem : licenses)
      {
        resp.removeContent(elem);
        licenseFileElems[0].addContent(elem);
      }
    }

    return  licenseFileElems;
  }  
  
  ////////////////////////////////////////////////////////////////
  // getLicenseUpdates
  ////////////////////////////////////////////////////////////////
   
  /**
   * Checks for updates to the list of licenses.  
   * Returns new or changed licenses.
   */
  public static XElem[] getLicenseUpdates(XElem[] summaries)
    throws Exception
  {
    // This uses the same endpoint as getCertificateUpdates. Only "license" elements are taken from
    // the response.
    XElem req = PortalApi.request("req", "/ws/license/api31/getUpdates");
    // Copies are sent so that the caller's summary elements are not reparented into the request.
    for(int i=0; i<summaries.length; ++i)
      req.addContent(summaries[i].copy());

    XElem resp = post(req);
    return resp.elems("license");
  }

  ////////////////////////////////////////////////////////////////
  // getCertificateUpdates
  ////////////////////////////////////////////////////////////////

  /**
   * Checks for updates to the list of certificates.
   * Returns new or changed certificates.
   */
  public static XElem[] getCertificateUpdates(XElem[] summaries)
    throws Exception
  {
    // This uses the same endpoint as getLicenseUpdates. Only "certificate" elements are taken from
    // the response.
    XElem req = PortalApi.request("req", "/ws/license/api31/getUpdates");
    for(int i=0; i<summaries.length; ++i)
      req.addContent(summaries[i].copy());

    XElem resp = post(req);
    return resp.elems("certificate");
  }

  ////////////////////////////////////////////////////////////////
  // getCertificates
  ////////////////////////////////////////////////////////////////  
  
  public static XElem[] getCertificates(String hostId)
    throws Exception
  {
    // Same as passing no brand.
    return getCertificates(hostId, null);
  } 
  
  /**
   * Get the current certificates for the hostId.
   */
  public static XElem[] getCertificates(String hostId, String brand)
    throws Exception
  {
    XElem req = PortalApi.request("req", "/ws/license/api31/getCertsByHostId");
    XElem params = new XElem("params");
    params.addAttr("hostId", hostId);
    if (brand != null) params.addAttr("brand", brand);
    req.addContent(params);
    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    // With no certificates, an error element throws with its msg. Otherwise null is returned.
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      return null;
    }
    
    return certs;
  }
  
  ////////////////////////////////////////////////////////////////
  // getCertificate (vendor)
  ////////////////////////////////////////////////////////////////  
  
  public static XElem getCertificate(String vendor)
    throws Exception
  {
    XElem req = PortalApi.request("req", "/ws/license/api31/getCertByVendor");
    XElem params = new XElem("params");
    params.addAttr("vendor", vendor );
    req.addContent(params);
    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      return null;
    }
    
    // Only the first certificate is returned, even when the response holds several.
    return certs[0];
  }

  ////////////////////////////////////////////////////////////////
  // getCertificates (vendors)
  ////////////////////////////////////////////////////////////////  
  
  public static XElem[] getCertificates(String[] vendors)
    throws Exception
  {
    // Returns null without contacting the server.
    if (vendors == null || vendors.length == 0) return null;
    
    XElem req = PortalApi.request("req", "/ws/license/api31/getCertsForVendors");
    XElem params = new XElem("params");
    for(int i=0; i<vendors.length; ++i)
    {
      XElem vendorElem = new XElem("vendor");
      vendorElem.setAttr("name", vendors[i]);
      params.addContent(vendorElem);
    }
    req.addContent(params);
    XElem resp = post(req);
    XElem[] certs = resp.elems("certificate");
    if (certs == null || certs.length == 0)
    {
      XElem error = resp.elem("error");
      if (error != null)
        throw new PortalApiException(resp.elem("error").get("msg"));
      return null;
    }
    
    return certs;
  }

  ////////////////////////////////////////////////////////////////
  // checkConnectivity
  ////////////////////////////////////////////////////////////////
  
  /**
   * Checks to see if we can get to the license server.
   */
  public static boolean checkConnectivity()
  {
    // Any failure, including an unparsable reply, counts as offline. The reply's content is
    // ignored.
    try
    {
      PortalApi.get("/ws/license/api31/ping");
      return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  ////////////////////////////////////////////////////////////////
  // get, post, etc
  ////////////////////////////////////////////////////////////////
  
  private static class GetPrivilegedAction implements PrivilegedExceptionAction<XElem>
  {
    private GetPrivilegedAction(String uri)
    {
      this.uri = uri;
    }

    /**
    * Performs the privileged action.
    *
    * @return a {@code XElem}
    * @exception Exception If the application-defined portion of the
    *      privileged computation wants to throw a checked exception.
    */
    public XElem run()
      throws Exception
    {
      String address = getPortalAddress();
      
      String scheme = DEFAULT_SCHEME;
      int endScheme = address.indexOf("://");
      if (endScheme != -1)
      {
        scheme = address.substring(0, endScheme);
        address = address.substring(endScheme + 3);
      }
      
      int port = DEFAULT_PORT;
      int colon = address.indexOf(':');
      if (colon != -1)
      {
        // The text after the colon must be a bare number, or parseInt throws
        // NumberFormatException. "host:8443/x" throws, for example.
        port = Integer.parseInt(address.substring(colon + 1));
        address = address.substring(0, colon);              
      }

      URL url = new URL(scheme, address, port, uri);
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      // The connect timeout is 30 000 ms.
      conn.setConnectTimeout(30000);
      XElem resp = XParser.make(conn.getInputStream()).parse(true);
      conn.disconnect();

      return resp;     
    }      
    
    private final String uri;
  }
  
  /**
   * Performs a privileged get of a URI.
   */
  protected static XElem get(String uri)
    throws Exception
  { 
    try
    {
      // Checked exceptions from run arrive wrapped in PrivilegedActionException.
      return AccessController.doPrivileged(new GetPrivilegedAction(uri)); 
    }
    catch(PrivilegedActionException pae)
    {
      // Unwraps and rethrows, so callers see the original exception.
      throw pae.getException();
    }    
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // post
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private static class PostPrivilegedAction implements PrivilegedExceptionAction<XElem>
  {
    private PostPrivilegedAction(XElem req)
    {
      this.req = req;
    }
    
    /**
    * Performs the privileged action.
    *
    * @return a {@code XElem}
    * @exception Exception If the application-defined portion of the
    *      privileged computation wants to throw a checked exception.
    */
    public XElem run()
      throws Exception
    {
      String address = getPortalAddress();
      
      String scheme = DEFAULT_SCHEME;
      int endScheme = address.indexOf("://");
      if (endScheme != -1)
      {
        scheme = address.substring(0, endScheme);
        address = address.substring(endScheme + 3);
      }
      
      int port = DEFAULT_PORT;
      int colon = address.indexOf(':');
      if (colon != -1)
      {
        port = Integer.parseInt(address.substring(colon + 1));
        address = address.substring(0, colon);              
      }

      // The URL path comes from the request's path attribute, set by request().
      URL url = new URL(scheme, address, port, req.get("path"));
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setConnectTimeout(30000);
      conn.setDoInput(true);
      // Writing to the output stream makes HttpURLConnection send a POST.
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      conn.setRequestProperty("Content-Type", "text/xml");
      XWriter xOut = new XWriter(conn.getOutputStream());
      req.write(xOut);
      // The body must be fully flushed before the response is read.
      xOut.flush();
      XElem resp = XParser.make(conn.getInputStream()).parse(true);
      conn.disconnect();

      return resp;      
    } 
    
    private final XElem req;
  }
  
  /**
   * Executes a post of a request.
   */
  protected static XElem post(XElem req)
    throws Exception
  {
    try
    {
      return AccessController.doPrivileged(new PostPrivilegedAction(req));   
    }
    catch(PrivilegedActionException pae)
    {
      throw pae.getException();
    }   
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Test
  ////////////////////////////////////////////////////////////////////////////////  
  
  public static void main(String[] args)
    throws Exception
  {
    // Prints connectivity, then dumps the licenses for the host ID in args[0], or why there are none.
    System.out.println("online: " + PortalApi.checkConnectivity());
    
    XElem[] licenses;
    try
    {
      licenses = getLicenses(args[0], null, null);
    }
    catch (Exception e)
    {
      System.out.println("no licenses: " + e);
      return;
    }
    for(int i=0; licenses != null && i<licenses.length; ++i)
    {
      System.out.println("------ " + i + " ------");
      licenses[i].dump();
    }
  }
}
