/*
 * Static helpers shared by the cloud link code: loading modules, building authorization header
 * maps, reading JSON from streams and comparing JSON structurally, enforcing one-of-a-kind
 * children under a parent, locating control points and checking access to them, and finding
 * connection service ORDs. The methods are independent and keep no shared state apart from the
 * logger and a fixed fallback context.
 */
package com.tridium.cloudLink;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;
import com.tridium.sys.Nre;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.query.BQueryResult;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * General static utility methods used across modules.
 *
 */
public final class CloudLinkUtils
{

  /**
   * Private constructor prevents instantiation
   */
  private CloudLinkUtils() {}

  /**
   * Returns whether a module is loaded
   *
   * @param moduleName Name of module to check for.
   * @return True if module exists among loaded modules.
   */
  public static boolean isModuleLoaded(String moduleName)
  {
    try
    {
      // Asks the module manager to load the module for the runtime profile, so a module that is
      // present but not yet loaded gets loaded here; any exception counts as not loaded.
      return Nre.getModuleManager().loadModule(moduleName, RuntimeProfile.rt) != null;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public static Map<String, Object> makeSasTokenAuthHeaderMap(String sasToken)
  {
    // Unlike the bearer variant, this map is immutable, so callers cannot add further headers to
    // it.
    return Collections.singletonMap("Authorization", sasToken);
  }

  public static Map<String, Object> makeBearerTokenAuthHeaderMap(String token)
  {
    // A mutable map, so callers may add more headers after the bearer entry.
    Map<String, Object> headers = new HashMap<>();
    headers.put("Authorization", "Bearer " + token);
    return headers;
  }

  public static JSONObject fromInputStreamToJsonObject(InputStream in)
  {
    // Closing the reader also closes the caller's stream; parse and IO errors surface unchecked,
    // wrapped in RuntimeException.
    try (final InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      return new JSONObject(new JSONTokener(reader));
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public static JSONArray fromInputStreamToJsonArray(InputStream in)
  {
    try (final InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      return new JSONArray(new JSONTokener(reader));
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Defers the write until a stream is supplied; a null obj writes zero bytes, and the stream is
   * neither flushed nor closed here.
   */
  public static Consumer<OutputStream> fromStringToOutputStreamFunc(Object obj)
  {
    return (out) ->
      {
        try
        {
          out.write(Objects.toString(obj, "").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      };
  }

  public static boolean jsonEquivalent(String json1, String json2)
  {
    Objects.requireNonNull(json1, "jsonEquivalent(): JSON String 1 must not be null");
    Objects.requireNonNull(json2, "jsonEquivalent(): JSON String 2 must not be null");
    // Both strings must parse as JSON objects, since they go to the JSONObject overload.
    return jsonEquivalent(new JSONObject(json1), new JSONObject(json2));
  }

  public static boolean jsonEquivalent(JSONArray first, JSONArray second)
  {
    Objects.requireNonNull(first, "jsonEquivalent(): JSONArray 1 must not be null");
    Objects.requireNonNull(second, "jsonEquivalent(): JSONArray 2 must not be null");
    // Order matters for arrays: elements are compared pairwise by index after the lengths match.
    if (first.length() != second.length()) return false;
    for (int i = 0; i < first.length(); i++) {
      Object firstItem = first.get(i);
      Object secondItem = second.get(i);
      if (firstItem instanceof JSONObject)
      {
        if (!(secondItem instanceof JSONObject)) return false;
        if (!jsonEquivalent((JSONObject) firstItem, (JSONObject) secondItem))
          return false;
      } else if(firstItem instanceof JSONArray) {
        if (!(secondItem instanceof JSONArray)) return false;
        if (!jsonEquivalent((JSONArray) firstItem, (JSONArray) secondItem))
          return false;
      } else {
        // Scalars compare by string form, so the number 1 and the string "1" count as equal, and
        // two nulls match as "null".
        if (!Objects.toString(firstItem).equals(Objects.toString(secondItem)))
          return false;
      }
    }
    return true;
  }

  public static boolean jsonEquivalent(JSONObject first, JSONObject second)
  {
    Objects.requireNonNull(first, "jsonEquivalent(): JSONObject 1 must not be null");
    Objects.requireNonNull(second, "jsonEquivalent(): JSONObject 2 must not be null");
    // Equal key counts plus every first key being present in second means both objects have the
    // same key set, so no reverse pass is needed.
    if (first.length() != second.length()) return false;
    Iterator<?> iter = first.keys();
    while (iter.hasNext())
    {
      String key = Objects.toString(iter.next());
      if (!second.has(key)) return false;
      Object firstValue = first.get(key);
      Object secondValue = second.get(key);
      if (firstValue instanceof JSONObject)
      {
        if (!(secondValue instanceof JSONObject)) return false;
        if (!jsonEquivalent((JSONObject) firstValue, (JSONObject) secondValue)) return false;
      } else if (firstValue instanceof JSONArray)
      {
        if (!(secondValue instanceof JSONArray)) return false;
        if (!jsonEquivalent((JSONArray) firstValue, (JSONArray) secondValue)) return false;
      } else if (!Objects.toString(firstValue).equals(Objects.toString(secondValue)))
      {
        return false;
      }
    }
    return true;
  }

  public static void checkParentForDuplicates(BComponent parent, BComponent child, Type expectedParentType, boolean onlyFrozen, Context cx)
  {
    // The parent type is checked first, so a wrong parent throws before any sibling scan.
    if (!parent.getType().is(expectedParentType)) {
      throw new IllegalParentException("baja", "IllegalParentException.parentAndChild", new Object[] {parent.getType(), child.getType()});
    }

    final SlotCursor<Property> slots = parent.getProperties();
    // Only properties whose value is an instance of the child's class are visited; the exact-type
    // check below then excludes subclasses.
    while(slots.next(child.getClass())) {
      final BValue val = slots.get();
      if ((val != child) && (child.getType().equals(val.getType()))) {
        // With onlyFrozen false, any sibling of the same type is rejected; with it true, a
        // duplicate is tolerated only while the child sits in a frozen (non-dynamic) slot, so a
        // newly added dynamic copy still throws.
        if ((!onlyFrozen) || (child.getPropertyInParent() == null || child.getPropertyInParent().isDynamic()))
        {
          throw new IllegalChildException("cloudLink",
              "illegalDuplicate.parentType.childType",
              new Object[] {parent.getType(), child.getType()});
        }
      }
    }
  }

  /**
   * Finds a control point by CloudId or by a slot path in the Station.
   * @param messageId incoming message Id
   * @param pointId CloudId or slot path of the control point to be found
   * @return control point or null
   */
  public static BControlPoint findPoint(String messageId, String pointId)
  {
    BControlPoint point = null;

    // Attempt using Cloud Id
    try {
      final BFacets facets = BFacets.make("cloudId", pointId);
      // The {cloudId} placeholder is filled from the facets passed to get, and only the first
      // query hit is used.
      final BOrd ord = BOrd.make("station:|slot:/|neql:nc:cloudId = {cloudId}");
      final BQueryResult result = (BQueryResult) ord.get(Sys.getStation(), facets);
      final Iterator<? extends BIObject> resultIterator = result.cursor().iterator();
      if (resultIterator.hasNext()) point = (BControlPoint) resultIterator.next().as(BControlPoint.class);
    } catch (Exception ex)
    {
      // A failed query is logged at CONFIG and falls through to the path lookup.
      log.log(Level.CONFIG, "Error getting point by CloudId " + messageId, ex);
    }

    // If not found using cloud id, attempt with station path
    if (point == null)
    {
      try
      {
        // pointId is appended to the station scheme as a slot path, e.g.
        // "slot:/Drivers/Points/Temp".
        final BOrd ord = BOrd.make("station:|" + pointId);
        point = (BControlPoint) ord.get().as(BControlPoint.class);
      } catch (Exception ignore)
      {
        log.info(() -> String.format("unable to find point corresponding to id %s %s", pointId, messageId));
      }
    }
    // Null when neither lookup resolved.
    return point;
  }

  public static boolean isPointReadAllowed(BControlPoint controlPoint, Context cx) {
    // The operator flag on the point's slot in its parent decides whether operator or admin
    // permission is needed.
    if (Flags.isOperator(controlPoint.getParent(), controlPoint.getPropertyInParent())) {
      return controlPoint.getPermissions(cx).hasOperatorRead();
    } else {
      return controlPoint.getPermissions(cx).hasAdminRead();
    }
  }

  public static boolean isPointWriteAllowed(BControlPoint controlPoint, Context cx) {
    if (Flags.isOperator(controlPoint.getParent(), controlPoint.getPropertyInParent())) {
      return controlPoint.getPermissions(cx).hasOperatorWrite();
    } else {
      return controlPoint.getPermissions(cx).hasAdminWrite();
    }
  }

  /**
   * Finds the ORDs of the Cloud Connection Services in the station.
   */
  public static List<BOrd> findCloudConnectionServiceOrds() {
    try {
      // Both zero and several services are only logged; every found service's nav ORD is still
      // returned.
      BComponent[] cloudConnectionServices = Sys.getServices(BCloudConnectionService.TYPE);
      if (cloudConnectionServices.length == 0) {
        log.info(() -> "No Cloud Connection Services defined.");
      } else if (cloudConnectionServices.length > 1) {
        log.info(() -> "Multiple Cloud Connection Services defined.");
     }
      return Arrays.asList(cloudConnectionServices).stream()
                 .map(BComponent::getNavOrd)
                 .collect(Collectors.toList());
    } catch (Exception e) {
      log.warning(() -> String.format("Failed to retrieve Cloud Connection Service: %s", e.getMessage()));
      // Any failure yields an empty list rather than an exception.
      return Collections.emptyList();
    }
  }

  /**
   * Returns a string representation of a Map of lists of strings
   * @param multiMap a map of lists of strings
   * @return String representation of the input
   */
  public static String makeMultiMapString(Map<String, List<String>> multiMap) {
    // Produces e.g. "{a=[x, y], b=[]}", with keys in the map's iteration order.
    return multiMap.keySet().stream()
                  .map(key -> key + '=' + multiMap.get(key).toString())
                  .collect(Collectors.joining(", ", "{", "}"));
  }

  /**
   * Equality is by identity, and the constant hash code stays consistent with that, so this
   * context matches only itself.
   */
  public static final Context fallbackContext = new BasicContext() {
    public boolean equals(Object obj) {
        return this == obj;
    }
    public int hashCode() {
      return 1;
    }
    public String toString() {
      return "cloudLink:fallbackContext";
    }
  };

  private static final Logger log = Logger.getLogger("cloudLink.util");
}
