/*
 * Exposes one publishable artifact and its runtime dependency set to Gradle as a software
 * component, keeping both references exactly as passed to the constructor and handing them back
 * from the getters.
 */
package com.tridium.gradle.plugins.module;

import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.PublishArtifact;
import org.gradle.api.component.SoftwareComponent;

/**
 * Gradle SoftwareComponent wrapper for a module artifact and its runtime dependencies.
 */
public class ModuleComponent implements SoftwareComponent
{
  public ModuleComponent(PublishArtifact artifact, DependencySet runtimeDependencies)
  {
    this.artifact = artifact;
    this.runtimeDependencies = runtimeDependencies;
  }

  /** @inheritDoc */
  @Override
  public String getName()
  {
    // A fixed name, so every instance reports the same component name whatever artifact it wraps.
    return "module";
  }

  public DependencySet getRuntimeDependencies()
  {
    return runtimeDependencies;
  }

  public PublishArtifact getArtifact()
  {
    return artifact;
  }

  private final PublishArtifact artifact;
  private final DependencySet runtimeDependencies;
}
