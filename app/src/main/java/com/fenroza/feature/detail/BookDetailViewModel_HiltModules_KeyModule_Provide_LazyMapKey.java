/*
 * Holds BookDetailViewModel's fully qualified name as the string form of the KeyModule lazy class
 * key.
 */
package com.fenroza.feature.detail;

public final class BookDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {   static BookDetailViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.detail.BookDetailViewModel"; }
