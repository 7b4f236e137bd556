package ru.jalnezo.simedpatientcommon.core;

/**
 * Stages of an asynchronous job: onPreExecute, doInBackground (on the worker), then one of
 * onPostExecute, onCancelled or onError.
 */
public interface OnAsynchronousProcessingChangesListener<T> {
    void onPreExecute();

    void doInBackground();

    void onPostExecute(T result);

    void onCancelled();

    void onError(Exception e);
}
