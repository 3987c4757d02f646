/*
 * Single-method interface whose getDatabase returns an androidx.sqlite.b.
 */
package unnamed;

public interface DatabaseSupplier {
    androidx.sqlite.b getDatabase();
}
