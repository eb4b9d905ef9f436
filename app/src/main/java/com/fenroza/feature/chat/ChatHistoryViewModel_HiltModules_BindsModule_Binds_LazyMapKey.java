/*
 * Holds ChatHistoryViewModel's fully qualified name as the string form of the BindsModule lazy
 * key.
 */
package com.fenroza.feature.chat;

public final class ChatHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {   static ChatHistoryViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.chat.ChatHistoryViewModel"; }
