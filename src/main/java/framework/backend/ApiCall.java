package framework.backend;

import functions.ActionSource;
import functions.Callback1;

import kotlin.Unit;

/**
 * onError and onSuccess return the call so handlers can be chained; onFinally returns void, so it
 * must come last.
 */
public interface ApiCall<Data, Error> {

	ApiCall<Data, Error> onError(Callback1<? super Error, Unit> errorHandler);

	ApiCall<Data, Error> onSuccess(Callback1<? super Data, Unit> successHandler);

	void onFinally(ActionSource<Unit> finallyHandler);

	final class DefaultImpls {
		// default-argument form: always passes a null handler
		public static void onFinally$default(ApiCall call, ActionSource finallyHandler, int mask, Object marker) {
			call.onFinally(null);
		}
	}

}
