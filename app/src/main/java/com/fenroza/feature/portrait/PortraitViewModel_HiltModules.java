/*
 * Declares two Dagger modules that put PortraitViewModel into maps keyed by class. KeyModule adds
 * a constant true entry under that class. BindsModule maps the same key to the view model itself,
 * typed as ViewModel.
 */
package com.fenroza.feature.portrait;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PortraitViewModel_HiltModules {
  private PortraitViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        PortraitViewModel.class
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
        PortraitViewModel.class
    )
    public abstract ViewModel binds(PortraitViewModel vm);
  }
}
