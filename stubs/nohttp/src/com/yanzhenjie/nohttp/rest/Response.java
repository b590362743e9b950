/* Stand-in for NoHttp's Response (see NoHttp.java): the body of an answer, or null on failure. */
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final T result;

    public Response(T result) {
        this.result = result;
    }

    public T get() {
        return result;
    }
}
