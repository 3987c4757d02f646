/*
 * Declares a single no-argument callback and a shared DEFAULT ActionSignal constant.
 */
package unnamed;

public interface ActionCallback {
    void invoke();

    ActionSignal DEFAULT = new ActionSignal((byte) 23);
}
