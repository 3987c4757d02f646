/*
 * Illegal-argument error whose message Strings.format builds from the index and limit.
 */
package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {
    public UnpairedSurrogateException(int index, int limit) {
        super(Strings.format(index, limit, "Unpaired surrogate at index ", " of "));
    }
}
