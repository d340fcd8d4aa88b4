/*
 * Extends TextBase with an empty body and inherits all of its behavior unchanged.
 */
package app.text;

public class ExtendedTextBase extends TextBase {
}
