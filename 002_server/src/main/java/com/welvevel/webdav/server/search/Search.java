package com.welvevel.webdav.server.search;

import com.welvevel.webdav.server.Property;
import com.welvevel.webdav.server.exceptions.ServerException;
import com.welvevel.webdav.server.paging.PageResults;

import java.util.List;

/**
 * A folder that answers SEARCH requests.
 */
public interface Search {

    /**
     * @param searchString phrase to look for, as the request gives it.
     * @param options      which parts of the items to look in.
     * @param properties   properties the client asked for.
     * @param offset       first result to return, or {@code null} for all.
     * @param nResults     most results to return, or {@code null} for all.
     * @return the items found.
     * @throws ServerException on a server error.
     */
    PageResults search(String searchString, SearchOptions options, List<Property> properties, Long offset, Long nResults) throws ServerException;
}
