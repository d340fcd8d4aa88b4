/*
 * Identifies a field to an encoder by a name plus a map of properties keyed by class. Equality
 * covers both parts, so descriptors can be compared or used as map keys.
 */
package encoding;

import java.util.Collections;
import java.util.Map;

public final class FieldDescriptor
{
  public final String               name;
  public final Map<Class<?>, Object> properties;

    public FieldDescriptor(String value, Map<Class<?>, Object> properties) {
        this.name = value;
        this.properties = properties;
    }

  /**
   * Builds a descriptor with no properties, so two made from the same name are equal.
   */
  public static FieldDescriptor of(String paramString) {
    return new FieldDescriptor(paramString, Collections.emptyMap());
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof FieldDescriptor))
      return false;
    FieldDescriptor localFieldDescriptor = (FieldDescriptor)obj;
    if ((this.name.equals(localFieldDescriptor.name)) && (this.properties.equals(localFieldDescriptor.properties)))
      return true;
    return false;
  }

  public int hashCode()
  {
    // Combines both parts consistently with equals. A null name or map throws NullPointerException
    // here and in equals.
    return 31 * this.name.hashCode() + this.properties.hashCode();
  }

  public String toString()
  {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("FieldDescriptor{name=");
    localStringBuilder.append(this.name);
    localStringBuilder.append(", properties=");
    localStringBuilder.append(this.properties.values());
    localStringBuilder.append("}");
    return localStringBuilder.toString();
  }
}
