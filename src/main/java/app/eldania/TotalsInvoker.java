package app.eldania;

import functions.Clock;

/**
 * Defers Store.computeTotals for the captured owner until invoke is called.
 */
class TotalsInvoker implements Clock {
  private final Store owner;

  public TotalsInvoker(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Store.computeTotals(owner);
  }
}
