/*
 * Declares one write operation per kind of value, each taking the field's descriptor and able to
 * fail with IOException; returning the interface type lets callers chain several writes in one
 * expression.
 */
package encoding;

import java.io.IOException;

public abstract interface FieldValueEncoder
{
  public abstract FieldValueEncoder encodeBoolean(FieldDescriptor descriptor, boolean objectValue)
          throws IOException;

  public abstract FieldValueEncoder encodeDouble(FieldDescriptor descriptor, double objectValue)
          throws IOException;

  public abstract FieldValueEncoder encodeInt(FieldDescriptor descriptor, int objectValue)
          throws IOException;

  public abstract FieldValueEncoder encodeLong(FieldDescriptor descriptor, long objectValue)
          throws IOException;

  public abstract FieldValueEncoder encodeObject(FieldDescriptor descriptor, Object objectValue)
          throws IOException;
}
