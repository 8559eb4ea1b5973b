/*
 * Contract for objects that yield an Identifier, directly or through a boolean-flagged resolve.
 */
package app.identity;

import ids.Identifier;

public interface Identified {
  Identifier resolve(boolean flag);
  Identifier getId();
}
