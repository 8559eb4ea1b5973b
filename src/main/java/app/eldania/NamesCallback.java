package app.eldania;

import functions.Clock;

/**
 * Defers Store.computeNames for the captured owner until invoke is called.
 */
class NamesCallback implements Clock {
  private final Store owner;

  public NamesCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Store.computeNames(owner);
  }
}
