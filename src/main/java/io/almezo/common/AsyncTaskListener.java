/*
 * The base method ignores the result; subclasses override it to act.
 */
package io.almezo.common;

/**
 * Receives an AsyncTask's result on the main thread. A class rather than an interface, so an
 * override may call super.onPostExecute.
 */
public class AsyncTaskListener<T> {
    public void onPostExecute(T result) {
    }
}
