/*
 * Runtime field annotation that names a field on the wire; RUNTIME retention lets reflection read
 * it.
 */
package serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name of a field on the wire. Moshi writes a field under its own name, and the messages
 * that carry this annotation (spell/Feedback, spell/Response) give each field that same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldName {
    /**
     * The wire name of the annotated field.
     */
    String name();
}
