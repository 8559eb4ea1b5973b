package app.eldania;

import functions.Clock;

/**
 * Defers Renderer.computeLayout for the captured owner until invoke is called.
 */
class LayoutInvoker implements Clock {
  private final Renderer owner;

  public LayoutInvoker(Renderer owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Renderer.computeLayout(owner);
  }
}
