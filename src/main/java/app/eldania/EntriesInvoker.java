package app.eldania;

import functions.Clock;

/**
 * Defers Session.computeEntries for the captured owner until invoke is called.
 */
class EntriesInvoker implements Clock {
  private final Session owner;

  public EntriesInvoker(Session owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Session.computeEntries(owner);
  }
}
