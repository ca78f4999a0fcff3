package com.obmevan.cattura_media_commons.properties;

/**
 * The supported image formats for the encoding of screenshots.
 */
public enum ImageExtension
{
    /**
     * Lower-case constant names let name() yield strings such as "png" directly.
     */
    jpg,
    png,
    gif;
}
