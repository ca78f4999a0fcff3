package com.obmevan.share.utils.resources;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.data_structures.Tuple.Maybe;
import com.obmevan.share.utils.data_structures.Tuple.Maybe.TYPE;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;

public class NativeLoader
{
    private static final String NAME = NativeLoader.class.getName();
    private static final Logger LOGGER = Logger.getLogger( NativeLoader.NAME );
    
    public static final int DEFAULT_CHUNK_SIZE_IN_BYTES = 1024;
    public static Object LOCK = new Object();
    
    public interface KNOWN_LIB_EXTENSIONS 
    {
        String[] WIN = { "dll" };
        String[] MAC = { "dylib" };
        String[] LINUX = { "so" };
    } //public interface KNOWN_LIB_EXTENSIONS 
                
    public static boolean load( final String nativeLib, Class<?> clazz )
    {
        return load( nativeLib, clazz, DEFAULT_CHUNK_SIZE_IN_BYTES );
    }
    
    public static boolean load( final String nativeLib, Class<?> clazz, int chunkSizeInBytes )
    {        
        final GuessedURLs guessedURLs = guessResolvedLibnameForClass( nativeLib, clazz ); 

        // The warning includes every failed guess, so it shows where the library was looked for.
        if ( guessedURLs.getValid().isEmpty() )
        {
            LOGGER.log( Level.WARNING, "Failed to resolve nativeLib ({0}) because each of the guesses returned invalid files ({1}).", new Object[]{ nativeLib, guessedURLs.getInvalid() } );

            return false;
        } //if ( guessedURLs.getValid().isEmpty() )
        
        Either<Void> wasLoaded;
                
        for ( JarURL resolvedURL : guessedURLs.getValid() )
        {              
            if ( resolvedURL.isInJar() )
            {
                Either<String> strippedMaybe =  stripAllButName( nativeLib );
                
                if ( strippedMaybe.hasError() )
                {
                    LOGGER.warning( "Failed to strip contents from $libName." );
                    
                    continue;
                } //if ( strippedMaybe.hasError() )
                
                File temp;
                
                try
                {
                    // With a null suffix the temp name ends in ".tmp", so it always contains a dot
                    // and a separator, and the later load goes through System.load rather than
                    // System.loadLibrary. The prefix must be at least three characters;
                    // createTempFile throws IllegalArgumentException for shorter ones, and that
                    // propagates out of this method.
                    temp =  File.createTempFile( strippedMaybe.getVal(), null );
                } //try
                catch ( IOException ex )
                {
                    LOGGER.log( Level.WARNING, "Failed to create temp file.", ex );

                    continue;
                } //catch ( IOException ex )
                
                if ( !writeFromTo( resolvedURL.url(), temp, chunkSizeInBytes ) )
                {
                    LOGGER.log( Level.WARNING, "Cannot load natives for ({0}) because cannot write file to ({1}).", new Object[]{ nativeLib, temp.getAbsolutePath() } );
                    
                    continue;
                } //if ( !writeFromTo( resolvedURL.url(), temp, chunkSizeInBytes ) )

                // Every failure in this branch continues the loop, so wasLoaded is always assigned
                // before it is checked below.
                wasLoaded = load( temp.getPath() );

                // Deleting right after loading can fail while the library holds the file open;
                // removal is then deferred to JVM exit.
                if( !temp.delete() ) 
                {
                    temp.deleteOnExit();
                } //if ( !temp.delete() )
            } //if ( resolvedURL.isInJar() )
            else
            {
                wasLoaded = load( filePath( resolvedURL.url() ) );
            } //else   
            
            if ( !wasLoaded.hasError() ) 
            {
                return true;
            } //if ( !wasLoaded.hasError() )
            
            // A failed candidate is logged and the next one is tried; false is returned only when
            // all have failed.
            LOGGER.log( Level.WARNING, "Could not load nativeLib ({0}) for class ({1}) because {2}.", new Object[]{ nativeLib, clazz, wasLoaded.getException() } );
        } //for ( JarURL resolvedURL : guessedURLs.getValid() )
        
        return false;
    } //public static boolean load( final String nativeLib, Class<?> clazz, int chunkSizeInBytes )
    
    /**
     * Only local files are tried, because urlExists rejects anything else; the first successful
     * load returns true.
     */
    public static boolean loadAny( final List<URL> nativeURLs )
    {
        for ( final URL nativeUrl : nativeURLs )
        {            
            if( !urlExists( nativeUrl ) ) continue;

            final Either<Void> wasLoaded = load( filePath( nativeUrl ) );

            if ( !wasLoaded.hasError() ) return true;
        } //for ( final URL nativeUrl : nativeURLs )
        
        return false;
    } //public static boolean loadAny( final List<URL> nativeURLs )
                         
    public static Either<Void> load( final String libName )
    {
        // Runs the load with this class's own permissions when a security manager is installed.
        return AccessController.doPrivileged(new PrivilegedAction<Either<Void>>()
        {
            @Override
            public final Either<Void> run() 
            {
                try
                {
                    // A bare name with no dot, slash, backslash or colon is searched on
                    // java.library.path by System.loadLibrary; anything else is treated as an
                    // absolute file path for System.load.
                    if ( isStripped( libName ) ) System.loadLibrary( libName );
                    else System.load( libName );
                    
                    return Either.make( null );      
                } //try
                catch ( UnsatisfiedLinkError oops )
                {
                    // Only UnsatisfiedLinkError becomes an error result; a SecurityException or
                    // NullPointerException from the load still propagates.
                    return Either.make( oops );
                } //catch ( UnsatisfiedLinkError oops )
            } //public final Either<Void> run()
        } );          
    } //public static Either<Void> load( final String libName )
    
    public static boolean writeFromTo( final URL url, File target, int chunkSizeInBytes )
    {
        if ( url == null )
        {
            LOGGER.log( Level.WARNING, "Cannot write from URL ({0}) to ({1}) because url does not exist.", new Object[]{ url, target } );
            
            return false;
        } //if ( url == null )    
        
        // Copying a file onto itself would empty it when the output stream opens, before anything
        // is read. The comparison ignores case.
        if ( url.getPath().equalsIgnoreCase( target.getAbsolutePath() ) )
        {
            LOGGER.log( Level.WARNING, "Cannot write from ({0}) to ({1}) because they are the same path.", new Object[]{ url.getPath(), target.getAbsolutePath() } );
            
            return false;
        } //if ( url.getPath().equalsIgnoreCase( target.getAbsolutePath() ) )
                
        try
        {
            // The return value is ignored, so an existing file is reused; opening the output
            // stream below truncates it.
            target.createNewFile();
        } //try
        catch ( IOException ex )
        {
            LOGGER.log( Level.SEVERE, "Failed to create new file at (" + target.getAbsolutePath() + ")", ex);
            
            return false;
        } //catch ( IOException ex )
        
        Maybe<InputStream> inputStream = getStream( url );
        
        Maybe<FileOutputStream> fos = getStream( target );
                
        if ( inputStream.getType() == Maybe.TYPE.TRUE && fos.getType() == Maybe.TYPE.TRUE )
        {
            return writeFromTo( inputStream.getVal(), fos.getVal(), chunkSizeInBytes, true );
        } //if ( inputStream.getType() == Maybe.TYPE.TRUE && fos.getType() == Maybe.TYPE.TRUE )
        else
        {
            LOGGER.log( Level.SEVERE, "Failed to create get a input or output stream for target ({0})", target.getAbsolutePath() );
            
            if ( inputStream.getType() == Maybe.TYPE.TRUE ) assureStreamsClosed( inputStream.getVal() );
            if ( fos.getType() == Maybe.TYPE.TRUE ) assureStreamsClosed( fos.getVal() );
        } //else
        
        return false;
    } //public static boolean writeFromTo( final URL url, File target, int chunkSizeInBytes )
    
    public static boolean writeFromTo( InputStream input, FileOutputStream output, int chunkSizeInBytes, boolean closeStreams )
    {
        final byte[] array = new byte[ chunkSizeInBytes ];
        
        try
        {
            // read returns -1 at end of stream. A chunk size of zero makes read return 0 at once,
            // so nothing is copied yet true is returned. A negative size fails earlier when the
            // array is allocated.
            for ( int i = input.read( array ); i > 0; i = input.read( array ) )
            {
                output.write( array, 0, i );
            } //for ( int i = input.read( array ); i > 0; i = input.read( array ) )
            
            return true;
        } //try
        catch ( IOException ex )
        {
            LOGGER.log( Level.SEVERE, null, ex);
            
            return false;
        } //catch ( IOException ex )
        finally
        {
            // Both streams are closed on success and on failure alike.
            if ( closeStreams ) assureStreamsClosed( input, output );
        } //finally
    } //public static boolean writeFromTo( InputStream input, FileOutputStream output, int chunkSizeInBytes, boolean closeStreams )
    
    public static void assureStreamsClosed( final Closeable ...closeables )
    {
        for( Closeable closeable : closeables )
        {
            // Null entries are skipped, so a stream that was never opened can be passed. Close
            // failures do not stop the remaining closes.
            if ( closeable != null ) try { closeable.close(); }
            catch ( IOException whatever ) { /*Failures on close are ignored.*/}
        } //for( Closeable closeable : closeables )
    } //public static void assureStreamsClosed( final Closeable ...closeables )
                
    @SneakyThrows
    public static GuessedURLs guessResolvedLibnameForClass( final String libPath, Class<?> clazz )
    {               
        final List<JarURL> guessedResolvedURLs = Lists.newArrayList();
        final List<String> invalidGuesses = Lists.newArrayList();
        
        // An invalid path yields two empty lists, so load logs a warning and returns false.
        if ( !Validate.isValid( libPath ) ) return new GuessedURLs( guessedResolvedURLs, invalidGuesses );
                
        final File libFile = new File( libPath );

        /**Just like anyone should guess, check if we have a full path already.*/
        if ( libFile.exists() ) 
        {
            guessedResolvedURLs.add( 
                new JarURL(
                    libFile.toURI().toURL(), 
                    /**A file on disk is not inside an archive.*/
                    false 
                )
            );
                   
            // An existing file ends the search, so the classpath is never consulted for it.
            return new GuessedURLs( guessedResolvedURLs, invalidGuesses );
        } //if ( libFile.exists() ) 
        
        /**The plain path does not exist, so it is an invalid guess.*/
        invalidGuesses.add( libFile.getAbsolutePath() );
                
        /**Without a class there are no resources to search.*/
        if ( clazz == null )
        {
            return new GuessedURLs( guessedResolvedURLs, invalidGuesses );
        } //if ( clazz == null )
                
        /**Now, we may just have gotten a string without regard to pathing...*/
        final List<String> guesses = ImmutableList.of(
            /**Relative to the package of the class.*/
            libPath,
            /**Or at the root of the classpath.*/
            "/" + libPath,    
            
            /**The same two, with the name decorated for this OS and architecture.*/
            guessLibnameUsingOsInfo( libPath ),
            "/" + guessLibnameUsingOsInfo( libPath )
        );
        
        // Order matters: load tries valid URLs in this order and stops at the first that loads.
        for ( String guess : guesses )
        { 
            // A name without a leading "/" resolves against the class's package; one with it
            // resolves from the classpath root.
            final URL url = clazz.getResource( guess );
            
            if ( url != null )
            {
                // Every resource URL is marked as inside an archive, so load always copies it to a
                // temporary file first, even when the resource is a plain file on disk, because
                // System.load needs a real filesystem path.
                guessedResolvedURLs.add(
                    new JarURL(
                        url,
                        true 
                    )
                );
            } //if ( url != null )
            else invalidGuesses.add( guess );        
        } //for ( String guess : guesses )

        return new GuessedURLs( guessedResolvedURLs, invalidGuesses );
    } //public static GuessedURLs guessResolvedLibnameForClass( final String libPath, Class<?> clazz )
               
    public static boolean urlExists( URL url )
    {
        // Only a local file path that exists passes, so "jar:" URLs are always rejected, because
        // their path part is not a file on disk.
        return url != null && !url.getPath().isEmpty() && new File( filePath( url ) ).exists();
    }
    
    private static String filePath( URL url )
    {
        try
        {
            return new File( url.toURI() ).getPath();
        }
        catch ( URISyntaxException | IllegalArgumentException ex )
        {
            return url.getPath();
        }
    }
            
    public static String guessLibnameUsingOsInfo( String libraryName )
    {
        if ( libraryName == null || libraryName.isEmpty() ) return "";

        // This uses the OS architecture, unlike defaultLibName, which uses the JVM's. "foo" on
        // 64-bit Unix gives "libfoo64.so", and on 64-bit Windows "foo64.dll". Any other OS gives
        // an empty string.
        final String arch = OSSystemState.isArch64() ? "64" : "32";
        
        final String libname =  OSSystemState.isUnix() 
            ?   "lib" + libraryName + arch + ".so" 
            
            :   OSSystemState.isWindows()
                    ?  libraryName + arch + ".dll" 
                    :  "";
        
        return libname;
    } //public static String guessLibnameUsingOsInfo( String libraryName )      
    
    public static Maybe<InputStream> getStream( URL url )
    {
        InputStream stream = null;
        
        try
        {
            stream = url.openStream();
            
            final Maybe<InputStream> retVal = TYPE.TRUE.asMaybe();
            
            retVal.setVal( stream );
            
            return retVal;
        } //try
        catch ( IOException ex )
        {
            assureStreamsClosed( stream );
            
            return TYPE.FALSE.asMaybe( "IO Exception." );
        } //catch ( IOException ex )
    } //public static Maybe<InputStream> getStream( URL url )
    
    public static Maybe<FileOutputStream> getStream( File target )
    {
        FileOutputStream stream = null;
        
        try
        {
            stream = new FileOutputStream( target );
            
            Maybe<FileOutputStream> retVal = TYPE.TRUE.asMaybe();
            
            retVal.setVal( stream );
            
            return retVal;
        } //try
        catch ( IOException ex )
        {
            assureStreamsClosed( stream );
            
            return TYPE.FALSE.asMaybe( "IO Exception." );
        } //catch ( IOException ex )
    } //public static Maybe<FileOutputStream> getStream( File target )
    
    public static Either<String> stripAllButName( String libPath )
    {
        if ( !Validate.isValid( libPath ) ) return Either.make( new RuntimeException( "LibPath (" + libPath + ") isn't valid." ) );
                            
        final String name = new File ( libPath ).getName();
        
        final int indexOfDot = name.indexOf(".");
        
        // The cut is made at the first dot: "/opt/lib/foo64.so.1" gives "foo64". A leading dot, as
        // in ".foo", keeps the whole name.
        return Either.make( indexOfDot > 0 ? name.substring( 0, indexOfDot ) : name );
    } //public static Either<String> stripAllButName( String libPath )
    
    public static boolean isStripped( String libPath )
    {
        // For example, "foo" is stripped, while "foo.dll", "lib/foo" and "C:foo" are not. A null
        // argument throws NullPointerException.
        return  !libPath.contains( "." ) && 
               !libPath.contains( "/" ) && 
               !libPath.contains( "\\" ) && 
               !libPath.contains( ":" );
    } //public static boolean isStripped( String libPath )
                
    /**
     * Representation of a URL and whether this URL is an element of the archive.
     */
    @ToString
    public final static class JarURL
    {
        private final URL _url;
        private final boolean _isInJar; 
        
        public JarURL( URL url, boolean isInJar )
        {
            _url = url; _isInJar = isInJar;
        }

        public URL url()
        {
            return _url;
        }

        public boolean isInJar()
        {
            return _isInJar;
        }
    } //public static final class JarURL
    
    /**
     * Resolved library URLs together with the guesses that could not be resolved.
     */
    @AllArgsConstructor @Getter @ToString @EqualsAndHashCode
    public static class GuessedURLs
    {
        private final List<JarURL> _valid;

        private final List<String> _invalid;     
    } //public static class GuessedURLs
    
    /**
     * Used for classes that need only load a native library once for each Class.
     * Cannot be flushed.
     * Is thread-safe.
    */
    public static class LibraryMultiton
    {
        public static final String NAME = LibraryMultiton.class.getName();
        public static Logger LOGGER = Logger.getLogger( NAME );

        /**
         * Keyed by the concrete subclass. Only the presence of a key matters, and every access
         * synchronizes on this map.
         */
        private static final Map<Class<? extends LibraryMultiton>, Boolean> 
            _loadedLibs = new HashMap<Class<? extends LibraryMultiton>, Boolean>();

        public static String defaultLibName( String name )
        {
            // "foo" on a 64-bit JVM gives "foo64.dll" on Windows, "foo64.dylib" on Mac and
            // "foo64.so" elsewhere. Unlike guessLibnameUsingOsInfo, there is no "lib" prefix.
            return  name + 
                    ( OSSystemState.isJVMArch64() ? "64" : "32" ) + "." + 
                    ( OSSystemState.isWindows() == true 
                        ? "dll" 
                        : OSSystemState.isMac() 
                            ? "dylib" 
                            : "so" );
        } //public static String defaultLibName( String name )

        /**
        * Loads native libs for classes at most once.
        *
        * @param nativeLibNames names of libs to load
        * @return false if not loaded
        */    
        public final boolean load( String ...nativeLibNames ) 
        {
            // The runtime subclass is both the key for the loaded flag and the class whose package
            // resources are searched.
            final Class<? extends LibraryMultiton> clazz = getClass();

            if ( isClassNativeLoaded( clazz ) ) 
            {
                LOGGER.log( Level.INFO, "Class {0} is already loaded.", clazz );
                return true;
            } //if ( isClassNativeLoaded( clazz ) )

            // The first name that loads wins and the rest are not tried. Null names are skipped
            // here, but a null array throws NullPointerException, which safeLoad turns into false.
            for ( final String nativeLib : nativeLibNames ) 
            {
                /**
                 * Try them all, and if all fails, print out which 
                 * ones could not be found.
                 */
                if ( nativeLib == null ) continue;

                if ( NativeLoader.load( nativeLib, clazz ) ) 
                {
                    synchronized ( _loadedLibs ) 
                    {
                        _loadedLibs.put( clazz, true );
                    }

                    return true;
                } //if ( NativeLoader.load( nativeLib, clazz ) )
            } //for ( final String nativeLib : nativeLibNames )

            boolean doneFirst = false;
            StringBuilder logEntry = new StringBuilder( "Failed to load any library of [" );

            // Lists every requested name, including nulls, which print as "null". An empty
            // argument list gives "[]".
            for ( final String nativeLib : nativeLibNames ) 
            {
                if ( !doneFirst ) 
                { 
                    doneFirst = true; 
                } 
                else 
                {
                    logEntry.append( ", " ); 
                } 

                logEntry.append( nativeLib );
            } //for ( final String nativeLib : nativeLibNames )

            logEntry.append( "]." );

            LOGGER.warning( logEntry.toString() );

            return false;
        } //public final boolean load( String ...nativeLibNames )

        /**
        * Returns false if a {@link RuntimeException} is thrown.
        *
        * @param libNames names of lib to load
        * @return false if not loaded
        */    
        public final boolean safeLoad( final String ...libNames )
        {
            // Errors are not caught; link failures have already been turned into a false result
            // inside load.
            try
            {
                return load( libNames );
            } //try
            catch ( RuntimeException ignore )
            {
                return false;
            } //catch ( RuntimeException ignore )
        } //public final boolean safeLoad( final String ...libNames )
        
        public final boolean isLibraryLoaded() 
        {
            synchronized ( _loadedLibs ) 
            {
                return _loadedLibs.containsKey( this.getClass() );
            } //synchronized ( _loadedLibs ) 
        } //public final boolean isLibraryLoaded() 

        private static boolean isClassNativeLoaded( Class<? extends LibraryMultiton> clazz ) 
        {
            synchronized ( _loadedLibs ) 
            {
                return _loadedLibs.containsKey( clazz );
            } //synchronized ( _loadedLibs )
        } //private static boolean isClassNativeLoaded( Class<? extends LibraryMultiton> clazz )
    } //public static class LibraryMultiton
}
