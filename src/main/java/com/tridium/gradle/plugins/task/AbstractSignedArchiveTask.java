package com.tridium.gradle.plugins.task;

import com.tridium.gradle.plugins.module.action.FileChecksumCopyAction;
import com.tridium.gradle.plugins.signing.TaskUtil;
import com.tridium.signing.SigningProfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.internal.file.collections.MapFileTree;
import org.gradle.api.internal.file.copy.CopyActionExecuter;
import org.gradle.api.internal.file.copy.CopySpecInternal;
import org.gradle.api.provider.PropertyState;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;

/**
 * Digests every archived entry into the manifest and adds the generated manifest and per-alias
 * signature files under META-INF.
 */
public abstract class AbstractSignedArchiveTask extends AbstractArchiveTask implements SignableArchiveTask {

  // <editor-fold desc="Constructors">
  protected AbstractSignedArchiveTask() {
    try {
      // This digest is shared with the manifest generator. Its algorithm name also forms the
      // "SHA-256-Digest" attribute name.
      this.digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new GradleException("Could not create task", e);
    }

    // Add the dynamically generated manifest and signature files to the signed spec
    this.getSignedSpec().from(new SignedManifestGenerator(this, digest));
  }
  // </editor-fold>

  // <editor-fold desc="Public API">
  @Override
  public PropertyState<Set<String>> getAliasesPropertyState() {
    return this.aliases;
  }

  @Internal
  @Override
  public Manifest getManifest() {
    return manifest;
  }

  @Override
  protected CopySpecInternal createRootSpec() {
    CopySpecInternal rootSpec = super.createRootSpec();

    // Create the spec for the META-INF directory and, below it, the spec for its other content
    this.signedSpec = ((CopySpecInternal) rootSpec.addChild().into("META-INF")).addChild();
    this.metaInf = signedSpec.addChild();

    return rootSpec;
  }

  @Override
  @Internal
  public MapFileTree createMapFileTree() {
    return new MapFileTree(getTemporaryDirFactory(), getFileSystem(), getDirectoryFileTreeFactory());
  }

  @Override
  @Internal
  public SigningProfile getSigningProfile() {
    try {
      return TaskUtil.getRootSigningProfile(this);
    } catch (Exception e) {
      throw new GradleException("Cannot get signing profile for " + getName(), e);
    }
  }

  @Inject
  protected ProviderFactory getProviderFactory() {
    // Gradle injects the implementation. This body runs only if the task is created outside
    // Gradle's instantiation.
    throw new UnsupportedOperationException("");
  }

  // </editor-fold>

  // <editor-fold desc="Internal API">
  @Internal
  protected CopySpecInternal getSignedSpec() {
    return signedSpec;
  }

  @Internal
  protected CopySpecInternal getMetaInf() {
    return metaInf;
  }

  @TaskAction
  @Override
  protected void copy() {
    // Add checksum digests for META-INF content
    addChecksumsForContent(this.getMetaInf(), "META-INF");

    // Add checksum digests for Module content
    addChecksumsForContent(this.getMainSpec(), "");

    // Call the super
    super.copy();
  }

  /*
   * Performs copy action to allow for digest calculation.
   * @param content The content to perform the copy.
   * @param contentRoot The content root that may be required to added to the files path.
   */
  private void addChecksumsForContent(CopySpecInternal content, String contentRoot) {
    // Performs a copy action to generate the checksum value to be placed into the manifest
    CopyActionExecuter copyActionExecuter =
            new CopyActionExecuter(getInstantiator(), getFileSystem(), false);
    // contentRoot prefixes entry names: "META-INF" for metaInf files and "" for main content.
    FileChecksumCopyAction copyAction =
            new FileChecksumCopyAction(this.digest, contentRoot);
    copyActionExecuter.execute(content, copyAction);

    // Adjust the MANIFEST.MF attributes using the information from the above operation
    for (Map.Entry<String, String> entry : copyAction.getDigests().entrySet()) {
      Attributes attributes = new Attributes();
      String digestValue = entry.getValue();
      attributes.putValue(this.digest.getAlgorithm() + "-Digest", digestValue);
      // An entry for a name already in the manifest is replaced, so a rerun overwrites the earlier
      // digest.
      this.getManifest().getEntries().put(entry.getKey(), attributes);
    }
  }
  // </editor-fold>

  // <editor-fold desc="Members">
  private final PropertyState<Set<String>> aliases =
          (PropertyState) getProviderFactory().property(Set.class);
  private final Manifest manifest = new Manifest();
  private CopySpecInternal signedSpec;
  private CopySpecInternal metaInf;
  protected final MessageDigest digest;
  // </editor-fold>
}
