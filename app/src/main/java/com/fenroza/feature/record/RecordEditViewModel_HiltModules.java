/*
 * Contributes RecordEditViewModel to two Dagger maps under its class. KeyModule's provide() puts
 * true under that key. BindsModule binds the injected RecordEditViewModel as a ViewModel under the
 * same key.
 */
package com.fenroza.feature.record;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordEditViewModel_HiltModules {
  private RecordEditViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        RecordEditViewModel.class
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
        RecordEditViewModel.class
    )
    public abstract ViewModel binds(RecordEditViewModel vm);
  }
}
