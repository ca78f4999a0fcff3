/*
 * Describes a file-backed asset element: a MIME type, a file, an optional alias and description, a
 * creation time in epoch milliseconds, and a display or file-selector mode. to writes these fields
 * plus the inherited id, name and tags as JSON. populate reads the same keys back, so the two must
 * be kept in step whenever a field is added.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.validate.Validate;

import java.io.File;
import java.util.Date;
import java.util.logging.Logger;

public class Asset extends Element.Default {

    public static final String NAME = Asset.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    public enum MODE {

        DISPLAY,
        FILE_SELECTOR;
    }

    /**
     * Defaults to DISPLAY; populate also falls back to it when the stored mode is blank or names
     * no constant.
     */
    private MODE _mode = MODE.DISPLAY;
    private String _mimeType = "";
    private File _file;
    private String _fileAlias = "";
    private String _description = "";
    /**
     * Epoch milliseconds; it stays 0 until set, so getCreationDate then returns the epoch.
     */
    private long _creationDate;

    public Asset() {
    }

    public Asset(final String mimeType, final File file) {
        update(mimeType, file);
    }

    public Asset(final String mimeType, final File file, final String fileAlias) {
        update(mimeType, file);
        setFileAlias(fileAlias);
    }

    @Override
    public StringMimeType to(final String id) {
        // A null file is written as an empty path, so the JSON always carries a path string.
        return new StringMimeType.Builder()
                .set("@class", NAME)
                .set("id", getID())
                .set("name", getName())
                .set("tags", getTags())
                .set("mimeType", getMimeType())
                .set("path", _file == null ? "" : _file.getPath())
                .set("fileAlias", getFileAlias())
                .set("description", getDescription())
                .set("mode", getMode().name())
                .set("creationDate", _creationDate)
                .as(StringMimeType.FORMAT_TYPE.JSON);
    }

    @Override
    public boolean populate(final StringMimeType stringVO) {
         super.populate(stringVO);
        final MapWrapper<String, Object> parsedMap = MapWrapper.fromJSON(stringVO.getContent());
        _mimeType = (String) parsedMap.get("mimeType", "");
        // A missing or empty path still creates File(""), so after populate getFile is non-null
        // even if the asset had no file when it was written.
        _file = new File((String) parsedMap.get("path", ""));
        _fileAlias = (String) parsedMap.get("fileAlias", "");
        _description = (String) parsedMap.get("description", "");
        // Read only when the key is present, so an absent key keeps the current value; the stored
        // value must be a JSON number.
        if (parsedMap.containsKey("creationDate")) {
            _creationDate = ((Number) parsedMap.get("creationDate")).longValue();
        }
        try {
            final String mode = (String) parsedMap.get("mode", "");
            // For example, "FILE_SELECTOR" restores that mode, while an unknown name such as
            // "PREVIEW" makes valueOf throw IllegalArgumentException and the catch selects
            // DISPLAY.
            _mode = Validate.isValid(mode) ? MODE.valueOf(mode) : MODE.DISPLAY;
        } catch (java.lang.NullPointerException | IllegalArgumentException ignore) {
            _mode = Asset.MODE.DISPLAY;
        }
        return true;
    }

    public final MODE getMode() {
        return _mode;
    }

    public final Asset setMode(final MODE mode) {
        _mode = mode;
        return this;
    }
    
    public final String getMimeType() {
        return _mimeType;
    }

    /**
     * Unlike update and the fluent setters, this stores the value without the Validate.isValid
     * check.
     */
    public void setMimeType(final String mimeType) {
        _mimeType = mimeType;
    }

    public final String getPath() {
        return _file == null ? "" : _file.getPath();
    }

    public void setPath(final String path) {
        // Always replaces the file with a new File built from the string; a null path throws
        // NullPointerException from the File constructor.
        _file = new File(path);
    }

    public final File getFile() {
        return _file;
    }

    public final Asset update(final String mimeType, final File file) {
        // A MIME type that Validate.isValid rejects is stored as an empty string; the file is
        // taken as given, null included.
        _mimeType = Validate.isValid(mimeType) ? mimeType : "";
        _file = file;
        return this;
    }

    public final String getFileAlias() {
        return _fileAlias;
    }

    public final Asset setFileAlias(final String fileAlias) {
        _fileAlias = Validate.isValid(fileAlias) ? fileAlias : "";
        return this;
    }

    public final String getDescription() {
        return _description;
    }

    public final Asset setDescription(final String description) {
        _description = Validate.isValid(description) ? description : "";
        return this;
    }

    public final Date getCreationDate() {
        return new Date(_creationDate);
    }

    public final Asset setCreationDate(final Date creationDate) {
        // The Date is reduced to its millisecond value; a null argument throws
        // NullPointerException.
        _creationDate = creationDate.getTime();
        return this;
    }

    @Override
    public TYPE getType() {
        return TYPE.ASSET;
    }
}
