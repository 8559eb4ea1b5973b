package app.eldania;

import values.Value;

import kotlin.jvm.functions.Function1;

/**
 * Calls Store.valuesFor; an argument that is not a Value throws ClassCastException.
 */
class ValuesCallback implements Function1 {
  private final Store owner;

  public ValuesCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Store.valuesFor(owner, (Value) p1);
  }
}
