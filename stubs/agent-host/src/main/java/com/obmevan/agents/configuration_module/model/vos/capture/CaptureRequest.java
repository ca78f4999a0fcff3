// Stand-in for the capture agent host's request to start a capture (REQUEST_START_CAPTURE).
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What to capture and how to publish it, with callbacks the host calls when the capture starts (with its
 * MediaProcessingModule.Session), stops (with its NodeState) or fails (with a Throwable).
 */
public class CaptureRequest {

	private String _templateID;

	private String _speaker;

	private String _title;

	private String _titlePattern;

	private String _mediaPackageID;

	private Date _creationTime;

	private List<String> _tags = Collections.emptyList();

	private List _assets = Collections.emptyList();

	private Map<String, Object> _metadata = Maps.newLinkedHashMap();

	private Map<String, Map<String, Object>> _publishingOverrides = Collections.emptyMap();

	private boolean _publishingRedundantCopies = true;

	private boolean _publishingSpeakerFiles = true;

	private boolean _publishingSpeakerInformation = true;

	private boolean _publishingTableOfContents = true;

	private final List<Callback<Object>> _startCallbacks = Lists.newCopyOnWriteArrayList();

	private final List<Callback<MediaProcessingModule.Session.NodeState>> _stopCallbacks = Lists.newCopyOnWriteArrayList();

	private final List<Callback<Object>> _failureCallbacks = Lists.newCopyOnWriteArrayList();

	public String getTemplateID() {
		return _templateID;
	}

	public void setTemplateID(String $templateID) {
		_templateID = $templateID;
	}

	public void setSpeaker(String $speaker) {
		_speaker = $speaker;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String $title) {
		_title = $title;
	}

	public String getTitlePattern() {
		return _titlePattern;
	}

	public void setTitlePattern(String $titlePattern) {
		_titlePattern = $titlePattern;
	}

	public String getMediaPackageID() {
		return _mediaPackageID;
	}

	public void setMediaPackageID(String $mediaPackageID) {
		_mediaPackageID = $mediaPackageID;
	}

	public void setCreationTime(Date $creationTime) {
		_creationTime = $creationTime;
	}

	public List<String> getTags() {
		return _tags;
	}

	public void setTags(List<String> $tags) {
		_tags = $tags != null ? ImmutableList.copyOf($tags) : Collections.<String>emptyList();
	}

	public List getAssets() {
		return _assets;
	}

	public void setAssets(List $assets) {
		_assets = $assets != null ? Lists.newArrayList($assets) : Collections.emptyList();
	}

	public Map<String, Object> getMetadata() {
		return _metadata;
	}

	public void setMetadata(Map<String, Object> $metadata) {
		_metadata = $metadata != null ? Maps.newLinkedHashMap($metadata) : Maps.<String, Object>newLinkedHashMap();
	}

	public void setMetadata(String $key, Object $value) {
		_metadata.put($key, $value);
	}

	public Map<String, Map<String, Object>> getPublishingOverrides() {
		return _publishingOverrides;
	}

	public void setPublishingOverrides(Map<String, Map<String, Object>> $publishingOverrides) {
		_publishingOverrides = $publishingOverrides != null ? $publishingOverrides : Collections.<String, Map<String, Object>>emptyMap();
	}

	public boolean isPublishingRedundantCopies() {
		return _publishingRedundantCopies;
	}

	public void setPublishingRedundantCopies(boolean $publishing) {
		_publishingRedundantCopies = $publishing;
	}

	public boolean isPublishingSpeakerFiles() {
		return _publishingSpeakerFiles;
	}

	public void setPublishingSpeakerFiles(boolean $publishing) {
		_publishingSpeakerFiles = $publishing;
	}

	public boolean isPublishingSpeakerInformation() {
		return _publishingSpeakerInformation;
	}

	public void setPublishingSpeakerInformation(boolean $publishing) {
		_publishingSpeakerInformation = $publishing;
	}

	public boolean isPublishingTableOfContents() {
		return _publishingTableOfContents;
	}

	public void setPublishingTableOfContents(boolean $publishing) {
		_publishingTableOfContents = $publishing;
	}

	public void addStartCallback(Callback<Object> $callback) {
		_startCallbacks.add($callback);
	}

	public void addStopCallback(Callback<MediaProcessingModule.Session.NodeState> $callback) {
		_stopCallbacks.add($callback);
	}

	public void addFailureCallback(Callback<Object> $callback) {
		_failureCallbacks.add($callback);
	}

	public List<Callback<Object>> getStartCallbacks() {
		return Collections.unmodifiableList(_startCallbacks);
	}

	public List<Callback<MediaProcessingModule.Session.NodeState>> getStopCallbacks() {
		return Collections.unmodifiableList(_stopCallbacks);
	}

	public List<Callback<Object>> getFailureCallbacks() {
		return Collections.unmodifiableList(_failureCallbacks);
	}
}
