/*
 * Empty final implementation of Marker, adding no fields or methods.
 */
package unnamed;

public final class DefaultMarkerImpl implements Marker {
}
