package com.welvevel.webdav.server.handler;

import com.welvevel.webdav.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Handles WebDav namespaces
 */
final class DavNamespaceContext implements NamespaceContext {
	/**
	 * Gets the URI bound to a prefix in the current scope.
	 *
	 * @param prefix The prefix to lookup.
	 * @return The uri bound to the given prefix in the current context or null.
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		// Fixed mapping of two prefixes: "d" to DAV: and "i" to "welvevel". Any other prefix,
		// including null, yields null.
		if (StringUtil.stringEquals(prefix, "d")) {
			return Constants.DAV;
		} else if (StringUtil.stringEquals(prefix, "i")) {
			return "welvevel";
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a prefix to which the given namespace URI is bound in the current scope.
	 *
	 * @param namespaceURI The URI to look for.
	 * @return The prefix bound to the given uri in the current scope or null.
	 */
	@Override
	public String getPrefix(String namespaceURI) {
		// Reverse of getNamespaceURI. Unknown URIs yield null.
		if (StringUtil.stringEquals(Constants.DAV, namespaceURI)) {
			return "d";
		} else if (StringUtil.stringEquals("welvevel", namespaceURI)) {
			return "i";
		} else {
			return null;
		}
	}

	/**
	 * Returns an <code>Iterator</code> over all known prefixes, regardless of the given namespace URI.
	 *
	 * @param namespaceURI The URI to look for.
	 * @return Iterator over all known prefixes.
	 */
	@Override
	public Iterator getPrefixes(String namespaceURI) {
		// The URI argument is ignored. Both prefixes are always returned, in a new list on each
		// call.
		List<String> prefixes = new ArrayList<String>();
		prefixes.add("d");
		prefixes.add("i");
		return prefixes.iterator();
	}
}
