/*
 * Serves the KeyModule flag through Factory<Boolean>. get() boxes the value from the static
 * provide(), which calls KeyModule.provide() and so always yields true.
 */
package com.fenroza.feature.insight;

import dagger.internal.Factory;

public final class InsightViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InsightViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // create() returns one shared instance, because the factory carries no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InsightViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates that instance only when create() first touches it, and class
   * initialization ensures this happens once.
   */
  private static final class InstanceHolder {
    static final InsightViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InsightViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
