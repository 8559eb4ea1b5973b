package elements;

/**
 * An element that the JSON rules build, match and transform; nothing reads a member of it yet.
 */
public interface Element {
}
