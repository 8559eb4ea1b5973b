package app.eldania;

import functions.Clock;

/**
 * Defers Cache.computeGroups for the captured owner until invoke is called.
 */
class GroupsInvoker implements Clock {
  private final Cache owner;

  public GroupsInvoker(Cache owner) {
    this.owner = owner;
  }

  @Override
  public final Object invoke() {
    return Cache.computeGroups(owner);
  }
}
