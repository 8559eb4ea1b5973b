package app.eldania;

import contexts.Context2;

import functions.Clock;

/**
 * Defers Manager.createForContext, passing the context first and the owner second.
 */
class ManagerContextInvoker implements Clock {
  private final Context2 context;
  private final Manager owner;

  public ManagerContextInvoker(Context2 context, Manager owner) {
    this.context = context;
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Manager.createForContext(context, owner);
  }
}
