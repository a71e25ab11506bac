/*
 * An empty package-private class with no members.
 */
package app.config;

class Marker2 {

}
