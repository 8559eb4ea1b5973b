package app.eldania;

import values.Value;

import kotlin.jvm.functions.Function1;

/**
 * Calls Store.variantsFor; an argument that is not a Value throws ClassCastException.
 */
class VariantsCallback implements Function1 {
  private final Store owner;

  public VariantsCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Store.variantsFor(owner, (Value) p1);
  }
}
