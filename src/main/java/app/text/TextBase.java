/*
 * Declares an empty subclass of a_2, so it has exactly the behavior of that type.
 */
package app.text;

import kotlin.text.a_2;

public class TextBase extends a_2 {
}
