/*
 * Callback for an asynchronous outcome: either a result or a throwable, each with an attachment.
 */
package com.melritor.h5plugin;

public interface TimCompletionHandler<V, A> {
    void completed(V result, A attachment);
    void failed(Throwable exc, A attachment);
}
