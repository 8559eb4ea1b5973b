package ids;

/**
 * An identifier that app.identity.Identified hands out; nothing reads a member of it yet.
 */
public interface Identifier {
}
