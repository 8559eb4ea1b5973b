package grammar;

/**
 * A set of rules that the JSON matchers test elements against; nothing reads a member of it yet.
 */
public interface RuleSet {
  /** One rule of the set. */
  interface Rule {
  }
}
