/*
 * Holds a name and a value in encoded form; getDecodedValue runs StringUtils.decode on the value
 * at each call.
 */
package sasl;

import util.StringUtils;

public class EncodedPair
{
    public final String name;

    public final String value;

    public EncodedPair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getDecodedValue()
    {
        return StringUtils.decode(value);
    }
}
