// Stand-in for the host framework: an X.509 certificate extension as the framework's certificate views see it.
package javax.baja.nre.security;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public interface IX509Extension
{
  String getIdentifier();
  ASN1ObjectIdentifier getOid();
  boolean isCritical();
  Extension getExtension();
}
