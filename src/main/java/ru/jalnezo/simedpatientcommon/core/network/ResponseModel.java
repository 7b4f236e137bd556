package ru.jalnezo.simedpatientcommon.core.network;

/**
 * Result of a synchronous request: the parsed body (null when the body was empty or the status
 * was not 2xx), the HTTP status, and the exception of a failed transfer or parse.
 */
public class ResponseModel<T> {
    public T data;
    public int statusCode;
    public Exception exception;
}
