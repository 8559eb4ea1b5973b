package app.eldania;

import values.Value;

import kotlin.jvm.functions.Function1;

/**
 * Calls Store.fieldsFor; an argument that is not a Value throws ClassCastException.
 */
class FieldsCallback implements Function1 {
  private final Store owner;

  public FieldsCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Store.fieldsFor(owner, (Value) p1);
  }
}
