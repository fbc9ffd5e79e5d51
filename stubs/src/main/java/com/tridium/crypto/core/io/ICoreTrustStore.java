// Stand-in for the host framework: a store of trusted certificates.
package com.tridium.crypto.core.io;

import java.util.Enumeration;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

public interface ICoreTrustStore
{
  Enumeration<NX509CertificateEntry> getCertificates();
}
