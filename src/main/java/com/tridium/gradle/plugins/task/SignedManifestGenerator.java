/*
 * When Gradle calls it, produces the META-INF signing files for an archive. It first writes
 * MANIFEST.MF from the task's manifest. Then, for each alias, it adds a signature file derived
 * from those bytes and a signature block made by the task's signing profile. All files are held in
 * memory in a temporary map file tree, which is returned as a file tree.
 */
package com.tridium.gradle.plugins.task;

import com.tridium.gradle.plugins.module.action.WriteBytesAction;
import com.tridium.gradle.plugins.module.util.SignedManifest;
import com.tridium.signing.SigningProfile;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.gradle.api.internal.file.collections.FileTreeAdapter;
import org.gradle.api.internal.file.collections.MapFileTree;

/**
 * Generates the final manifest file and, for each signing alias, a
 * signature file and signature block based on that manifest.
 */
class SignedManifestGenerator implements Callable<FileTreeAdapter> {
  public SignedManifestGenerator(SignableArchiveTask task, MessageDigest digest) {
    this.task = task;
    this.digest = digest;
  }

  @Override
  public FileTreeAdapter call() throws Exception {
    // Create a temporary file tree to store the output tree
    MapFileTree manifestSources = this.task.createMapFileTree();

    // Create the manifest file
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    this.task.getManifest().write(baos);
    byte[] mfBytes = baos.toByteArray();
    manifestSources.add("MANIFEST.MF", new WriteBytesAction(mfBytes));

    // Create the other artifacts
    int count = 1;
    // Base names use up to seven uppercased alias characters plus a counter starting at 1. For
    // example, aliases mycompanycert and abc, iterated in that order, give MYCOMPA1 and ABC2.
    for (String alias : this.task.getAliases()) {
      String fileName;
      if (alias.length() >= 7) {
        fileName = alias.substring(0, 7).toUpperCase(Locale.ROOT) + count;
      } else {
        fileName = alias.toUpperCase(Locale.ROOT) + count;
      }
      count++;

      // A fresh SignedManifest parses the same manifest bytes for each alias, and the block's
      // extension is the profile's key algorithm.
      SignedManifest signedManifest = new SignedManifest(digest);
      signedManifest.parse(mfBytes);

      byte[] sfBytes = signedManifest.getManifestBytes();

      SigningProfile profile = this.task.getSigningProfile();
      byte[] sigBytes = profile.signBytes(alias, sfBytes);

      manifestSources.add(fileName + ".SF", new WriteBytesAction(sfBytes));
      manifestSources.add(fileName + '.' + profile.getKeyAlg(), new WriteBytesAction(sigBytes));
    }

    return new FileTreeAdapter(manifestSources);
  }

  private final SignableArchiveTask task;
  private final MessageDigest digest;
}
