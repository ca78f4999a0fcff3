// Stand-in for the capture agent host's media package (the folder one capture writes).
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.graph.Graph;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class MediaPackage implements com.obmevan.share.processor.data_provider.media_package.MediaPackage {

	private final String _id;

	private final String _title;

	private final File _root;

	private final Date _creationDate;

	private final Map<String, Output> _outputs = Maps.newConcurrentMap();

	public MediaPackage(String $id, String $title, File $root) {
		_id = $id;
		_title = $title;
		_root = $root;
		_creationDate = new Date();
	}

	@Override
	public Optional<File> getRoot() {
		return Optional.fromNullable(_root);
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public String getID() {
		return _id;
	}

	@Override
	public Date getCreationDate() {
		return _creationDate;
	}

	/**
	 * Adds the element as an output under the given list ID.
	 */
	@Override
	public void attach(String $listID, Element $data) {
		_outputs.put($listID, new Output($listID, $data));
	}

	@Override
	public <SOURCE extends Source> Map<String, SOURCE> getSources() {
		return Maps.newHashMap();
	}

	@Override
	public <OUTPUT extends Output> Map<String, OUTPUT> getOutputs() {
		return (Map<String, OUTPUT>) (Map) _outputs;
	}

	@Override
	public <DESTINATION extends Destination> Map<String, DESTINATION> getPublishing() {
		return Maps.newHashMap();
	}

	@Override
	public Optional<? extends Graph> getGraph() {
		return Optional.absent();
	}

	/**
	 * Placeholder package with no root.
	 */
	public static class Option extends MediaPackage {

		/**
		 * Stands for "no media package".
		 */
		public static final MediaPackage INVALID = new Option();

		private Option() {
			super("<invalid>", "Invalid Media Package", null);
		}
	}
}
