/*
 * Declares an empty class with no fields or methods.
 */
package app.config;

public class Marker {
}
