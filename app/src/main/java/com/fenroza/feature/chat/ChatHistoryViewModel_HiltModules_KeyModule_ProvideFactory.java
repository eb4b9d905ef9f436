/*
 * Supplies KeyModule's constant true as a factory: get boxes the value from the static provide,
 * which only delegates to ChatHistoryViewModel_HiltModules.KeyModule.provide, and create always
 * returns one shared instance.
 */
package com.fenroza.feature.chat;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatHistoryViewModel_HiltModules.KeyModule.provide();
  }

  // The nested holder delays building the shared instance until create first runs, and JVM class
  // initialization makes that happen once and thread-safely.
  private static final class InstanceHolder {
    static final ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
