package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.Maps;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

/**
 * Frame description: size, frame rate, colorspaces, pixel format, source ID and a background
 * colour.
 */
public class VideoFrame
	extends Element.Default
{
	public static final String NAME = VideoFrame.class.getName();
	public static final Logger LOGGER = Logger.getLogger(VideoFrame.NAME);
	private static final JSON JSON = new JSON.Default();
	private FPS.VO.Sleeper _fps = new FPS.VO.Sleeper(0);
	private Dimension _size = new Dimension();
	private Set<String> _colorspaces = new HashSet<String>();
	private java.awt.Color _bgColor = java.awt.Color.BLACK;
	private String _sourceID;
	private String _pixelFormat;

	public VideoFrame()
	{
	}

	/**
	 * The background colour is not written, so it returns to black after a round trip. A
	 * LinkedHashMap keeps the key order fixed.
	 */
	@Override
	public final StringMimeType to(final String $id)
	{
		final Map<String, Object> map = Maps.newLinkedHashMap();
		map.put("@class", VideoFrame.NAME);
		map.put("id", this.getID());
		map.put("name", this.getName());
		map.put("tags", this.getTags());
		map.put("width", this.getWidth());
		map.put("height", this.getHeight());
		map.put("fps", this.getFPS());
		map.put("colorspace", this.getColorspaces());
		map.put("pixelFormat", this.getPixelFormat());
		map.put("sourceID", this.getSourceID());

		return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.stringify(map).getOrRethrow());
	}

	/**
	 * Unlike Timestamp, input that isn't JSON returns true with nothing changed. Missing width,
	 * height or fps become 0 and a missing sourceID becomes "". Pixel format keeps its old value
	 * when absent. Colorspaces are added to the existing set, not replacing it. An exception
	 * partway leaves the fields set before it.
	 */
	@Override
	public final boolean populate(final StringMimeType $stringVO)
	{
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON)
		{
			super.populate($stringVO);
			try
			{
				final JsonNode rootNode = Element.OBJECT_MAPPER.readTree($stringVO.getContent());
				this.setWidth(rootNode.path("width").asInt());
				this.setHeight(rootNode.path("height").asInt());
				// fps is read as an int, so a fractional rate in the JSON is cut down to a whole
				// number.
				this.setFPS(rootNode.path("fps").asInt());
				this.setSourceID(rootNode.path("sourceID").asText());
				if (rootNode.has("pixelFormat"))
				{
					this.setPixelFormat(rootNode.path("pixelFormat").asText());
				}
				for (Iterator<JsonNode> nodesItr = rootNode.path("colorspace").getElements(); nodesItr.hasNext();)
				{
					this.addColorspace(nodesItr.next().asText());
				}
			}
			catch (Exception ex)
			{
				Logger.getLogger(VideoFrame.class.getName()).log(Level.SEVERE, null, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the size of the frame
	 *
	 * @param $width The width of the frame
	 * @param $height The height of the frame
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setSize(final int $width, final int $height)
	{
		this._size.setSize($width, $height);
		return this;
	}

	/**
	 * Gets the frame width
	 *
	 * @return The frame width
	 */
	public final int getWidth()
	{
		return this._size.width;
	}

	/**
	 * Sets the frame width
	 *
	 * @param $width The frame width
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setWidth(final int $width)
	{
		// Keeps the current height. setHeight likewise keeps the width.
		this._size.setSize($width, this.getHeight());
		return this;
	}

	/**
	 * Gets the frame height
	 *
	 * @return The frame height
	 */
	public final int getHeight()
	{
		return this._size.height;
	}

	/**
	 * Sets the frame height
	 *
	 * @param $height The frame height
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setHeight(final int $height)
	{
		this._size.setSize(this.getWidth(), $height);
		return this;
	}

	/**
	 * Gets the FPS
	 *
	 * @return The FPS
	 */
	public final int getFPS()
	{
		return this._fps.getFPS();
	}

	/**
	 * Sets the FPS
	 *
	 * @param $fps The FPS
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setFPS(final float $fps)
	{
		this._fps.setFPS($fps);
		return this;
	}

	/**
	 * Retrieves the source id
	 *
	 * @return The source id
	 */
	public final String getSourceID()
	{
		return this._sourceID;
	}

	/**
	 * Sets the source id
	 *
	 * @param $sourceID the source id
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setSourceID(final String $sourceID)
	{
		this._sourceID = $sourceID;
		return this;
	}

	/**
	 * Gets the pixel format
	 *
	 * @return the pixel format
	 */
	public final String getPixelFormat()
	{
		return this._pixelFormat;
	}

	/**
	 * Sets the pixel format
	 *
	 * @param $pixelFormat The pixel format
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setPixelFormat(final String $pixelFormat)
	{
		this._pixelFormat = $pixelFormat;
		return this;
	}

	/**
	 * Gets the colorspaces
	 *
	 * @return The colorspaces
	 */
	public final Set<String> getColorspaces()
	{
		// Returns the live set, so changes by callers show up here and in to().
		return this._colorspaces;
	}

	/**
	 * Adds a colorspace to the set
	 *
	 * @param $colorspace The colorspace to add
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame addColorspace(final String $colorspace)
	{
		// Values rejected by Validate.isValid are dropped without notice. Duplicates collapse
		// because this is a set.
		if (Validate.isValid(new String[]{$colorspace}))
		{
			this._colorspaces.add($colorspace);
		}
		return this;
	}

	/**
	 * Gets the background color
	 *
	 * @return the background color
	 */
	public final java.awt.Color getBGColor()
	{
		return this._bgColor;
	}

	/**
	 * Sets the background color
	 *
	 * @param $bgColor The background color
	 *
	 * @return The VideoFrame instance
	 */
	public final VideoFrame setBGColor(final java.awt.Color $bgColor)
	{
		this._bgColor = $bgColor;
		return this;
	}

	@Override
	public Element.TYPE getType()
	{
		return Element.TYPE.VIDEO_FRAME;
	}
}
