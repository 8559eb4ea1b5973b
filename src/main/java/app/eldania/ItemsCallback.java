package app.eldania;

import values.Value;

import kotlin.jvm.functions.Function1;

/**
 * Calls Store.itemsFor; an argument that is not a Value throws ClassCastException.
 */
class ItemsCallback implements Function1 {
  private final Store owner;

  public ItemsCallback(Store owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke(Object p1) {
    return Store.itemsFor(owner, (Value) p1);
  }
}
