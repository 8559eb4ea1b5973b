package app.eldania;

import functions.Clock;

/**
 * Defers Controller.computeHierarchy for the captured owner until invoke is called.
 */
class HierarchyInvoker implements Clock {
  private final Controller owner;

  public HierarchyInvoker(Controller owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Controller.computeHierarchy(owner);
  }
}
