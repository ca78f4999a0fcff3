/*
 * Extends Asset with a media type, a duration and optional audio and video descriptions, and
 * converts them to and from one JSON object. to() starts from the JSON that Asset produces and
 * re-parses it into an insertion-ordered map. It then adds this class's keys, turning each nested
 * part into a map by parsing that part's own to() output. populate() reverses this: Asset reads
 * its share first, then each nested map is turned back into a JSON string and handed to a fresh
 * nested object's populate().
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class MediaAsset extends Asset {

	public final static String NAME = MediaAsset.class.getName();
	public final static Logger LOGGER = Logger.getLogger(NAME);

	private String _type 		= "audio_video";
	/**
	 * Starts as a zero-millisecond Duration so that to() can serialize a duration even when none
	 * was set.
	 */
	private Timestamp _duration = new Duration(0L, TimeUnit.MILLISECONDS);
	private AudioFormat _audio;
	private VideoFrame _video;

	public MediaAsset() {}
	public MediaAsset(String $mimeType, File $file) { update($mimeType, $file); }
	public MediaAsset(String $mimeType, File $file, String $fileAlias) {
		update($mimeType, $file);
		setFileAlias($fileAlias);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StringMimeType to(String $id) {
		// A LinkedHashMap keeps the base class's keys first, in their original order; the puts
		// below overwrite @class and tags with this class's values.
		final Map<String, Object> structure = Maps.newLinkedHashMap(JSON.JSON.parse(super.to($id).getContent(), Map.class).getOrRethrow());
		structure.put("@class", NAME);
		structure.put("type", _type);
		structure.put("tags", getTags());
		structure.put("duration", JSON.JSON.parse(_duration.to("").getContent(), Map.class).getOrRethrow());
		structure.put("audio", _audio != null ? JSON.JSON.parse(_audio.to("").getContent(), Map.class).getOrRethrow() : null);
		structure.put("video", _video != null ? JSON.JSON.parse(_video.to("").getContent(), Map.class).getOrRethrow() : null);
		return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure).getOrRethrow());
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean populate(StringMimeType $stringVO) {
		super.populate($stringVO);
		final Map<String, Object> structure = Maps.newLinkedHashMap(JSON.JSON.parse($stringVO.getContent(), Map.class).getOrRethrow());
		setMediaType((String)structure.get("type"));
		_duration = new Timestamp();
		_duration.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure.get("duration")).getOrRethrow()));
		// Audio and video are replaced only when their key holds a non-null value; otherwise the
		// previous objects stay in place.
		if (structure.containsKey("video") && structure.get("video") != null) {
			_video = new VideoFrame();
			_video.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure.get("video")).getOrRethrow()));
		}
		if (structure.containsKey("audio") && structure.get("audio") != null) {
			_audio = new AudioFormat();
			_audio.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure.get("audio")).getOrRethrow()));
		}
		return true;
	}

	public String getMediaType() { return _type; }
	public MediaAsset setMediaType(String $type) { _type = $type; return this; }

	public AudioFormat getAudio() { return _audio; }
	public MediaAsset setAudio(AudioFormat $audio) { _audio = $audio; return this; }

	public VideoFrame getVideo() { return _video; }
	public MediaAsset setVideo(VideoFrame $video) { _video = $video; return this; }

	public Timestamp getDuration() { return _duration; }
	public MediaAsset setDuration(Timestamp $duration) { _duration = $duration; return this; }

}
