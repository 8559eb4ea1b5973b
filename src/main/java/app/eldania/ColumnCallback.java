package app.eldania;

import kotlin.jvm.functions.Function1;

import values.Value;

/**
 * Calls Controller.lookupColumn; an argument that is not a Value throws ClassCastException.
 */
class ColumnCallback implements Function1 {
  private final Controller owner;

  public ColumnCallback(Controller owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Controller.lookupColumn(owner, (Value) p1);
  }
}
