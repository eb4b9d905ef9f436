/*
 * Builds ChatHistoryViewModel instances for dependency injection: create stores a ChatRepository
 * provider, and each get resolves that provider and passes the repository to newInstance, which
 * calls the constructor directly.
 */
package com.fenroza.feature.chat;

import com.fenroza.core.data.ChatRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatHistoryViewModel_Factory implements Factory<ChatHistoryViewModel> {
  // Resolved on every get, never at construction, so each new view model receives whatever
  // repository the provider yields at that moment.
  private final Provider<ChatRepository> chatRepositoryProvider;

  private ChatHistoryViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  @Override
  public ChatHistoryViewModel get() {
    return newInstance(chatRepositoryProvider.get());
  }

  public static ChatHistoryViewModel_Factory create(
      Provider<ChatRepository> chatRepositoryProvider) {
    return new ChatHistoryViewModel_Factory(chatRepositoryProvider);
  }

  public static ChatHistoryViewModel newInstance(ChatRepository chatRepository) {
    return new ChatHistoryViewModel(chatRepository);
  }
}
