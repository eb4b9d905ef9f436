/*
 * Holds LoginViewModel's fully qualified name as the string form of the KeyModule lazy class key.
 */
package com.fenroza.feature.auth;

public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {   static LoginViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.auth.LoginViewModel"; }
