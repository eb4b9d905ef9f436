/*
 * Registers ExcerptEditViewModel in two class-keyed multibinding maps. BindsModule exposes the
 * instance under the ViewModel type, and KeyModule stores a true flag under the same lazy class
 * key, so the class can be recognised as a registered view model without loading it eagerly.
 */
package com.fenroza.feature.excerpt;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ExcerptEditViewModel_HiltModules {
  private ExcerptEditViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ExcerptEditViewModel.class)
    public abstract ViewModel binds(ExcerptEditViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ExcerptEditViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
