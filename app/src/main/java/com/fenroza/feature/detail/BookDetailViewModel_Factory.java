/*
 * Builds BookDetailViewModel instances for dependency injection from a BookDetailRepository
 * provider and a SessionRepository provider. create stores both providers, and each get resolves
 * them in field order and hands them to newInstance, so every call yields a new view model.
 */
package com.fenroza.feature.detail;

import com.fenroza.core.data.BookDetailRepository;
import com.fenroza.core.data.SessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class BookDetailViewModel_Factory implements Factory<BookDetailViewModel> {
  // Resolved anew on each get, so the repository is never tied to this factory's lifetime.
  private final Provider<BookDetailRepository> repositoryProvider;

  // Resolved on each get, after the repository provider.
  private final Provider<SessionRepository> sessionProvider;

  private BookDetailViewModel_Factory(Provider<BookDetailRepository> repositoryProvider,
      Provider<SessionRepository> sessionProvider) {
    this.repositoryProvider = repositoryProvider;
    this.sessionProvider = sessionProvider;
  }

  @Override
  public BookDetailViewModel get() {
    return newInstance(repositoryProvider.get(), sessionProvider.get());
  }

  public static BookDetailViewModel_Factory create(
      Provider<BookDetailRepository> repositoryProvider,
      Provider<SessionRepository> sessionProvider) {
    return new BookDetailViewModel_Factory(repositoryProvider, sessionProvider);
  }

  public static BookDetailViewModel newInstance(BookDetailRepository repository,
      SessionRepository session) {
    // The constructor takes the book detail repository first and the session second, and
    // newInstance passes them in that same order.
    return new BookDetailViewModel(repository, session);
  }
}
