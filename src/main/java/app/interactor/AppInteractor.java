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

/**
 * Single access point for backend calls, framework services, context, logging, navigation and
 * service providers.
 */
public interface AppInteractor {

    public interface BackendApi {

        ApiCall<?, ApiError> requestSearch(String what, String where);

        ApiCall<?, ApiError> requestSearchCached(String what, String where, boolean strict);

        AbstractApiCall<?, ApiError> requestById(String id);

        AbstractApiCall<?, ApiError> requestByIds(String id1, String id2);

        /**
         * The callback receives connectivity as a Boolean.
         */
        void observeConnected(Function1<? super Boolean, Unit> callback);
    }

    public interface ServiceProvider {

        ApiCall<FacebookService.FacebookData, ApiError> interactorBackend();
    }

    public interface Navigator {

        void navigate(NavigationTarget navigationTarget);

        /**
         * Resolves a string resource id, filling in the given format arguments.
         */
        String getString(int messageResId, Object... arguments);

        void openUrl(String message);
    }

    BackendApi api();

    FrameworkServices appFramework();

    Context context();

    Logger logger();

    Navigator navigator();

    ServiceProvider services();
}
