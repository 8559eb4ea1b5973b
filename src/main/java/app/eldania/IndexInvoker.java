package app.eldania;

import functions.Clock;

/**
 * Defers Store.computeIndex for the captured owner until invoke is called.
 */
class IndexInvoker implements Clock {
  private final Store owner;

  public IndexInvoker(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Store.computeIndex(owner);
  }
}
