/*
 * Exposes the KeyModule flag as a Factory<Boolean>. get() boxes the result of the static
 * provide(), which forwards to KeyModule.provide(), so the value is always true.
 */
package com.fenroza.feature.excerpt;

import dagger.internal.Factory;

public final class ExcerptEditViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExcerptEditViewModel_HiltModules_KeyModule_ProvideFactory create(
      ) {
    // create() always returns one shared instance, which works because the factory holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExcerptEditViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder delays building that instance until create() first reads it, and class
   * initialization makes the creation happen once.
   */
  private static final class InstanceHolder {
    static final ExcerptEditViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExcerptEditViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
