/*
 * Supplies a boolean state.
 */
package supplier;

public interface BooleanSupplier {
    boolean isEnabled();
}
