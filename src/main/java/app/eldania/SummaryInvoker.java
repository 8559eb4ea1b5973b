package app.eldania;

import functions.Clock;

/**
 * Defers Session.computeSummary for the captured owner until invoke is called.
 */
class SummaryInvoker implements Clock {
  private final Session owner;

  public SummaryInvoker(Session owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Session.computeSummary(owner);
  }
}
