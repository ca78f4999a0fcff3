package com.obmevan.agents.hardware.scheduler.model.vos;

/**
 * A file or link given to a scheduled capture: type "FILE" with a path as contents, or "LINK" with a URL.
 */
public class LectureAssetVO {

	private String _name;

	private String _type;

	private String _contents;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public String getContents() {
		return _contents;
	}

	public void setContents(String contents) {
		_contents = contents;
	}
}
