/*
 * Builds ChatViewModel instances for dependency injection from two providers, a ChatRepository and
 * an ExcerptRepository. create captures both providers, and each get resolves them and passes the
 * results to newInstance, so each call produces a separate view model.
 */
package com.fenroza.feature.chat;

import com.fenroza.core.data.ChatRepository;
import com.fenroza.core.data.ExcerptRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  // Read once per get call, never cached here.
  private final Provider<ChatRepository> chatRepositoryProvider;

  // Read once per get call, right after the chat repository provider.
  private final Provider<ExcerptRepository> excerptRepositoryProvider;

  private ChatViewModel_Factory(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ExcerptRepository> excerptRepositoryProvider) {
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.excerptRepositoryProvider = excerptRepositoryProvider;
  }

  @Override
  public ChatViewModel get() {
    // The chat repository is resolved before the excerpt repository, and the arguments must keep
    // the constructor's order: chat first, excerpts second.
    return newInstance(chatRepositoryProvider.get(), excerptRepositoryProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<ChatRepository> chatRepositoryProvider,
      Provider<ExcerptRepository> excerptRepositoryProvider) {
    return new ChatViewModel_Factory(chatRepositoryProvider, excerptRepositoryProvider);
  }

  public static ChatViewModel newInstance(ChatRepository chatRepository,
      ExcerptRepository excerptRepository) {
    return new ChatViewModel(chatRepository, excerptRepository);
  }
}
