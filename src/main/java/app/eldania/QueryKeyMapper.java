package app.eldania;

import kotlin.jvm.functions.Function1;

import queries.Query;

/**
 * Holds no state, so INSTANCE can be shared; the argument must be a Query.
 */
class QueryKeyMapper implements Function1 {
  public static final QueryKeyMapper INSTANCE = new QueryKeyMapper();

  public QueryKeyMapper() {
  }

  @Override
  public final Object invoke(Object p1) {
    return Controller.queryKey((Query) p1);
  }
}
