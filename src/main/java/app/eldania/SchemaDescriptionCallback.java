package app.eldania;

import kotlin.jvm.functions.Function1;

import schemas.Schema;

/**
 * Holds no state, so INSTANCE can be shared; the argument must be a Schema.
 */
class SchemaDescriptionCallback implements Function1 {
  public static final SchemaDescriptionCallback INSTANCE = new SchemaDescriptionCallback();

  public SchemaDescriptionCallback() {
  }

  @Override
  public final Object invoke(Object p1) {
    return Store.describeSchema((Schema) p1);
  }
}
