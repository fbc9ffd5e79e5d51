// Stand-in for the host framework: what a new certificate holds.
package com.tridium.crypto.core.cert;

import java.util.Date;

public class NCertificateParameters
{
  /**
   * The key usage bits (0 for the purpose's own) and the alternative names and emails; this
   * stand-in's callers give none of the latter.
   */
  public NCertificateParameters(String alias, String subjectDn, String issuerDn, Date notBefore, Date notAfter,
                                int keyUsage, KeyPurpose purpose, String[] dnsNames, String[] ipAddresses, String[] emails)
  {
    this.alias = alias;
    this.subjectDn = subjectDn;
    this.issuerDn = issuerDn;
    this.notBefore = notBefore;
    this.notAfter = notAfter;
    this.keyUsage = keyUsage;
    this.purpose = purpose;
  }

  final String alias;
  final String subjectDn;
  final String issuerDn;
  final Date notBefore;
  final Date notAfter;
  final int keyUsage;
  final KeyPurpose purpose;
}
