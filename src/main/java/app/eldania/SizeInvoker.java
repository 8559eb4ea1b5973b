package app.eldania;

import functions.Clock;

/**
 * Defers Cache.computeSize for the captured owner until invoke is called.
 */
class SizeInvoker implements Clock {
  private final Cache owner;

  public SizeInvoker(Cache owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Cache.computeSize(owner);
  }
}
