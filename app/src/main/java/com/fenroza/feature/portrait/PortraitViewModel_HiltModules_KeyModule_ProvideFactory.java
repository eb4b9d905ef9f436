/*
 * Wraps KeyModule's constant entry as a Dagger Factory. create() always returns one shared
 * instance, and get() boxes the boolean from provide() into a Boolean.
 */
package com.fenroza.feature.portrait;

import dagger.internal.Factory;

public final class PortraitViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PortraitViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PortraitViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder delays building the shared instance until create() first reads it.
   */
  private static final class InstanceHolder {
    static final PortraitViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PortraitViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
