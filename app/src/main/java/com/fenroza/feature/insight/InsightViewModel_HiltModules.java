/*
 * Registers InsightViewModel in two maps keyed lazily by class. BindsModule maps the instance to
 * the ViewModel type, and KeyModule records a true flag under that same key, so the class counts
 * as registered without being loaded early.
 */
package com.fenroza.feature.insight;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InsightViewModel_HiltModules {
  private InsightViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(InsightViewModel.class)
    public abstract ViewModel binds(InsightViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InsightViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
