package ru.jalnezo.simedpatientcommon.core;

/**
 * A listener with empty stages, so that a caller overrides only the ones it needs.
 */
public class OnSimpleProcessingChangesListener<T> implements OnAsynchronousProcessingChangesListener<T> {
    @Override
    public void onPreExecute() {
    }

    @Override
    public void doInBackground() {
    }

    @Override
    public void onPostExecute(T result) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(Exception e) {
    }
}
