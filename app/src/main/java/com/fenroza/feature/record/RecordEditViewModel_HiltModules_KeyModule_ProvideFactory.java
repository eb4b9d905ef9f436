/*
 * Exposes KeyModule's constant entry for RecordEditViewModel as a Dagger Factory. create() always
 * hands out the same instance, and get() returns provide()'s true as a Boolean.
 */
package com.fenroza.feature.record;

import dagger.internal.Factory;

public final class RecordEditViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordEditViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordEditViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialised only on first access, so the shared factory is built lazily.
   */
  private static final class InstanceHolder {
    static final RecordEditViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordEditViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
