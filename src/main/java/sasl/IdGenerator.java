/*
 * Produces ids made of a fixed prefix and an atomic counter that starts at 0, so prefix "s" gives
 * s0, s1, s2.
 */
package sasl;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator
{
    private final String prefix;
    private AtomicInteger counter;

    public IdGenerator(String prefix)
    {
        this.prefix = prefix;

        counter = new AtomicInteger(0);
    }

    public String nextId()
    {
        return prefix + counter.getAndIncrement();
    }
}
