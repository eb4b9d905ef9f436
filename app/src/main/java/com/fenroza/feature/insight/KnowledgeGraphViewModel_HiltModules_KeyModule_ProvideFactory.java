/*
 * Presents the KeyModule flag as a Factory<Boolean>. get() boxes what the static provide()
 * returns, which comes from KeyModule.provide() and is always true.
 */
package com.fenroza.feature.insight;

import dagger.internal.Factory;

public final class KnowledgeGraphViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static KnowledgeGraphViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // One shared instance is returned for every create() call, since the factory has no fields.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KnowledgeGraphViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder defers building the instance until first use, and class initialization makes that
   * happen exactly once.
   */
  private static final class InstanceHolder {
    static final KnowledgeGraphViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KnowledgeGraphViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
