/*
 * Supplies SessionStorage objects, each built from an Android Context. The Context is taken from
 * the provider each time get runs, so every call constructs a new storage object.
 */
package com.fenroza.core.datastore;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SessionStorage_Factory implements Factory<SessionStorage> {
  private final Provider<Context> contextProvider;

  private SessionStorage_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SessionStorage get() {
    return newInstance(contextProvider.get());
  }

  public static SessionStorage_Factory create(Provider<Context> contextProvider) {
    return new SessionStorage_Factory(contextProvider);
  }

  /**
   * newInstance passes the given Context straight to the constructor, with no check or conversion
   * here.
   */
  public static SessionStorage newInstance(Context context) {
    return new SessionStorage(context);
  }
}
