package app.eldania;

import kotlin.jvm.functions.Function1;

import values.Value;
import schemas.Schema;

/**
 * Calls Controller.matchSchema with the source schema first, then the owner, then the Value
 * argument.
 */
class SchemaMatchCallback implements Function1 {
  private final Schema source;
  private final Controller owner;

  public SchemaMatchCallback(Schema source, Controller owner) {
    this.source = source;
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Controller.matchSchema(source, owner, (Value) p1);
  }
}
