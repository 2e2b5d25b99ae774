/*
 * Callback pair for one image load; T is the decoded image type.
 */
package io.almezo.api;

/**
 * Answer of AlmezoVolleyClient.imageLoader: the decoded image, or a failure.
 */
public interface QmImageHandler<T> {
    void onSuccess(T response);

    void onFailure(String response);
}
