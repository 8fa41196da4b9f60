/*
 * An AdapterBase subclass exposing one eagerly created shared INSTANCE.
 */
package app.core.adapter;

public final class SharedInstanceAdapter extends AdapterBase {
    public static final SharedInstanceAdapter INSTANCE = new SharedInstanceAdapter();

}
