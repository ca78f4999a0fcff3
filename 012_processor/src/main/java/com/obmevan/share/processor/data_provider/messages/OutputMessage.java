/*
 * Holds typed string content with a list of tags and an insertion-ordered metadata map; each with
 * method returns a new message with its own copies of tags and metadata, leaving this one
 * unchanged.
 */
package com.obmevan.share.processor.data_provider.messages;

import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Enables basic message publication functionality.
 */
public class OutputMessage {

    public OutputMessage(final StringMimeType pContent) {
        this(pContent, Collections.EMPTY_LIST);
    }

    public OutputMessage(final StringMimeType pContent, final List<String> tags) {
        _content = pContent;
        // Copies the caller's list, so later changes to it do not reach this message.
        _tags = Lists.newArrayList(tags);
    }

    public OutputMessage withContent(final StringMimeType pContent) {
        final OutputMessage output = new OutputMessage(pContent, _tags);
        // Metadata is not a constructor argument, so it must be copied over here; otherwise the
        // new message would start with none.
        output._metadata = Maps.newLinkedHashMap(_metadata);
        return output;
    }

    public OutputMessage withTags(final List<String> pTags) {
        final OutputMessage output = new OutputMessage(_content, pTags);
        output._metadata = Maps.newLinkedHashMap(_metadata);
        return output;
    }

    public OutputMessage withMetadata(final Map<String, Object> pMetadata) {
        final OutputMessage output = new OutputMessage(_content, _tags);
        // Replaces the existing metadata entirely rather than merging into it.
        output._metadata = Maps.newLinkedHashMap(pMetadata);
        return output;
    }

    public StringMimeType getContent(){ return _content; }

    public List<String> getTags(){ return ImmutableList.copyOf(_tags); }

    public Map<String ,Object> getMetadata(){ return ImmutableMap.copyOf(_metadata); }

    private final StringMimeType _content;

    private List<String> _tags;

    /**
     * The linked map keeps insertion order, which the immutable copy in getMetadata preserves.
     */
    private Map<String ,Object> _metadata = Maps.newLinkedHashMap();
}
