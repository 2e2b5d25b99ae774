/*
 * Callback contract for AlmezoVolleyClient requests; T is the type each call's success body is
 * parsed into.
 */
package io.almezo.api;

/**
 * Answer of one AlmezoVolleyClient call, delivered on the main thread. onSuccess gets the HTTP
 * status and the parsed body (null for an empty body); onFailure gets the status and the raw
 * error body.
 */
public interface AlmezoApiHandler<T> {
    void onSuccess(int statusCode, T response);

    void onFailure(int statusCode, String response);
}
