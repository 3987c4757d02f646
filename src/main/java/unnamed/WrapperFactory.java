/*
 * Factory implementation that only stores the DelegateFactory given at construction.
 */
package unnamed;

public final class WrapperFactory implements Factory {
    public final DelegateFactory delegate;

    public WrapperFactory(DelegateFactory delegate) {
        this.delegate = delegate;
    }
}
