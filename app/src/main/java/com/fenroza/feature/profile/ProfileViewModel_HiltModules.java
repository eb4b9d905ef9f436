/*
 * Registers ProfileViewModel with Dagger through two class-keyed map entries. KeyModule
 * contributes a fixed true value under the ProfileViewModel class. BindsModule contributes the
 * injected ProfileViewModel, as a ViewModel, under that same key.
 */
package com.fenroza.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        ProfileViewModel.class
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
        ProfileViewModel.class
    )
    public abstract ViewModel binds(ProfileViewModel vm);
  }
}
