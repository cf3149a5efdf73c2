package com.welvevel.webdav.server;

/**
 * Holds the request and response for the current thread. Values stay on a pooled thread until
 * reset() runs or null is bound, so reset() must follow each request.
 */
public class DavContext {

    /**
     * Binds {@link DavRequest} object to the thread.
     */
    private static final ThreadLocal<DavRequest> requestHolder = new ThreadLocal<>();

    /**
     * Binds {@link DavResponse} object to the thread.
     */
    private static final ThreadLocal<DavResponse> responseHolder = new ThreadLocal<>();


    /**
     * Constructs new DavContext instance.
     */
    private DavContext() {
    }


    /*package*/static void bindRequest(DavRequest request) {
        // Null removes the entry instead of storing null, so currentRequest() then throws.
        if (request == null) {
            requestHolder.remove();
        } else {
            requestHolder.set(request);
        }
    }

    /*package*/static void bindResponse(DavResponse response) {
        // Null removes the entry, so currentResponse() then throws.
        if (response == null) {
            responseHolder.remove();
        } else {
            responseHolder.set(response);
        }
    }

    /**
     * Returns current thread bound request.
     *
     * @return Current thread bound request.
     * @throws IllegalStateException if request is not bound.
     */
    public static DavRequest currentRequest() throws IllegalStateException {
        // Never returns null: an unbound thread gets IllegalStateException instead.
        DavRequest res = requestHolder.get();
        if (res == null) {
            throw new IllegalStateException("No thread-bound request found: " +
                    "Are you referring to request outside of an actual web request, " +
                    "or processing a request outside of the originally receiving thread?");
        }
        return res;
    }


    /**
     * Returns current thread bound response.
     *
     * @return Current thread bound response.
     * @throws IllegalStateException if response is not bound.
     */
    public static DavResponse currentResponse() throws IllegalStateException {
        DavResponse res = responseHolder.get();
        if (res == null) {
            throw new IllegalStateException("No thread-bound response found: " +
                    "Are you referring to response outside of an actual web request, " +
                    "or processing a response outside of the originally receiving thread?");
        }
        return res;
    }

    /**
     *  Removes both Request and Response from current Thread. You should call this after you are done processing request/response.
     */
    public static void reset() {
        // Both are removed, even when only one was bound.
        requestHolder.remove();
        responseHolder.remove();
    }
}
