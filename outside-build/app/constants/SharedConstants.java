/*
 * Supplies one shared ValueHolder constant, built from 22.
 */
package app.constants;

import app.model.ValueHolder;

public interface SharedConstants {
    /**
     * Created once when the interface initializes, so every reference shares this instance.
     */
    public static final ValueHolder DEFAULT_VALUE = new ValueHolder(22);
}
