package com.tridium.gradle.plugins.signing;

import java.util.Set;

import org.gradle.api.provider.PropertyState;
import org.gradle.api.tasks.Input;

/**
 * Something that signs with the keys of one or more aliases.
 */
public interface SigningAware {
  /**
   * The aliases of the signing keys, as a lazy property.
   */
  PropertyState<Set<String>> getAliasesPropertyState();

  @Input
  default Set<String> getAliases() {
    return getAliasesPropertyState().get();
  }
}
