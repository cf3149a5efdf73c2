/*
 * Searches this folder's whole subtree depth-first. It keeps items whose lower-cased name matches
 * the phrase turned into a regex, and files whose text contains the phrase with the wildcards
 * stripped. The matches are then sorted by name and paged by offset and nResults, and the total
 * counts every match before paging.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.paging.PageResults;
import com.welvevel.webdav.server.search.Search;
import com.welvevel.webdav.server.search.SearchOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * In-memory folder that searches its subtree for tests: names by a pattern with '%' or '*' as
 * wildcards, file content by the phrase without them. Keeps the last phrase and options it got.
 */
public class SearchMemoryFolder extends MemoryFolder implements Search {
    public String lastPhrase;
    public SearchOptions lastOptions;

    public SearchMemoryFolder(String name) {
        super(name);
    }

    @Override
    public PageResults search(String phrase, SearchOptions options, List<Property> properties, Long offset, Long nResults) {
        lastPhrase = phrase;
        lastOptions = options;
        // Wildcards become ".*" and other regex characters keep their regex meaning. "Rep%"
        // becomes "rep.*", which matches "report.txt" but not "my report.txt", since matches needs
        // the whole name.
        String regex = phrase.toLowerCase(Locale.ROOT).replaceAll("[%*]", ".*");
        // Content search keeps the phrase's case, unlike name search.
        String text = phrase.replaceAll("[%*]", "");
        List<MemoryItem> found = new ArrayList<MemoryItem>();
        collect(this, regex, text, options, found);
        found.sort(Comparator.comparing(i -> i.name));
        int from = offset == null ? 0 : (int) Math.min(offset, found.size());
        int to = nResults == null ? found.size() : (int) Math.min(from + nResults, found.size());
        return new PageResults(found.subList(from, to), (long) found.size());
    }

    private static void collect(MemoryFolder folder, String regex, String text, SearchOptions options, List<MemoryItem> found) {
        for (MemoryItem child : folder.children) {
            boolean byName = options.isSearchName() && child.name.toLowerCase(Locale.ROOT).matches(regex);
            // Folders match by name only. An empty stripped phrase matches every file when content
            // is searched.
            boolean byContent = options.isSearchContent() && child instanceof MemoryFile && ((MemoryFile) child).text().contains(text);
            if (byName || byContent) {
                found.add(child);
            }
            // Descends into every folder, whether or not it matched.
            if (child instanceof MemoryFolder) {
                collect((MemoryFolder) child, regex, text, options, found);
            }
        }
    }
}
