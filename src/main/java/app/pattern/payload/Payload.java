/*
 * Abstract data holder that is identified only by the integer its subclass returns from getType.
 */
package app.pattern.payload;

public abstract class Payload {

    abstract public int getType();
}
