package app.eldania;

import functions.Clock;

/**
 * Defers Renderer.Section.computeSections for the captured owner until invoke is called.
 */
class SectionsInvoker implements Clock {
  private final Renderer owner;

  public SectionsInvoker(Renderer owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Renderer.Section.computeSections(owner);
  }
}
