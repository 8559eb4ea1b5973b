package app.eldania;

import kotlin.jvm.functions.Function1;

import specs.Spec;

/**
 * Calls Renderer.renderSpec; an argument that is not a Spec throws ClassCastException.
 */
class SpecCallback implements Function1 {
  private final Renderer owner;

  public SpecCallback(Renderer owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Renderer.renderSpec(owner, (Spec) p1);
  }
}
