// Stand-in for the host framework: what a certificate's key is for.
package com.tridium.crypto.core.cert;

public enum KeyPurpose
{
  /** TLS client authentication. */
  CLIENT_CERT
}
