/*
 * Registers ChatHistoryViewModel in two maps keyed by its class: BindsModule maps the key to the
 * injected instance as a ViewModel, and KeyModule maps the same key to the constant true, so the
 * class can be recognised without constructing it.
 */
package com.fenroza.feature.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatHistoryViewModel_HiltModules {
  private ChatHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ChatHistoryViewModel.class)
    public abstract ViewModel binds(ChatHistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ChatHistoryViewModel.class)
    @SuppressWarnings("unchecked")
    public static boolean provide() {
      return true;
    }
  }
}
