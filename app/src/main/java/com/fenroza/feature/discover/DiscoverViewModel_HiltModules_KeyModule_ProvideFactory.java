/*
 * Supplies KeyModule's constant true as a factory: get boxes the value returned by the static
 * provide, which delegates to DiscoverViewModel_HiltModules.KeyModule.provide, and create always
 * returns one shared instance.
 */
package com.fenroza.feature.discover;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DiscoverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DiscoverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DiscoverViewModel_HiltModules.KeyModule.provide();
  }

  // The holder class delays building the single instance until create first runs, and JVM class
  // initialization makes that happen once and thread-safely.
  private static final class InstanceHolder {
    static final DiscoverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DiscoverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
