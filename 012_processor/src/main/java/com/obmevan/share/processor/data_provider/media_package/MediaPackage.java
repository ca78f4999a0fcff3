package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import jodd.io.FileNameUtil;
import jodd.util.MimeTypes;

/**
 * Implementations expose sources, outputs and publishing destinations as maps keyed by
 * human-readable IDs. The nested element classes below carry a graph node, a state and a status,
 * and each of these is absent until it is set.
 */
public interface MediaPackage {

    /** @return the root folder of the media package, which can be exported from/imported into a Cattura webserver and/or
     *      Terminal. If the package is a virtual package only, meaning it's not (yet) attached to a Terminal instance,
     *      this method returns an absent {@link Optional} instance to represent that fact.*/
    Optional<File> getRoot ( );

    /** @return the title of the media package; may not be null.*/
    String getTitle ( );

    /** @return a unique identifier for this media package; may not be null. */
    String getID ( );

    /** @return the date/time of the creation of this media package. */
    Date getCreationDate ( );

    /**
     * Creates a new element and attaches the given {@link Element Element} to it.
     *
     * @param pListID The string (human readable) type ID for the list of elements of the same type to which this
     *                element belongs. It is sensible to automatically derive the string based on the parameter's Java
     *                Class and/or its UID.
     * @param pData The data to which the element provides access; may not be null.
     */
    void attach ( String pListID, Element pData );

    /** @return Sources and their elements. Both are keyed by their respective ID strings, which are human-readable,
     *      eg 'php_based_step_0_generated_file_3', where 'php_based_step_0' does not need to be absolute as the Source
     *      already stores its ID; this flat relationship makes it easier to instantiate the data structure. */
    <SOURCE extends Source> Map<String, SOURCE> getSources ( );

    /** @return Outputs computed, copied, linked from Sources, or otherwise emitted by a processing step. Cannot be
     *      null. */
    <OUTPUT extends Output> Map<String, OUTPUT> getOutputs ( );

    /** @return Destinations and their elements (not necessarily Outputs). Both are keyed by their respective ID strings. */
    <DESTINATION extends Destination> Map<String, DESTINATION> getPublishing ( );

    /** @return the nodes and master config of the {@link Graph} currently processing this
     *      Media Package, or absent if the package is unprocessed at the moment.  */
    Optional<? extends Graph> getGraph ( );


    /**
     * Base for MediaPackage elements, mainly internal processing metadata and node association.
     */
    public static abstract class MediaPackageElement {

        /**
         * STATE describes what has happened to a JobContainer and its elements.
         */
        private Processor.STATE _state;

        /**
         * STATUS describes to what degree/extent elements in a container are compliant with what has been delivered.
         */
        private Processor.STATUS _status;

        /**
         * the node on this Media Package's graph which represents this element.
         */
        private Graph.Node _node;

        /**
         * Meant to be used when deserializing a Media Package, so that the object
         * will be correctly enabled to share the original data with its children.
         *
         * @param pNode the node representing this element, to be used in the graph of the Media Package.
         */
        protected void setNode( Graph.Node pNode ){
            // The node is kept by reference, not copied. Passing null makes getNode() absent
            // again.
            _node = pNode;
        }

        protected void setState ( Processor.STATE pState ) { _state = pState; }

        protected void setStatus ( Processor.STATUS pStatus ) { _status = pStatus; }

        /**
         * @return an absentable holder for the node on this Media Package's graph which represents this element.
         */
        public Optional<Graph.Node> getNode( ) {
            // Absent until setNode has been called with a non-null node.
            return Optional.fromNullable( _node );
        }

        /**
         * @return state information about this element or absent if it's not part of a media package.
         */
        public Optional<Processor.STATE> getState ( ) {
            // Absent until setState has given a non-null value. This is how an element outside a
            // media package is told apart.
            return Optional.fromNullable( _state );
        }

        /**
         * @return status information about this element or absent if it's not part of a media package.
         */
        public Optional<Processor.STATUS> getStatus ( ) {
            // Follows the same rule as getState: absent until setStatus has given a non-null
            // value.
            return Optional.fromNullable( _status );
        }

    }


    /**
     * A Source is a group of common File System or Link data for which the package creator may have a way to acquire.
     * It may be a group of files, or a group of links.
     */
    public static abstract class Source extends MediaPackageElement {

        /** The elements held by this Source; empty until set. */
        private Set<Element> _elements = Collections.EMPTY_SET;

        /** Permit a Source to be identified by a String, mostly for referential purposes. */
        private String _sourceId;

        /** @return the ID of this Source, which is unique for its {@link MediaPackage}. */
        public String getSourceID ( ) {
            return _sourceId;
        }

        /**
         * Set the ID of this Source.
         *
         * @param pId the unique ID of the Source.
         */
        protected void setSourceID ( String pId ){ _sourceId = pId; }

        /**
         * @param <TYPE> the type of the Object to retrieve the element for.
         * @param pClass the Class of the element to retrieve, which is cast and returned simultaneously.
         * @return the first element of the given type, or absent if there is none.
         */
        public <TYPE extends Element> Optional<TYPE> getElementOfType ( Class<TYPE> pClass ){
            // Elements are scanned in the order they were given to setElements, because
            // ImmutableSet keeps insertion order. The first match wins, and subclasses of pClass
            // count as matches.
            for ( Element element : _elements ) {
                if ( pClass.isInstance( element ) ) {
                    // The cast cannot fail because isInstance has just accepted the element.
                    return Optional.of( (TYPE) element );
                }
            }
            return Optional.absent( );
        }

        /** @return the Java class types of ALL objects (Elements with dynamic data providers) in this container. */
        public Set<Class<? extends Element>> getElementTypes ( ) {
            // Each element adds its concrete class, not any superclass or interface. A class
            // appears once however many elements share it. An empty Source yields an empty set.
            final Set<Class<? extends Element>> types = Sets.newIdentityHashSet( );
            for ( Element element : _elements ) {
                types.add( element.getClass ( ) );
            }
            // The result is an immutable copy, so callers cannot alter the working set.
            return ImmutableSet.copyOf( types );
        }

        /** Replaces the elements of this Source with an immutable copy of the given ones. */
        protected void setElements( Iterable<Element> pElements ) {
           // The copy drops duplicate elements and throws on null ones. Later changes to pElements
           // do not reach this Source.
           _elements = ImmutableSet.copyOf( pElements );
        }

    }


    /**
     * Used to represent and differentiate different types of files part of or associated with a MediaPackage.
     */
    public static class Output extends MediaPackageElement {

        /**
         * @param pEntry the ID for the file, which may be absolute (unrooted) or relative (rooted).
         * @param pElement the element to be represented in a serialised form by this Output instance; may not be null.
         */
        public Output( final String pEntry, final Element pElement ) {
            // This constructor leaves the file unset. getFile() is then absent, and getType()
            // relies on the element unless a type is set.
            _entry = pEntry;
            _element = pElement;
        }

        /**
         * Wraps the given file into an {@link Asset} whose type is derived from the file name.
         *
         * @param pEntry the ID for the file, which may be absolute (unrooted) or relative (rooted).
         * @param pFile the FileSystem byte storage representating this Output instance directly.
         */
        public Output( final String pEntry, final File pFile ) {
            // _file must be assigned before getType() runs, because _element is still null at that
            // point. getType() then derives the Asset's type from the file extension, so pFile
            // must not be null.
            _entry = pEntry;
            _file = pFile;
            _element = new Asset( getType ( ), pFile );
        }

        /** Permit generation of an Output from a printable/serialisable by-default Element.
         *
         * @param pEntry if relative, path representing this Output instance and its contained data (in the FileSystem or
         *               in memory); if absolute, an ID
         * @param pElement the data to represent
         * @param pFile optional FileSystem representation for the printable data in the parameter above.
         */
        public Output( final String pEntry, final Element pElement, final File pFile ) {
            _entry = pEntry;
            _element = pElement;
            _file = pFile;
        }

        /**
         * @param pSource the sources to register and track with this Output.
         */
        protected void setSources ( Iterable<? extends Source> pSource ){
            // Stored as an immutable copy: null entries throw and duplicates collapse. The node
            // setters below follow the same rule.
            _sources = ImmutableSet.copyOf( pSource );
        }

        /**
         * @param pNode the node to register and track matching Tasks associated with this output.
         */
        protected void setPreProcessing ( Iterable<? extends Graph.Node>  pNode ){
            _preProcessing = ImmutableSet.copyOf( pNode );
        }

        /**
         * @param pNode the node to register and track matching Tasks associated with this output.
         */
        protected void setPostProcessing ( Iterable<? extends Graph.Node>  pNode ){
            _postProcessing = ImmutableSet.copyOf( pNode );
        }

        protected void setFile ( File pFile ){
            _file = pFile;
        }

        /**
         * A type set here takes precedence over every derived type in getType(). An Asset built by
         * the File constructor keeps the type that was derived at construction.
         */
        protected void setType ( String pType ){
            _type = pType;
        }

        /** @return the ID or alternative FileSystem path representation of the source.*/
        public String getEntry ( ) {
            return _entry;
        }

        /** @return the File, wherever/however stored, representing this Output instance, or absent if there is none.*/
        public Optional<File> getFile ( ) {
            return Optional.fromNullable( _file );
        }

        /**Should map the following cases:
         *
         * type explicitly set
         *      -return it.
         * element is an asset
         *      -the asset comes by default with a mime type, return it.
         * element is any element but with a file to refer to
         *      -when a file is there, rely on the file extension
         * element is neither an Asset, nor an element with a file.
         *      -the element, or its output, should be stated through its java class
         * @return the corresponding valid Mime Type for representing the Element of this Output.
         */
        public String getType ( ) {
            // Order of precedence: the explicit type, then the Asset's own MIME type, then the
            // file extension, then the element's class name.
            if ( _type != null ){
                return _type;
            }
            if( _element instanceof Asset ){
                final Asset asset = ( Asset ) _element;
                if( asset.getMimeType() != null ) return asset.getMimeType();
            }
            if( _file != null ){
                // For example, a file named report.pdf gives the extension "pdf" and so the type
                // "application/pdf".
                final String mimeType = MimeTypes.lookupMimeType( FileNameUtil.getExtension( _file.getName() ) );
                if( mimeType != null || _element == null ) return mimeType;
            }
            // Last resort: the fully qualified class name of the element is returned as the type.
            return _element.getClass().getName();
        }

        /**
         * @return the Element contents of this Output instance.
         */
        public Element getElement(){
            return _element;
        }

        /**
         * @return the Sources this Output is linked to.
         */
        public Set<Source> getSources ( ) {
            // Never null: this is either the empty default or the immutable copy from setSources.
            return _sources;
        }

        /** @return the nodes on the associated {@link Graph} which should be applied before the one to which this
         *      Output belongs. */
        public Set<Graph.Node> getPreProcessing ( ) {
            return _preProcessing;
        }

        /** @return the nodes on the associated {@link Graph} which should be applied after the one to which this
         *      Output belongs. */
        public Set<Graph.Node> getPostProcessing ( ) {
            return _postProcessing;
        }

        /** The ID or alternative FileSystem path representation of the source.*/
        private String _entry;

        private File _file;

        private Element _element;

        /**
         * Either the Output may come naturally from a Source, or it may be the result of pre/post/subprocessing.
         */
        private Set<Source> _sources = Collections.EMPTY_SET;

        /**
         * Empty by default, so the getters never return null before the setters are called.
         */
        private Set<Graph.Node> _preProcessing = Collections.EMPTY_SET;

        private Set<Graph.Node> _postProcessing = Collections.EMPTY_SET;

        /**If an implementation of this class does not or doesn't directly derive/calculate mime types
         * or other notions of file type, this can be explicitly set so that it takes precedence when
         * calling {@link Output#getType()}
         */
        private String _type;

    }

    public static abstract class Destination extends MediaPackageElement {

        /** @return the Output instances consumed by this Destination. */
        public Set<Output> getConsumes ( ) {
            return _consumes;
        }

        /** @return the Output instances of this Destination, keyed by their IDs. */
        public Map<String, Output> getOutputs ( ) {
            return _outputs;
        }

        protected void setConsumes ( Iterable<? extends Output> pOutput ){
             _consumes = ImmutableSet.copyOf( pOutput );
        }

        protected void setOutputs ( Map<String, ? extends Output> pOutput ){
            // The insertion order of pOutput is kept. Null keys or values throw.
            _outputs = ImmutableMap.copyOf( pOutput );
        }


        /**
         * Both fields default to immutable empty collections, so the getters return empty rather
         * than null before the setters run.
         */
        private Set<Output> _consumes = Collections.EMPTY_SET;

        private Map<String, Output> _outputs = Collections.EMPTY_MAP;

    }

}
