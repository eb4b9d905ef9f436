/*
 * Adds ReaderViewModel to two Dagger maps keyed by its class. KeyModule's provide() always
 * contributes true. BindsModule's abstract binds() maps the key to the ReaderViewModel instance
 * Dagger injects, exposed as a ViewModel.
 */
package com.fenroza.feature.reader;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ReaderViewModel_HiltModules {
  private ReaderViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ReaderViewModel.class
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
        ReaderViewModel.class
    )
    public abstract ViewModel binds(ReaderViewModel vm);
  }
}
