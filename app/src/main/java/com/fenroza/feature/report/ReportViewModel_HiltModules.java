/*
 * Puts ReportViewModel into two Dagger maps keyed by its class. KeyModule supplies a constant true
 * for that key. BindsModule maps the same key to the injected ReportViewModel, typed as ViewModel.
 */
package com.fenroza.feature.report;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReportViewModel_HiltModules {
  private ReportViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ReportViewModel.class
    )
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        ReportViewModel.class
    )
    public abstract ViewModel binds(ReportViewModel vm);
  }
}
