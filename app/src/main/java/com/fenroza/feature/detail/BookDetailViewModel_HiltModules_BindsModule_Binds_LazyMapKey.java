/*
 * Holds BookDetailViewModel's fully qualified name as the string form of the BindsModule lazy
 * class key.
 */
package com.fenroza.feature.detail;

public final class BookDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {   static BookDetailViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.detail.BookDetailViewModel"; }
