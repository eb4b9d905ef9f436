/*
 * Holds DiscoverViewModel's fully qualified name as the string form of the BindsModule lazy key.
 */
package com.fenroza.feature.discover;

public final class DiscoverViewModel_HiltModules_BindsModule_Binds_LazyMapKey {   static DiscoverViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.discover.DiscoverViewModel"; }
