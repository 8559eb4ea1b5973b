/*
 * Boolean checks of two Elements against a JSON ontology, either under one given rule or as a
 * pair.
 */
package app.json.rules;

import elements.Element;
import grammar.RuleSet;

import org.json.JSONObject;

public interface Matcher {
  boolean matchesRule(RuleSet.Rule rule, Element first, Element second, JSONObject ontology);
  boolean matchesPair(Element first, Element second, JSONObject ontology);
}
