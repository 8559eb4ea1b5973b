package app.eldania;

import kotlin.jvm.functions.Function1;

import values.Value;

/**
 * Calls Controller.lookupPrimary; an argument that is not a Value throws ClassCastException.
 */
class PrimaryCallback implements Function1 {
  private final Controller owner;

  public PrimaryCallback(Controller owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Controller.lookupPrimary(owner, (Value) p1);
  }
}
