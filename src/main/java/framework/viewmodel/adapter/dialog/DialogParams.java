package framework.viewmodel.adapter.dialog;

import kotlin.jvm.functions.Function1;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * Parameters for creating a dialog fragment.
 *
 * @property type is a dialog fragment type
 * @property style is a dialog style
 * @property title for the dialog
 * @property message for the dialog
 * @property positive is a positive button text
 * @property negative is a negative button text
 */
public final class DialogParams<F extends Fragment> implements Serializable {
	/**
	 * Serializing an instance also writes every callback, so each stored callback must itself be
	 * serializable or NotSerializableException is thrown.
	 */
	private final Class<F> type;
	private final int style;
	private final Function1<Context, CharSequence> title;
	private final Function1<Context, CharSequence> message;
	private final Function1<Context, CharSequence> positive;
	private final Function1<Context, CharSequence> negative;

	/**
	 * Arguments are stored without null checks; getters may return null callbacks.
	 */
	public DialogParams(Class<F> type, int style, Function1<? super Context, ? extends CharSequence> title, Function1<? super Context, ? extends CharSequence> message, Function1<? super Context, ? extends CharSequence> positive, Function1<? super Context, ? extends CharSequence> negative) {

		this.type = type;
		this.style = style;
		// The casts only drop the wildcards so the getters can return Function1<Context,
		// CharSequence>; generics are erased, so no runtime check happens.
		this.title = (Function1<Context, CharSequence>) title;
		this.message = (Function1<Context, CharSequence>) message;
		this.positive = (Function1<Context, CharSequence>) positive;
		this.negative = (Function1<Context, CharSequence>) negative;
	}

	public final Function1<Context, CharSequence> getMessage() {
		return message;
	}

	public final Function1<Context, CharSequence> getNegative() {
		return negative;
	}

	public final Function1<Context, CharSequence> getPositive() {
		return positive;
	}

	public final int getStyle() {
		return style;
	}

	public final Function1<Context, CharSequence> getTitle() {
		return title;
	}

	public final Class<F> getType() {
		return type;
	}
}
