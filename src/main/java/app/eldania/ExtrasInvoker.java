package app.eldania;

import functions.Clock;

/**
 * Defers Store.computeExtras for the captured owner until invoke is called.
 */
class ExtrasInvoker implements Clock {
  private final Store owner;

  public ExtrasInvoker(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Store.computeExtras(owner);
  }
}
