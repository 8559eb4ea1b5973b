package app.eldania;

import functions.Clock;

/**
 * Defers Store.computeHeaders for the captured owner until invoke is called.
 */
class HeadersCallback implements Clock {
  private final Store owner;

  public HeadersCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Store.computeHeaders(owner);
  }
}
