package com.tridium.cloudLink.util;

import javax.baja.license.Feature;

/**
 * A component whose use a licence feature limits.
 */
public interface LicenseLimit
{
  Feature getLicenseFeature();
}
