/*
 * Builds one Element from a raw list of rules and a JSON model.
 */
package app.json.rules;

import java.util.List;

import elements.Element;

import org.json.JSONObject;

@FunctionalInterface
public interface ElementFactory {
  Element create(List rules, JSONObject model);
}
