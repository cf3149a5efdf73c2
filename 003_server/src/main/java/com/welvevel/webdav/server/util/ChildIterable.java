package com.welvevel.webdav.server.util;

import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for simple iterating over element child nodes.
 */
public final class ChildIterable implements Iterable<Node> {
    /**
     * Child nodes.
     */
    private final NodeList nodeList;

    /**
     * Class for simple iterating over element child nodes.
     * @param element Node to iterate.
     */
    public ChildIterable(Node element) {
        nodeList = element.getChildNodes();
    }

    /**
     * Class for simple iterating over element child nodes.
     * @param nodeList NodeList to iterate.
     */
    public ChildIterable(NodeList nodeList) {
        this.nodeList = nodeList;
    }

    /**
     * {@inheritDoc}
     */
    public Iterator<Node> iterator() {
        return new ChildIterator(nodeList);
    }

    private class ChildIterator implements Iterator<Node> {

        private final NodeList list;
        private Node next;
        /**
         * Starts at -1 because setNext increments before testing, so the constructor's call looks
         * at item 0 first.
         */
        private int current = -1;

        public ChildIterator(NodeList list) {
            this.list = list;
            setNext();
        }

        // Advances to the next element node or non-blank text node
        private void setNext() {
            next = null;
            current++;
            while (current < list.getLength()) {
                // && binds tighter than ||, so the blank-text test applies only to text nodes.
                // Comments, processing instructions and whitespace-only text are skipped.
                if (list.item(current).getNodeType() == Node.ELEMENT_NODE || list.item(current).getNodeType() == Node.TEXT_NODE && list.item(current).getNodeValue() != null && list.item(current).getNodeValue().trim().length() > 0) {
                    next = list.item(current);
                    break;
                }
                current++;
            }
        }

        public boolean hasNext() {
            return next != null;
        }

        /**
         * Past the end this returns null instead of throwing NoSuchElementException.
         */
        public Node next() {
            final Node n = next;
            setNext();
            return n;
        }

        /**
         * Removal is not supported and is silently ignored.
         */
        public void remove() {}
    }
}
