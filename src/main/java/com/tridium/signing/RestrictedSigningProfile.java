/*
 * Signs only with keys already in the keystore: checkCertificate merely requires the alias to
 * exist, so keys are never generated, re-signed or renewed, and generateNewCertificate always
 * throws.
 */
package com.tridium.signing;

import com.tridium.support.util.TextExpander;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.gradle.api.Project;

public class RestrictedSigningProfile extends LocalSigningProfile {

  protected RestrictedSigningProfile(Path profile, TextExpander expander, Project project, Properties props) throws Exception {
    super(profile, expander, project, props);
    load();
  }

  /** {@inheritDoc} */
  @Override
  public X509Certificate[] generateNewCertificate(String alias) throws Exception {
    throw new UnsupportedOperationException("the restricted profile cannot generate new certificates");
  }

  @Override
  protected void checkCertificate(String alias) throws Exception {
    if (!keyStore.containsAlias(alias)) {
      throw new IllegalArgumentException("No such alias " + alias + " in keystore");
    }
  }

}
