/*
 * Registers ExcerptViewModel in two maps keyed lazily by its class. BindsModule binds the instance
 * as a ViewModel, and KeyModule puts a true marker under the identical key, so the class is listed
 * as available without instantiating it.
 */
package com.fenroza.feature.excerpt;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ExcerptViewModel_HiltModules {
  private ExcerptViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ExcerptViewModel.class)
    public abstract ViewModel binds(ExcerptViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ExcerptViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
