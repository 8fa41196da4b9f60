/*
 * An empty final subclass of AdapterBase that adds no members.
 */
package app.core.adapter;

public final class DefaultAdapter extends AdapterBase {
}
