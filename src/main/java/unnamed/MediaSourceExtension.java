/*
 * Subinterface of MediaExtension that declares no methods of its own.
 */
package unnamed;

public interface MediaSourceExtension extends MediaExtension {
}
