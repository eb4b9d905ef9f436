/*
 * Holds LoginViewModel's fully qualified name as the string form of the BindsModule lazy class
 * key.
 */
package com.fenroza.feature.auth;

public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {   static LoginViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.auth.LoginViewModel"; }
