package com.miberen.mapapp.xml;

/**
 * Listener for the kinds of elements found while parsing.
 */
public interface ElementListener {

    /**
     * The kinds of elements reported to onElement.
     */
    enum ElementType {Waypoint, Track, Tracksegment, Route}

    /**
     * Called for an element of the given type.
     *
     * @param type type of the element.
     */
    void onElement(ElementType type);
}
