/*
 * Base for decoded packets; each shown subclass fixes its own type code of 1, 2 or 3.
 */
package app.packet;

public abstract class Packet
{
    public final int type;

    public Packet(int t)
    {
        type = t;
    }
}
