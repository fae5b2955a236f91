package util;

/** Can be used in cases when one wants to break the loop if certain conditions are met.
 *
 */
public interface Condition {
    /** @return true if condition is met, false otherwise
     */
    boolean evaluate();
}
