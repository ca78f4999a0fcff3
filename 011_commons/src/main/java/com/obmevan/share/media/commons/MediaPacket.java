/*
 * Defines a media packet: a set of typed data items, each with source IDs, a format, content of a
 * generic type, a buffer size and a nanosecond timestamp. A packet can be deleted, or cloned as
 * read-only or writable, with a time shift or limited to chosen items. DataType.Abstract holds an
 * item's state. Its pack methods fill that state and set the packed flag, and delete clears it
 * again. Format.Abstract is a fixed name and description pair, and the interface keeps three
 * shared instances of it.
 */
package com.obmevan.share.media.commons;

import com.google.common.collect.ImmutableSet;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public interface MediaPacket
{
	void delete ();
	
	Set<String> sourceIDS ();
	
	List<DataType> types ();
	
	MediaPacket clone (boolean asReadOnly);
	
	MediaPacket clone (boolean asReadOnly, long shiftInNs);
	
	MediaPacket cloneOnly (boolean asReadOnly, DataType...only);
	
	interface DataType<DATA>
	{
		void delete ();
		
		/**
		 * Get the sources this data came from.
		 */
		List<String> srcIDS ();
		
		int bufferSize ();
		
		long timestampInNs ();
		
		Set<String> supportedFormats ();
		
		Format format ();
		
		DATA content ();
		
		boolean isPacked ();
		
		boolean isAudio ();
		
		boolean isVideo ();
		
		boolean isEncoded ();
		
		boolean isCustom ();
		
		interface Format
		{
			String name ();
			
			String description ();
			
			static class Abstract implements Format
			{
				private final String _name, _desc;
				
				public Abstract (String name, String desc)
				{
					_name = name;
					_desc = desc;
				}
				
				@Override
				public String name ()
				{ return _name; }
				
				@Override
				public String description ()
				{ return _desc; }
			}
			
			/**
			 * Format.Abstract does not override equals, so formats compare by identity and callers
			 * must reuse these shared instances.
			 */
			Format YUV420 = new
					Abstract("YUV420",
								"");
			
			Format RGB24 = new
					Abstract("RGB24",
								"");
			
			Format RGB32 = new
					Abstract("RGB32",
								"");
		}
		
		abstract class Abstract<DATA> implements DataType<DATA>
		{
			/**
			 * Stays an immutable empty list until pack replaces it with a fresh mutable copy of
			 * the given IDs.
			 */
			protected List<String> _srcIDS = Collections.EMPTY_LIST;
			
			/**
			 * The protected setter swaps this reference and does not copy the set, so the caller's
			 * set is shared afterwards.
			 */
			protected Set<String> _supportedFormats = new HashSet<>();
			
			private Format _format;
			
			protected DATA _content;
			
			private long _timestampInNs;
			
			private int _bufferSize;
			
			protected final AtomicBoolean _isPacked = new AtomicBoolean(false);
			
			public Abstract ()
			{
			
			}
			
			/**
			 * The timestamp is System.nanoTime() taken when the object is built, not when the
			 * content was captured.
			 */
			public Abstract (Format format, DATA content, int bufferSize,
							 List<String> sourceIDS)
			{
				this
					(format, content, bufferSize, System.nanoTime(), sourceIDS);
			}
			
			public Abstract (Format format, DATA content, int bufferSize, long timestampInNs,
							 List<String> sourceIDS)
			{
				pack
					(format, content, bufferSize, timestampInNs, sourceIDS);
			}
			
			protected void pack (Format format, DATA data, int bufferSize, List<String> srcIDS)
			{
				pack
					(format, data, bufferSize, System.nanoTime(), srcIDS);
			}
			
			/**
			 * A null srcIDS throws NullPointerException from the ArrayList copy, after format,
			 * content, size and timestamp are already assigned.
			 */
			protected void pack (Format format, DATA data, int bufferSize, long timestampInNs,
								 List<String> srcIDS)
			{
				_format = format;
				
				_content = data;
				
				_bufferSize = bufferSize;
				
				_timestampInNs = timestampInNs;
				
				_srcIDS = new ArrayList<>(srcIDS);
				
				// Packed only when there is content and a positive size; for example null data, or
				// a bufferSize of 0, leaves the item unpacked.
				_isPacked.set(data != null && bufferSize > 0);
			}
			
			@Override
			public void delete ()
			{
				// Clears the flag before dropping the content, so a reader that sees isPacked()
				// true is less likely to meet null content; on an unpacked item this does nothing.
				_isPacked.compareAndSet
					(true, false);
				_content = null;
			}
			
			@Override
			public final List<String> srcIDS ()
			{ return _srcIDS; }
			
			@Override
			public final Set<String> supportedFormats ()
			{ return _supportedFormats; }
			
			protected final void supportedFormats (Set<String> formats)
			{ _supportedFormats = formats; }
			
			@Override
			public final DATA content ()
			{ return _content; }
			
			@Override
			public final int bufferSize ()
			{ return _bufferSize; }
			
			@Override
			public final long timestampInNs ()
			{ return _timestampInNs; }
			
			@Override
			public final Format format ()
			{ return _format; }
			
			@Override
			public final boolean isPacked ()
			{ return _isPacked.get(); }
			
			@Override
			public boolean isAudio ()
			{ return false; }
			
			@Override
			public boolean isVideo ()
			{ return false; }
			
			@Override
			public boolean isEncoded ()
			{ return false; }
			
			/**
			 * The base type counts as custom and as neither audio, video nor encoded; subclasses
			 * such as BuffImg override these.
			 */
			@Override
			public boolean isCustom ()
			{ return true; }
		}
		
		/**
		 * Has only the implicit no-arg constructor, so an instance starts unpacked, with null
		 * format and content, until a subclass calls pack.
		 */
		class BuffImg extends Abstract<BufferedImage>
		{
			@Override
			public boolean isVideo ()
			{ return true; }
			
			@Override
			public boolean isCustom ()
			{ return false; }
		}
	}
	
	final class Constants
	{
	}
	
	/**
	 * An empty immutable set; adding to it throws UnsupportedOperationException.
	 */
	Set<DataType> SYSTEM_TYPES = ImmutableSet.of();
}
