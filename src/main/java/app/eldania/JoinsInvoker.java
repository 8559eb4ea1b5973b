package app.eldania;

import functions.Clock;

/**
 * Defers Controller.computeJoins for the captured owner until invoke is called.
 */
class JoinsInvoker implements Clock {
  private final Controller owner;

  public JoinsInvoker(Controller owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Controller.computeJoins(owner);
  }
}
