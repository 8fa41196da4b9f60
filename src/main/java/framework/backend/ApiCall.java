/*
 * Describes a chained backend call. Success and error handlers are registered, each returning the
 * call for further chaining, and onFinally runs the call with an optional final handler. The
 * remaining default methods are aliases that forward to these three.
 */
package framework.backend;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public interface ApiCall<Data, Error> {

	ApiCall<Data, Error> onError(Function1<? super Error, Unit> errorHandler);

	ApiCall<Data, Error> onSuccess(Function1<? super Data, Unit> successHandler);

	void onFinally(Function0<Unit> finallyHandler);

	// The names callers use: execute/start run the call (as onFinally does), onResponse/onFailure
	// register the handlers.

	default void execute() {
		// Running without a final handler passes null to onFinally.
		onFinally(null);
	}

	default void execute(Function0<Unit> finallyHandler) {
		onFinally(finallyHandler);
	}

	default void run() {
		onFinally(null);
	}

	default void start(Function0<Unit> finallyHandler) {
		onFinally(finallyHandler);
	}

	default ApiCall<Data, Error> onResponse(Function1<? super Data, Unit> successHandler) {
		return onSuccess(successHandler);
	}

	default ApiCall<Data, Error> onFailure(Function1<? super Error, Unit> errorHandler) {
		return onError(errorHandler);
	}

	final class DefaultImpls {
		// default-argument form: always passes a null handler
		public static void onFinally$default(ApiCall call, Function0 finallyHandler, int mask, Object marker) {
			// Even a non-null finallyHandler argument is dropped here, along with mask and marker.
			call.onFinally(null);
		}
	}

}
