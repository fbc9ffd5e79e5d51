package com.tridium.cloudLink.forge.msg;

import java.io.IOException;

/**
 * Writes one kind of model entity into the model file, keyed by its cloud id.
 */
public interface IForgeModelEntitySerializer<T>
{
  void serialize(T entity) throws IOException;
}
