package app.eldania;

import contexts.Context2;
import values.Value;

import kotlin.jvm.functions.Function1;

/**
 * Calls Controller.resolveInContext with the captured owner and context; the argument must be a
 * Value.
 */
class InContextCallback implements Function1 {
  private final Controller owner;
  private final Context2 context;

  public InContextCallback(Controller owner, Context2 context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final Object invoke(Object p1) {
    return Controller.resolveInContext(owner, context, (Value) p1);
  }
}
