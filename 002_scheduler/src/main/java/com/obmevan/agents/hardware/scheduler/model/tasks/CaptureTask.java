/*
 * A capture job that the scheduler stores through ORMLite in the "CaptureTask" table, holding its
 * event ID, speaker, template, tags, assets, publishing flags, metadata and run state. It is built
 * from a CaptureRequest, and toCaptureRequest turns it back into one, so the copy constructor
 * round-trips through a request and then restores what a request does not carry. The assets list
 * may hold LectureAssetVO, Map or Element entries, and getAssets turns each one into an Element on
 * every call. The session, media package and actions live only in memory.
 */
package com.obmevan.agents.hardware.scheduler.model.tasks;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.hardware.scheduler.model.vos.LectureAssetVO;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.scheduler.model.abstracts.Task;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

@DatabaseTable( tableName = "CaptureTask" )
public class CaptureTask extends Task {
	
	/**
	 * Parses the JSON text of a Map asset back into an Element in getAssets.
	 */
	private static final Element.Serializer SERIALIZER = new Element.Serializer.Default();
	
	private static final Logger LOGGER = Logger.getLogger( CaptureTask.class.getName() );
	
	/**
	 * Stays 0 until the database creates the row; CaptureTaskSource.saveTask uses 0 to choose
	 * between create and update.
	 */
	@DatabaseField( generatedId = true, columnName = "id" )
	private int _id;
	
	@DatabaseField( columnName = "eventID" )
	private String _eventID;
	
	@DatabaseField( columnName = "speakerID" )
	private int _speakerID;
	
	@DatabaseField( columnName = "templateID" )
	private String _templateID;
	
	@DatabaseField( columnName = "mediaPackageID" )
	private String _mediaPackageID;
	
	@DatabaseField( columnName = "tags", persisterClass = ORMProxy.JSONPersister.class )
	private List<String> _tags = new ArrayList<>();
	
	/**
	 * getAssets converts LectureAssetVO, Map and Element entries; an entry of any other type is
	 * skipped there.
	 */
	@DatabaseField( columnName = "assets", persisterClass = ORMProxy.JSONPersister.class )
	private List/* <LectureAssetVO | Map | Element> */ _assets = new ArrayList<>();

	/**
	 * The four publish flags default to true, but the request constructor overwrites them with the
	 * request's values.
	 */
	@DatabaseField( columnName = "publishRedundantCopies" )
	private boolean _publishRedundantCopies = true;
	
	@DatabaseField( columnName = "publishTOC" )
	private boolean _publishTOC = true;
	
	@DatabaseField( columnName = "publishSpeakerInfo" )
	private boolean _publishSpeakerInfo = true;
	
	@DatabaseField( columnName = "publishSpeakerFiles" )
	private boolean _publishSpeakerFiles = true;
	
	@DatabaseField( columnName = "started" )
	private boolean _started = false;
	
	@DatabaseField( columnName = "completed" )
	private boolean _completed = false;
	
	private MediaPackage _mediaPackage;
	
	private MediaProcessingModule.Session _session;
	
	@DatabaseField( columnName = "errorMessage" )
	private String _errorMessage;

    @DatabaseField( columnName = "titlePattern" )
    private String _titlePattern;
	
	@DatabaseField( columnName = "metadata", persisterClass = ORMProxy.JSONPersister.class )
	private Map<String, Object> _metadata = Collections.emptyMap();
	
	@DatabaseField( columnName = "publishingOverrides", persisterClass = ORMProxy.JSONPersister.class )
	private Map<String, Map<String, Object>> _publishingOverrides = Collections.emptyMap();
	
	/**
	 * Rebuilt by CaptureTaskSource through setActions on load and save.
	 */
	private List<Task.Action> _actions = Collections.emptyList();
	
	public CaptureTask() {
	}
	
	/**
	 * Copy constructor.
	 * @param task the task to copy
	 */
	public CaptureTask( CaptureTask task ) {
		// The copy is built from toCaptureRequest(), so its assets are the converted Elements
		// rather than the original raw entries. ID, session, media package, state flags, actions
		// and error message are not part of a request, and the request constructor does not read
		// the speaker, so they are copied below.
		this( task.getEventID(), task.toCaptureRequest() );

		setID( task.getID() );
		setSpeakerID( task.getSpeakerID() );
		setSession( task._session );
		setMediaPackage( task._mediaPackage );
		setStarted( task.isStarted() );
		setCompleted( task.isCompleted() );
		// Assigned directly instead of through setActions; both the default empty list and a list
		// from setActions are unmodifiable, so sharing the instance cannot let either task change
		// the other's actions.
		_actions = task.getActions();
		setErrorMessage( task.getErrorMessage() );
		_mediaPackageID = task._mediaPackageID;
	}
	
	/**
	 * Copies every request field except the speaker; the ID stays 0, so saving such a task creates
	 * a new row.
	 */
	public CaptureTask( String eventId, CaptureRequest request ) {
		setEventID( eventId );
		setTags( request.getTags() );
		setAssets( request.getAssets() );
		setMediaPackageID( request.getMediaPackageID() );
		setMetadata( request.getMetadata() );
		setPublishingRedundantCopies( request.isPublishingRedundantCopies() );
		setPublishingSpeakerFiles( request.isPublishingSpeakerFiles() );
		setPublishingSpeakerInformation( request.isPublishingSpeakerInformation() );
		setPublishingTableOfContents( request.isPublishingTableOfContents() );
		setTemplateID( request.getTemplateID() );
		setTitlePattern( request.getTitlePattern() );
		setPublishingOverrides( request.getPublishingOverrides() );
	}
	
	public int getID() {
		return _id;
	}
	
	public void setID( final int id ) {
		this._id = id;
	}
	
	@Override
	public void setEventID( final String eventID ) {
		this._eventID = eventID;
	}
	
	/**
	 * Compile-time constants, so they can be read as CaptureTask.ActionTypes.START without an
	 * instance of the task or of this inner class.
	 */
	public final class ActionTypes {
		public static final String WARNING = "START_CAPTURE_WARNING";
		public static final String PRESTART = "PRESTART_CAPTURE";
		public static final String START = "START_CAPTURE";
		public static final String STOP = "STOP_CAPTURE";
	}

	public void setTitlePattern( final String titlePattern ) {
		this._titlePattern = titlePattern;
	}

	/**
	 * Null becomes an empty map; the LinkedHashMap copy keeps the caller's key order and cuts the
	 * link to the caller's map, and the unmodifiable wrapper stops changes through getMetadata.
	 */
	public void setMetadata( final Map<String, Object> metadata ) {
		_metadata = Collections.unmodifiableMap(
				Maps.newLinkedHashMap( MoreObjects.firstNonNull( metadata, Collections.emptyMap() ) ) );
	}

    /**
     * Null becomes empty; ImmutableMap.copyOf throws on null keys or values and copies only the
     * outer map, so the inner maps are still the caller's.
     */
    public void setPublishingOverrides( final Map<String, Map<String, Object>> publishingOverrides ) {
		this._publishingOverrides = ImmutableMap.copyOf(
				MoreObjects.firstNonNull( publishingOverrides, Collections.emptyMap() ) );
    }

    /**
     * Stores only the graph's ID, with the same effect as setTemplateID.
     */
    public void setTemplate( TemplateGraph template ) {
		setTemplate( template.getID() );
	}
	
	@Deprecated public void setTemplate( String id ) {
		_templateID = id;
	}

	public void setTemplateID( final String id ) {
		this._templateID = id;
	}
	
	public void setMediaPackageID( final String mediaPackageID ) {
		this._mediaPackageID = mediaPackageID;
	}
	
	/**
	 * Copies the list so later changes to the caller's list do not reach the task; a null list
	 * throws.
	 */
	public void setAssets( final List assets ) {
		_assets = new ArrayList( assets );
	}
	
	/**
	 * Arrays.asList only wraps the array; setAssets then makes the real copy.
	 */
	public void setAssets( final Object[] assets ) {
		setAssets( Arrays.asList( assets ) );
	}
	
	@Deprecated public void setSpeaker( int id ) {
		_speakerID = id;
	}

	public void setSpeakerID( final int id ) {
		this._speakerID = id;
	}
	
	/**
	 * Copies for the same reason as setAssets; a null list throws.
	 */
	public void setTags( final List<String> tags ) {
		this._tags = new ArrayList<>( tags );
	}

	public void setTags( final String[] tags ) {
		setTags( Arrays.asList( tags ) );
	}

	public void setMediaPackage( final MediaPackage mediaPackage ) {
		this._mediaPackage = mediaPackage;
	}

	public void setPublishingTableOfContents( final boolean publishTOC ) {
		this._publishTOC = publishTOC;
	}

	public void setPublishingSpeakerInformation( final boolean publishSpeakerInfo ) {
		this._publishSpeakerInfo = publishSpeakerInfo;
	}

	public void setPublishingRedundantCopies( final boolean publishRedundantCopies ) {
		this._publishRedundantCopies = publishRedundantCopies;
	}

	public void setPublishingSpeakerFiles( final boolean publishSpeakerFiles ) {
		this._publishSpeakerFiles = publishSpeakerFiles;
	}

	/**
	 * ImmutableList.copyOf throws on a null list or a null element.
	 */
	public void setActions( final List<Action> actions ) {
		this._actions = ImmutableList.copyOf( actions );
	}

	public void setStarted( final boolean started ) {
		this._started = started;
	}

	public void setCompleted( final boolean completed ) {
		this._completed = completed;
	}

	public void setErrorMessage( final String errorMessage ) {
		this._errorMessage = errorMessage;
	}

	public void setSession( final MediaProcessingModule.Session session ) {
		this._session = session;
	}

	public List<Task.Action> getActions() {
		return _actions;
	}

	public String getTemplateID() {
		return _templateID;
	}

	/**
	 * Builds a new list on each call and never changes _assets. For example, the map {name:
	 * "slides", type: "FILE", contents: "/tmp/a.pdf"} has no element class, so it parses as Raw
	 * and goes through LectureAssetVO, ending as an Asset with ID "speaker:slides".
	 */
	public List<Element> getAssets() {
		List<Element> assets = Lists.newArrayList();
		
		for ( Object object : _assets ) {
			if ( object instanceof LectureAssetVO ) {
				assets.add( lectureAssetVOToElement( (LectureAssetVO)object ) );
			} else if ( object instanceof Map<?, ?> ) {
				// Turns the map into JSON text so the serializer can read it the same way as any
				// stored element.
				StringMimeType stringVO = new StringMimeType( StringMimeType.FORMAT_TYPE.JSON, 
						JSON.JSON.stringify( object ).getOrRethrow() );
				
				Optional<Element> element = SERIALIZER.elementFromString( stringVO );
				
				// A map without an element class comes back as Raw: that is a LectureAssetVO's map
				if ( element.isPresent() && !( element.get() instanceof Raw ) ) {
					assets.add( element.get() );
				} else {
					// Reads name, type and contents as strings and converts them with the same
					// rules as a stored LectureAssetVO.
					DataStructure data = DataStructure.create( object );
					LectureAssetVO asset = new LectureAssetVO();
					
					asset.setName( data.get( "name" ).toString() );
					asset.setType( data.get( "type" ).toString()  );
					asset.setContents( data.get( "contents" ).toString()  );
					
					assets.add( lectureAssetVOToElement( asset ) );
				}
			} else if ( object instanceof Element ) {
				assets.add( (Element)object );
			}
		}
		
		// Unmodifiable because it is a fresh conversion; changing it would not affect the task
		// anyway.
		return Collections.unmodifiableList( assets );
	}
	
	@Override
	public String getEventID() {
		return _eventID;
	}
	
	public int getSpeakerID() {
		return _speakerID;
	}
	
	/**
	 * Returns a copy, so callers cannot change _tags through it.
	 */
	public List<String> getTags() {
		return Collections.unmodifiableList( new ArrayList<>( _tags ) );
	}
	
	public String getMediaPackageID() {
		return _mediaPackageID;
	}

    public String getTitlePattern() {
        return _titlePattern;
    }

    /**
     * Falls back to an empty map if the column loaded as null, so callers never get null.
     */
    public Map<String, Object> getMetadata() {
		return MoreObjects.firstNonNull( _metadata, Collections.emptyMap() );
	}

    public Map<String, Map<String, Object>> getPublishingOverrides() {
    	return MoreObjects.firstNonNull( _publishingOverrides, Collections.emptyMap() );
    }

	public boolean isStarted() {
		return _started;
	}
	
	public boolean isCompleted() {
		return _completed;
	}
	
	public boolean isPublishingTableOfContents() {
		return _publishTOC;
	}
	
	public boolean isPublishingSpeakerInformation() {
		return _publishSpeakerInfo;
	}
	
	public boolean isPublishingRedundantCopies() {
		return _publishRedundantCopies;
	}
	
	public boolean isPublishingSpeakerFiles() {
		return _publishSpeakerFiles;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}
	
	public MediaProcessingModule.Session getSession() {
		return _session;
	}
	
	/**
	 * Builds a new request from the current fields, with assets converted to Elements by
	 * getAssets.
	 */
	public CaptureRequest toCaptureRequest() {
        CaptureRequest request = new CaptureRequest();
        request.setTemplateID( _templateID );
		// The request takes the speaker as a string, so ID 42 becomes "42" and an unset ID becomes
		// "0".
		request.setSpeaker( String.valueOf( getSpeakerID() ) );
		request.setTags( getTags() );
		request.setAssets( getAssets() );

		if ( _metadata != null )
			request.setMetadata( _metadata );

		if ( _publishingOverrides != null )
			request.setPublishingOverrides( _publishingOverrides );
		
		// TODO: make this a real object
		request.setMetadata( "scheduled", true );
		request.setMetadata( "scheduledID", _eventID );
		
		request.setPublishingRedundantCopies( _publishRedundantCopies );
		request.setPublishingSpeakerFiles( _publishSpeakerFiles );
		request.setPublishingSpeakerInformation( _publishSpeakerInfo );
		request.setPublishingTableOfContents( _publishTOC );
		request.setMediaPackageID( _mediaPackageID );
        request.setTitlePattern( _titlePattern );
		
		return request;
	}
	
	/**
	 * Matches the type without regard to case. For example, type "link" and name "docs" give a
	 * Link with ID "speaker:link-docs". Type "FILE" with contents "/media/intro.mp4" gives an
	 * octet-stream Asset named "intro.mp4" with ID "speaker:" plus the VO name. Any other type
	 * returns null.
	 */
	private static final Element lectureAssetVOToElement( LectureAssetVO vo ) {

		if ( vo.getType().equalsIgnoreCase( "LINK" ) ) {
			
			Link link = new Link( vo.getName(), vo.getContents() );
			
			link.setName( vo.getName() );
			link.setID( "speaker:link-" + vo.getName() );
			
			return link;
		} else if ( vo.getType().equalsIgnoreCase( "FILE" ) ) {
			
			final File filePath = new File( vo.getContents() );
			
			final Asset asset = new Asset( "application/x-octet-stream", filePath, filePath.getName() );
			asset.setName( vo.getName() );
			asset.setID( "speaker:" + vo.getName() );
			
			return asset;
		}
		
		return null;
	}
	
	/**
	 * Calls getAssets, so each call repeats the asset conversion.
	 */
	@Override
	public String toString() {
		return "CaptureTask(_id=" + getID() + ", _eventID=" + getEventID() + ", _speakerID=" + getSpeakerID()
				+ ", _templateID=" + getTemplateID() + ", _mediaPackageID=" + getMediaPackageID() + ", _tags="
				+ getTags() + ", _assets=" + getAssets() + ", _publishRedundantCopies=" + _publishRedundantCopies
				+ ", _publishTOC=" + _publishTOC + ", _publishSpeakerInfo=" + _publishSpeakerInfo
				+ ", _publishSpeakerFiles=" + _publishSpeakerFiles + ", _started=" + isStarted() + ", _completed="
				+ isCompleted() + ", _mediaPackage=" + _mediaPackage + ", _session=" + getSession() + ", _errorMessage="
				+ getErrorMessage() + ", _titlePattern=" + getTitlePattern() + ", _metadata=" + getMetadata()
				+ ", _publishingOverrides=" + getPublishingOverrides() + ", _actions=" + getActions() + ")";
	}
}
