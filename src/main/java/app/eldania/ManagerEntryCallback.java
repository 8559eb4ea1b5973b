package app.eldania;

import contexts.Context2;

import kotlin.jvm.functions.Function1;

/**
 * Calls Manager.resolveEntry with owner and context; an argument that is not a Manager.Entry
 * throws ClassCastException.
 */
class ManagerEntryCallback implements Function1 {
  private final Manager owner;
  private final Context2 context;

  public ManagerEntryCallback(Manager owner, Context2 context) {
    this.owner = owner;
    this.context = context;
  }

  @Override
  public final Object invoke(Object p1) {
    return Manager.resolveEntry(owner, context, (Manager.Entry) p1);
  }
}
