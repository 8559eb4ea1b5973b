/*
 * Maps a raw list, one Element and a JSON model to a raw List.
 */
package app.json.rules;

import java.util.List;

import elements.Element;

import org.json.JSONObject;

@FunctionalInterface
public interface Transformer {
  List transform(List elements, Element element, JSONObject model);
}
