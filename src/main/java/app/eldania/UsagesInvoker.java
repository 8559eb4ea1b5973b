package app.eldania;

import functions.Clock;

/**
 * Defers Controller.computeUsages for the captured owner until invoke is called.
 */
class UsagesInvoker implements Clock {
  private final Controller owner;

  public UsagesInvoker(Controller owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Controller.computeUsages(owner);
  }
}
