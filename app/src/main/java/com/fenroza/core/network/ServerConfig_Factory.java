/*
 * Supplies ServerConfig through a stateless factory. Every get call constructs a new ServerConfig
 * with the no-argument constructor.
 */
package com.fenroza.core.network;

import dagger.internal.Factory;

public final class ServerConfig_Factory implements Factory<ServerConfig> {
  @Override
  public ServerConfig get() {
    return newInstance();
  }

  public static ServerConfig_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ServerConfig newInstance() {
    return new ServerConfig();
  }

  /**
   * The lazily initialized holder lets every create call share one factory.
   */
  private static final class InstanceHolder {
    static final ServerConfig_Factory INSTANCE = new ServerConfig_Factory();
  }
}
