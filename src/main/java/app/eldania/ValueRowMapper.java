package app.eldania;

import kotlin.jvm.functions.Function1;

import values.Value;
import rows.Row2;

/**
 * Pairs the captured Value with each Row2 passed to Projection.rowForValue.
 */
class ValueRowMapper implements Function1 {
  private final Value owner;

  public ValueRowMapper(Value owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Projection.rowForValue(owner, (Row2) p1);
  }
}
