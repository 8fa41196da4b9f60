/*
 * Declares what an interactor offers its screens: nested contracts for backend search and id
 * lookups, connectivity updates, Facebook data, account calls and navigation, plus short default
 * accessors. Each default accessor only forwards to a getter (getAccount, getFramework,
 * getContext, getLogger, getNavigator), so an implementer supplies those getters and gets the
 * short names for free. The pairs api()/accounts() and appFramework()/services() return the same
 * object.
 */
package app.interactor;

import kotlin.jvm.functions.Function1;

import android.content.Context;

import app.framework.FrameworkServices;
import app.screen.NavigationTarget;

import domain.model.ApiError;
import domain.services.FacebookService;

import framework.backend.AbstractApiCall;
import framework.backend.ApiCall;
import framework.logger.Logger;

import kotlin.Unit;

public interface AppInteractor extends InteractorProperties {

    public interface BackendApi {

        ApiCall<?, ApiError> requestSearch(String what, String where);

        /**
         * The meaning of strict is decided by the implementation; this contract only passes it
         * through with the query.
         */
        ApiCall<?, ApiError> requestSearchCached(String what, String where, boolean strict);

        AbstractApiCall<?, ApiError> requestById(String id);

        AbstractApiCall<?, ApiError> requestByIds(String id1, String id2);

        /**
         * The callback receives a Boolean connection state, and the implementation decides how
         * often it fires.
         */
        void observeConnected(Function1<? super Boolean, Unit> callback);
    }

    public interface ServiceProvider {

        ApiCall<FacebookService.FacebookData, ApiError> interactorBackend();
    }

    public interface Navigator {

        void navigate(NavigationTarget navigationTarget);

        /**
         * The resource id and format arguments are passed through as a pair, so the argument count
         * must match the placeholders in that resource.
         */
        String getString(int messageResId, Object... arguments);

        void openUrl(String message);
    }

    /** The account calls; the presenters also call them through api(). */
    public interface Account {

        void isLoggedIn(Function1<? super Boolean, Unit> callback);

        /**
         * Adds no behavior of its own: it hands the same callback to isLoggedIn, so implementers
         * only need to provide that method.
         */
        default void isUserLoggedIn(Function1<? super Boolean, Unit> onSuccess) { isLoggedIn(onSuccess); }

        ApiCall<Object, ApiError> resetPassword(String email);

        ApiCall<Object, ApiError> changePassword(String oldPassword, String newPassword);

        ApiCall<Object, ApiError> login(String email, String password);

        ApiCall<Object, ApiError> register(String email, String password, boolean subscribe);
    }

    /** Builds the backend calls that need the screen, such as the Facebook data. */
    public interface BackendFactory {

        ApiCall<FacebookService.FacebookData, ApiError> getData();
    }

    /**
     * Both api() and accounts() call getAccount(), so callers through either name share one
     * Account.
     */
    default Account api() { return getAccount(); }

    default Account accounts() { return getAccount(); }

    /**
     * Like services(), this returns getFramework(), so the two names are interchangeable.
     */
    default FrameworkServices appFramework() { return getFramework(); }

    default Context context() { return getContext(); }

    default Logger logger() { return getLogger(); }

    default Navigator navigator() { return getNavigator(); }

    default FrameworkServices services() { return getFramework(); }
}
