// Stand-in for the host framework: readable names of the object identifiers found in certificates.
package com.tridium.crypto.core.util;

import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public final class OidMap
{
  private OidMap() {}

  public static final ASN1ObjectIdentifier KEY_USAGE = Extension.keyUsage;
  public static final ASN1ObjectIdentifier BASIC_CONSTRAINTS = Extension.basicConstraints;

  /** The name of the identifier, or its dotted form when it has no name here. */
  public static String get(String oid)
  {
    return NAMES.getOrDefault(oid, oid);
  }

  public static String get(ASN1ObjectIdentifier oid)
  {
    return get(oid.getId());
  }

  private static final Map<String, String> NAMES = Map.of(
    KEY_USAGE.getId(), "Key Usage",
    BASIC_CONSTRAINTS.getId(), "Basic Constraints",
    Extension.subjectKeyIdentifier.getId(), "Subject Key Identifier",
    Extension.authorityKeyIdentifier.getId(), "Authority Key Identifier",
    Extension.extendedKeyUsage.getId(), "Extended Key Usage",
    Extension.subjectAlternativeName.getId(), "Subject Alternative Name",
    KeyPurposeId.id_kp_serverAuth.getId(), "Server Authentication",
    KeyPurposeId.id_kp_clientAuth.getId(), "Client Authentication",
    KeyPurposeId.id_kp_codeSigning.getId(), "Code Signing",
    KeyPurposeId.id_kp_timeStamping.getId(), "Time Stamping");
}
