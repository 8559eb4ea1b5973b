package app.eldania;

import functions.Clock;

/**
 * Defers Loader.loadDefault for the captured owner until invoke is called.
 */
class DefaultLoadInvoker implements Clock {
  private final Loader owner;

  public DefaultLoadInvoker(Loader owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Loader.loadDefault(owner);
  }
}
