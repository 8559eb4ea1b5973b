package app.eldania;

import kotlin.jvm.functions.Function1;

import queries.Query;

/**
 * Holds no state, so INSTANCE can be shared; the argument must be a Query.
 */
class QueryMapper implements Function1 {
  public static final QueryMapper INSTANCE = new QueryMapper();

  public QueryMapper() {
  }

  @Override
  public final Object invoke(Object p1) {
    return Projection.fromQuery((Query) p1);
  }
}
