/*
 * Binds a TextView to a String value and a visibility flag. setValue writes the value, formatted
 * when a formatter exists, into the view, and setVisible records the flag. Both then recompute
 * visibility for the text view and for any child views of the base adapter. When hidden, the views
 * take the configured hidden visibility instead of VISIBLE.
 */
package framework.viewmodel.adapter.text;

import kotlin.jvm.functions.Function1;

import android.view.View;
import android.widget.TextView;

import framework.viewmodel.adapter.view.ActiveViewAdapter;

import kotlin.text.StringsKt;

import ui.ValueHolder;

public class TextViewAdapter extends ActiveViewAdapter implements ValueHolder<String> {
    public final TextView textView;
    public final int hiddenVisibility2;
    public final Function1<String, CharSequence> formatter;
    public final boolean hideIfEmpty;
    public boolean visible;
    public String value;

    public TextViewAdapter(TextView textView) {
        this(textView, View.GONE, 0);
    }

    public TextViewAdapter(TextView textView, int hiddenVisibility, int goneIfHiddenInteger) {
        super(textView, 8);
        this.textView = textView;
        // Bit 2 of goneIfHiddenInteger forces GONE over the given value. For example, flags 2 with
        // INVISIBLE gives GONE, while flags 0 keeps INVISIBLE.
        this.hiddenVisibility2 = (goneIfHiddenInteger & 2) != 0 ? View.GONE : hiddenVisibility;
        this.hideIfEmpty = false;
        this.formatter = null;
        // The starting state is read from the view itself, so a view that was not VISIBLE is set
        // to hiddenVisibility2 by the update below.
        this.visible = this.textView.getVisibility() == View.VISIBLE;
        this.value = this.textView.getText().toString();
        this.updateVisibility();
    }

    private void updateVisibility() {
        boolean hideValue = false;
        if (hideIfEmpty) {
            String text = getStringValue();
            hideValue = text == null || StringsKt.isBlank(text);
        }
        // The same computed visibility goes to every child view, so they show and hide together
        // with the text view.
        int gone = (visible && !hideValue) ? View.VISIBLE : hiddenVisibility2;
        textView.setVisibility(gone);
        if (childViews != null) {
            for (View view : (Iterable<View>) childViews) {
                view.setVisibility(gone);
            }
        }
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        // The stored value stays unformatted, so getValue returns the raw string rather than the
        // displayed text.
        textView.setText(formatter != null ? formatter.invoke(value) : value);
        updateVisibility();
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public final void setVisible(boolean visible) {
        this.visible = visible;
        updateVisibility();
    }

    public final boolean isVisible() {
        return visible;
    }

    @Override
    public String getValue() {
        return getStringValue();
    }
}
