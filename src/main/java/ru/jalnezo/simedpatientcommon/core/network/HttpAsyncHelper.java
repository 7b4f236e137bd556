/*
 * Runs one HttpHelper request per get or post call on a shared thread pool and hands the outcome
 * back to the listener. execute reports onPreExecute on the main thread, queues the blocking
 * request, then posts back to the main thread to deliver either the exception or the parsed body.
 */
package ru.jalnezo.simedpatientcommon.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;

/**
 * Asynchronous twin of HttpHelper. The request runs on a background thread; onPreExecute,
 * onPostExecute, onError and onCancelled arrive on the main thread, doInBackground on the worker.
 * A response with a status other than 2xx arrives as onPostExecute(null), a failed transfer as
 * onError.
 */
public class HttpAsyncHelper<T> {

    /**
     * Shared by all instances. The cached pool creates threads on demand and reuses idle ones, so
     * parallel requests do not wait on each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Posts work to the main looper, where every listener callback except doInBackground runs.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final OnAsynchronousProcessingChangesListener<T> listener;
    private Context context;

    public HttpAsyncHelper(String url, OnAsynchronousProcessingChangesListener<T> listener) {
        this.url = url;
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void get(Class<T> responseType) {
        execute(null, responseType, false);
    }

    public void post(Object body, Class<T> responseType) {
        execute(body, responseType, true);
    }

    /**
     * The request is queued only after onPreExecute has run, so the listener always sees the start
     * before any result.
     */
    private void execute(final Object body, final Class<T> responseType, final boolean isPost) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPreExecute();
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.doInBackground();
                        HttpHelper<T> helper = new HttpHelper<>();
                        // HttpHelper catches its own failures and always returns a ResponseModel,
                        // so response is never null here.
                        final ResponseModel<T> response = isPost
                                ? helper.SendPost(url, body, responseType)
                                : helper.SendGet(url, responseType);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (listener == null)
                                    return;
                                // Checks the exception first, because data stays null whenever an
                                // exception was recorded.
                                if (response.exception != null)
                                    listener.onError(response.exception);
                                else
                                    listener.onPostExecute(response.data);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // When called from the main thread the runnable runs at once, so a get or post made from
        // the UI invokes onPreExecute before it returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            MAIN.post(runnable);
    }
}
