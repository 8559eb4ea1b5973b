package app.eldania;

import contexts.Context2;

import functions.Clock;

/**
 * Defers Controller.createWithContext, passing the owner first and the context second.
 */
class WithContextInvoker implements Clock {
  private final Controller owner;
  private final Context2 context;

  public WithContextInvoker(Controller owner, Context2 context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final Object invoke() {
    return Controller.createWithContext(owner, context);
  }
}
