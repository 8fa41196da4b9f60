package framework.backend;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

/**
 * onError and onSuccess return the call so handlers can be chained; onFinally returns void, so it
 * must come last.
 */
public interface ApiCall<Data, Error> {

	ApiCall<Data, Error> onError(Function1<? super Error, Unit> errorHandler);

	ApiCall<Data, Error> onSuccess(Function1<? super Data, Unit> successHandler);

	void onFinally(Function0<Unit> finallyHandler);

	final class DefaultImpls {
		// default-argument form: always passes a null handler
		public static void onFinally$default(ApiCall call, Function0 finallyHandler, int mask, Object marker) {
			call.onFinally(null);
		}
	}

}
