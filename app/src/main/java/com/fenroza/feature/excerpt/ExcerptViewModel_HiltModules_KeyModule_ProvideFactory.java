/*
 * Wraps the KeyModule flag in a Factory<Boolean>. get() boxes the static provide() result, which
 * delegates to KeyModule.provide() and is therefore always true.
 */
package com.fenroza.feature.excerpt;

import dagger.internal.Factory;

public final class ExcerptViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExcerptViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // create() hands back a single shared instance, since the factory has no fields.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExcerptViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The lazy holder builds that instance on first access to create(), and class initialization
   * guarantees it is created once.
   */
  private static final class InstanceHolder {
    static final ExcerptViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExcerptViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
