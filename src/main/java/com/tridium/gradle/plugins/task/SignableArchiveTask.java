/*
 * Extends signing awareness with the manifest to sign and a factory for temporary file trees.
 */
package com.tridium.gradle.plugins.task;

import java.util.jar.Manifest;

import org.gradle.api.internal.file.collections.MapFileTree;

public interface SignableArchiveTask extends SigningAwareTask {
  Manifest getManifest();
  MapFileTree createMapFileTree();
}
