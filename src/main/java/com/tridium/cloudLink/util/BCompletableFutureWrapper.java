/*
 * Lets an asynchronous action return its CompletableFuture as a framework value. make wraps the
 * future, getFuture hands it back for the caller to wait on or chain, and toString shows the
 * future's completion state.
 */
package com.tridium.cloudLink.util;

import java.util.concurrent.CompletableFuture;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Carries the future of an asynchronous action as the action's result.
 */
@NiagaraType
public final class BCompletableFutureWrapper
  extends BSimple
{
  /**
   * The only way to build one, because the constructor is private.
   */
  public static BCompletableFutureWrapper make(CompletableFuture<?> future)
  {
    return new BCompletableFutureWrapper(future);
  }

  private BCompletableFutureWrapper(CompletableFuture<?> future)
  {
    this.future = future;
  }

  public CompletableFuture<?> getFuture() { return future; }

  @Override
  public String toString()
  {
    return future.toString();
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompletableFutureWrapper.class);

  private final CompletableFuture<?> future;
}
