/*
 * Callback receiving an object together with a CallbackResult through onResult.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Object o, CallbackResult result);
}
