package app.eldania;

import functions.Clock;

/**
 * Defers Cache.computeItems for the captured owner until invoke is called.
 */
class ItemsInvoker implements Clock {
  private final Cache owner;

  public ItemsInvoker(Cache owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Cache.computeItems(owner);
  }
}
