package app.eldania;

import kotlin.jvm.functions.Function1;

import rows.Row2;

/**
 * Holds no state, so INSTANCE can be shared; the argument must be a Row2.
 */
class RowMapper implements Function1 {
  public static final RowMapper INSTANCE = new RowMapper();

  public RowMapper() {
  }

  @Override
  public final Object invoke(Object p1) {
    return Projection.fromRow((Row2) p1);
  }
}
