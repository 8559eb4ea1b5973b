package app.eldania;

import functions.Clock;

/**
 * Defers Renderer.computeQueue for the captured owner until invoke is called.
 */
class QueueInvoker implements Clock {
  private final Renderer owner;

  public QueueInvoker(Renderer owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Renderer.computeQueue(owner);
  }
}
