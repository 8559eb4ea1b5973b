package app.eldania;

import functions.Clock;

/**
 * Defers Session.computeRoot for the captured owner until invoke is called.
 */
class RootInvoker implements Clock {
  private final Session owner;

  public RootInvoker(Session owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Session.computeRoot(owner);
  }
}
