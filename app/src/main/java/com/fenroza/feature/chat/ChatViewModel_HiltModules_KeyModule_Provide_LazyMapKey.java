/*
 * Holds ChatViewModel's fully qualified name as the string form of the KeyModule lazy key.
 */
package com.fenroza.feature.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {   static ChatViewModel keepFieldType;   public static String lazyClassKeyName = "com.fenroza.feature.chat.ChatViewModel"; }
