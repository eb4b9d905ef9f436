/*
 * Adds KnowledgeGraphViewModel to two class-keyed maps using a lazy key. BindsModule registers the
 * instance as a ViewModel, and KeyModule registers a true marker under the identical key, so the
 * class is known to be available before any instance is built.
 */
package com.fenroza.feature.insight;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class KnowledgeGraphViewModel_HiltModules {
  private KnowledgeGraphViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KnowledgeGraphViewModel.class)
    public abstract ViewModel binds(KnowledgeGraphViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KnowledgeGraphViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
