/*
 * Binds a DavRequest and DavResponse to the calling thread, so code running later on that thread
 * can fetch them without having them passed in. The setters store or, given null, clear each
 * binding, and the getters throw IllegalStateException when nothing is bound, so the matching
 * setter must run first on the same thread.
 */
package com.welvevel.webdav.server.util;

import com.welvevel.webdav.server.DavRequest;
import com.welvevel.webdav.server.DavResponse;

public class DavContext {

    /**
     * Private so the class is used only through its static methods.
     */
    private DavContext() {
    }

    /**
     * Each thread sees only its own value, so a request set on one thread is invisible to another.
     */
    private static final ThreadLocal<DavRequest> requestHolder = new ThreadLocal<DavRequest>();

    private static final ThreadLocal<DavResponse> responseHolder = new ThreadLocal<DavResponse>();

    public static void setDavRequest(DavRequest request) {
        if (request == null) {
            // Null removes this thread's entry, after which currentRequest throws.
            requestHolder.remove();
        } else {
            requestHolder.set(request);
        }
    }

    public static void setDavResponse(DavResponse response) {
        if (response == null) {
            responseHolder.remove();
        } else {
            responseHolder.set(response);
        }
    }

    public static DavRequest currentRequest() throws IllegalStateException {
        // Yields null both when never set and after clearing with null.
        DavRequest request = requestHolder.get();
        if (request == null) {
            throw new IllegalStateException(
                    "No thread-bound request found: Are you referring to request outside of an actual web request, "
                            + "or processing a request outside of the originally receiving thread?");
        }
        return request;
    }

    public static DavResponse currentResponse() throws IllegalStateException {
        // Same rule as currentRequest, applied to the response slot.
        DavResponse response = responseHolder.get();
        if (response == null) {
            throw new IllegalStateException(
                    "No thread-bound response found: Are you referring to response outside of an actual web request, "
                            + "or processing a response outside of the originally receiving thread?");
        }
        return response;
    }

}
