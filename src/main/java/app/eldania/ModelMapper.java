package app.eldania;

import kotlin.jvm.functions.Function1;

import models.Model;

/**
 * Holds no state, so INSTANCE can be shared; the argument must be a Model.
 */
class ModelMapper implements Function1 {
  public static final ModelMapper INSTANCE = new ModelMapper();

  public ModelMapper() {
  }

  @Override
  public final Object invoke(Object p1) {
    return Projection.fromModel((Model) p1);
  }
}
