package app.eldania;

import kotlin.jvm.functions.Function1;

import queries.Binding;

/**
 * Calls Handler2.handleBinding; an argument that is not a Binding throws ClassCastException.
 */
class BindingMapper implements Function1 {
  private final Handler2 owner;

  public BindingMapper(Handler2 owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Handler2.handleBinding(owner, (Binding) p1);
  }
}
