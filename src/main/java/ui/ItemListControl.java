/*
 * Value control over T whose list of items can be replaced.
 */
package ui;

import java.util.List;

public interface ItemListControl<T> extends ValueControl<T> {
  void setItems(List<? extends T> items);
}
