package framework.viewmodel.adapter.dialog;

import kotlin.jvm.functions.Function2;

import android.view.View;

import app.reactive.ObservableValue;

import java.io.Serializable;

/**
 * Params for an input dialog.
 * @property layoutId - id of layout for input dialog
 * @property layoutInit - callback with view of inflated layout and input params, that returns ObservableValue for result value
 */
public final class InputDialogParams<P extends Serializable> implements Serializable {
    private int layoutId;
    /**
     * Serialization writes this callback too, so its object must itself be serializable.
     */
    private Function2<View, P, ObservableValue<String>> layoutInit;
}
