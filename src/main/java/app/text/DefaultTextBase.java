/*
 * Adds nothing to ExtendedTextBase and only gives that type chain another name.
 */
package app.text;

public class DefaultTextBase extends ExtendedTextBase {
}
