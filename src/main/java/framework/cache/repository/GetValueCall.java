/*
 * Call type for a value V with error type E, inheriting all behaviour from AbstractApiCall.
 */
package framework.cache.repository;

import framework.backend.AbstractApiCall;

public final class GetValueCall<V, E> extends AbstractApiCall<V, E> {
}
