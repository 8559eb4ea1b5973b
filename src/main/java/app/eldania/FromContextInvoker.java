package app.eldania;

import contexts.Context2;

import functions.Clock;

/**
 * Defers Controller.createFromContext, passing the context first and the owner second.
 */
class FromContextInvoker implements Clock {
  private final Context2 context;
  private final Controller owner;

  public FromContextInvoker(Context2 context, Controller owner) {
    this.context = context;
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Controller.createFromContext(context, owner);
  }
}
