package com.obmevan.share.processor.graph;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A Cattura Graph is a Directed Acyclic Graph, which represents all the nodes that
 *  have to be processed in order to go from the original state of a media to a published
 *  and distributed state.
 */
public interface Graph<NODE extends Graph.Node> {

    /**
     * @return the resulting graph.
     */
    Graph make();

    /**
     * Adds a new node to the graph.
     *
     * @param pPluginID the non-null identifier of the plugin of the node to add
     *
     * @return the new Node.
     */
    NODE add(final String pPluginID);

    /** Find an existing node by its ID.
     *
     * @param pNodeID the identifier of the node that was previously added to this Graph.
     *
     * @return the node with the given ID, or absent if there is none.
     */
    Optional<NODE> node(int pNodeID);

    /**
     * Save the information about the graph on disk.
     *
     * @return the graph.
     */
    Graph save();

    /**
     * Copies the graph to the given directory.
     *
     * @return the copied graph.
     */
    Graph copy(File nodeDirectory);

    /**
     * @return the current nodes on this graph.
     */
    Set<NODE> nodes();

    File getRoot();

    /**
     * The self-referencing type parameter lets the linking methods return the concrete node type,
     * so calls can be chained.
     */
    interface Node<NODE extends Node> {

        /**
         * Link every element of the given node list to the caller node as a parent.
         * @param pParents the new parents to link this node to.
         * @return the resulting node.
         */
        NODE linkParents(Iterable<NODE> pParents);

        /**
         * Link every element of the given node list to the caller node as a child.
         * @param pChildren the new children to link this node to.
         * @return the resulting node.
         */
        NODE linkChildren(Iterable<NODE> pChildren);

        /**
         * @param pNodes the Nodes to remove from this one's parents and/or children.
         */
        NODE unlinkFrom(Iterable<NODE> pNodes);

        /**
         * Set up the configuration for this node
         *
         * @param configuration a configuration {@link Map keys and values}.
         *
         * @return the configured node.
         */
        NODE configure(Map<String, ?> configuration);

        /**@return the user options set for this Node on this processing graph.*/
        Map<String, Object> options();

        /**@return the ID of the plugin associated with this node.*/
        String pluginID();

        /**@return the TYPE of the plugin associated with this node.*/
        Processor.TYPE type();

        /**@return the ID of this Node.*/
        int id();

        /**@return all the parents of this Node, or empty if it is a root of the graph.*/
        Set<NODE> parents();

        /**@return all the children of this Node, or empty if it is a leaf of the graph.*/
        Set<NODE> children();

        /** @return the ancestors of this Node. */
        Set<NODE> ancestors();

        /** @return the descendants of this Node. */
        Set<NODE> descendants();

        /**
         * Remove this node from the graph.
         *
         * @return this node.
         */
        NODE remove();

        /**
         * @return the directory where the processing of this node is performed.
         */
        File workingDir();

        /**
         * @return the custom configuration for a processor.
         */
        Map<String, Element> config();

    }

    /**
     * Use these as filters through {@link com.google.common.base.Predicate}.
     */
    public static class Predicates {

        /**
         * @param pIds the IDs to be matched on the graph.
         * @return a predicate that matches the nodes having any of the given IDs.
         */
        public static Predicate<Node> filterNodesByID (final int... pIds) {
            // Example: filterNodesByID(2, 5) matches nodes whose id() is 2 or 5. With no IDs
            // given, it matches nothing.
            return new Predicate<Node>() {
                // The IDs are copied when the predicate is built, so later changes to the varargs
                // array do not affect it.
                private List<Integer> _ids = ImmutableList.copyOf(Ints.asList(pIds));
                @Override
                public boolean apply(final Node pInput) {
                    // The int id is boxed and compared by value through contains, which is a
                    // linear scan over the given IDs.
                    return _ids.contains(pInput.id());
                }
            };
        }

        /**
         * @param pTypes the types to use as criteria when searching nodes.
         * @return a predicate that filters those nodes matching any of the given processor types.
         */
        public static Predicate<Node> filterByNodeType (final Processor.TYPE... pTypes) {
            return new Predicate<Node>() {
                // Copying into an ImmutableList throws if any of the given types is null.
                private List<Processor.TYPE> _types = ImmutableList.copyOf(pTypes);
                @Override
                public boolean apply(final Node pInput) {
                    // A node matches if its processor type equals any of the given ones. An empty
                    // list matches no node.
                    return _types.contains(pInput.type());
                }
            };
        }

        /**
         * @param pPluginIDs the IDs to use as criteria when searching nodes through their plugin IDs.
         * @return a predicate that filters those nodes matching any of the given plugin IDs.
         */
        public static Predicate<Node> filterByPluginID (final String... pPluginIDs) {
            return new Predicate<Node>() {
                // A null plugin ID makes this copy throw. The copy also keeps the predicate
                // independent of the caller's array.
                private List<String> _pluginIDs = ImmutableList.copyOf(pPluginIDs);
                @Override
                public boolean apply(final Node pInput) {
                    // Matching uses String equality, so plugin IDs must match exactly, including
                    // case.
                    return _pluginIDs.contains(pInput.pluginID());
                }
            };
        }

    }

}
