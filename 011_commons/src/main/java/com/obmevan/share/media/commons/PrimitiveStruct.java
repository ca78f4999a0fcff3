/*
 * Holds raw media chunks and turns input streams into fixed-size blocks. The ByteArr chunks carry
 * a byte array and a valid length. They also carry elapsed, system and wall-clock nanosecond
 * timestamps, and subclasses add endianness, audio format, video size and pixel format, or an
 * image type. IntArr and Abstract are simpler holders with only data, length and elapsed time.
 * Utils.BoundedBuffer copies incoming arrays into one reusable buffer, returns a copy each time it
 * fills, and carries any partial remainder over to the next put call.
 */
package com.obmevan.share.media.commons;

import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.data_structures.Tuple;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

public interface PrimitiveStruct
{
	// for stuff like video frame, or audio chunk
	// want to store format information
	
	interface Chunk
	{
		/**
		 * Mutable holder with public fields. Shorter constructors chain to the five-argument one
		 * and fill a missing sysNs or wallClockNs with System.nanoTime() at construction.
		 */
		class ByteArr
		{
			public byte[] data;
			public int length; // not derived from data, since data may be larger than the valid part
			public long elapsedNs;
			public long sysNs;
			public long wallClockNs;
			
			
			
			public ByteArr ()
			{
			
			}
			
			/**
			 * Shares the source's data array and keeps its elapsedNs, but takes fresh sysNs and
			 * wallClockNs instead of copying the source's.
			 */
			public ByteArr (ByteArr chunk)
			{
				this
					(chunk.data, chunk.length, chunk.elapsedNs);
			}
			
			public ByteArr (byte[] data, int length, long elapsedNs)
			{
				this
					(data, length, elapsedNs, System.nanoTime());
			}
			
			public ByteArr (byte[] data, int length, long elapsedNs, long sysNs)
			{
				this
					(data, length, elapsedNs, sysNs, System.nanoTime());
			}
			
			public ByteArr (byte[] data, int length, long elapsedNs, long sysNs, long wallClockNs)
			{
				this.data = data;
				this.length = length;
				this.elapsedNs = elapsedNs;
				this.sysNs = sysNs;
				this.wallClockNs = wallClockNs;
			}
			
			/**
			 * Moves elapsed and system time together, and wall-clock time only on request; for
			 * example elapsedNs 1000 with amtNs -200 becomes 800.
			 */
			public final void shiftTimestamps (long amtNs, boolean includeWallClock)
			{
				elapsedNs += amtNs;
				sysNs += amtNs;
				if (includeWallClock) wallClockNs += amtNs;
			}
			
			/**
			 * Returns the chunks' own arrays in order, not copies, and ignores length, so an array
			 * may hold bytes past its valid part.
			 */
			public static <T extends ByteArr> List<byte[]> toByteArr (List<T> chunks)
			{
				final List<byte[]> byteArrs = new ArrayList<>();
				
				for (final T chunk : chunks)
				{ byteArrs.add(chunk.data); }
				
				return byteArrs;
			}
			
			public static class WithEndian extends ByteArr
			{
				public boolean isBigEndian;
				
				public WithEndian ()
				{ }
				
				public WithEndian (WithEndian chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, chunk.isBigEndian);
				}
				
				public WithEndian (byte[] data, int length, long elapsedNs, boolean isBigEndian)
				{
					this
						(data, length, elapsedNs, System.nanoTime(), isBigEndian);
				}
				
				public WithEndian (byte[] data, int length, long elapsedNs, long sysNs, boolean isBigEndian)
				{
					this
						(data, length, elapsedNs, sysNs, System.nanoTime(), isBigEndian);
				}
				
				public WithEndian (byte[] data, int length, long elapsedNs, long sysNs, long wallClockNs, boolean isBigEndian)
				{
					super(data, length, elapsedNs, sysNs, wallClockNs);
					
					this.isBigEndian = isBigEndian;
				}
				
				/**
				 * Returns false and leaves the flag unchanged when there is no data; otherwise it
				 * rewrites the first length bytes through PrimitiveUtils and then flips
				 * isBigEndian.
				 */
				public final boolean swapEndianness ()
				{
					if (data == null)
					{ return false; }
					
					// ASSUME: the user ensures length is at least 2, and an even number
					
					PrimitiveUtils.toOppositeEndianness
						(data, length);
					
					isBigEndian = !isBigEndian;
					
					return true;
				}
			}
			
			public static class WithAudioMetadata extends ByteArr
			{
				/**
				 * Null when built with the three-argument constructor, and swapEndianness refuses
				 * to run until it is set.
				 */
				public AudioFormat fmt; // for	sample rate, and byte array format
				
				public WithAudioMetadata ()
				{ }
				
				public WithAudioMetadata (WithAudioMetadata chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, chunk.fmt);
				}
				
				public WithAudioMetadata (byte[] data, int length, long elapsedNs)
				{
					this
						(data, length, elapsedNs, null);
				}
				
				public WithAudioMetadata (byte[] data, int length, long elapsedNs, AudioFormat fmt)
				{
					this
						(data, length, elapsedNs, System.nanoTime(), fmt);
				}
				
				public WithAudioMetadata (byte[] data, int length, long elapsedNs, long sysNs, AudioFormat fmt)
				{
					this
						(data, length, elapsedNs, sysNs, System.nanoTime(), fmt);
				}
				
				public WithAudioMetadata (byte[] data, int length, long elapsedNs, long sysNs, long wallClockNs, AudioFormat fmt)
				{
					super(data, length, elapsedNs, sysNs, wallClockNs);
					
					this.fmt = fmt;
				}
				
				/**
				 * Needs both data and fmt. After rewriting the bytes it replaces fmt with the
				 * value MediaData.Utils.Audio.swapEndianness returns for it.
				 */
				public final boolean swapEndianness ()
				{
					if (data == null || fmt == null)
					{ return false; }
					
					PrimitiveUtils.toOppositeEndianness
						(data, length);
					
					fmt = MediaData.Utils.Audio.swapEndianness
						(fmt);
					
					return true;
				}
			}
			
			public static class WithVideoMetadata extends ByteArr
			{
				public Dimension size;
				
				public PIX_FMT pixFmt;
				
				public WithVideoMetadata ()
				{ }
				
				public WithVideoMetadata (WithVideoMetadata chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, chunk.size, chunk.pixFmt);
				}
				
				public WithVideoMetadata (byte[] data, int length, long elapsedNs)
				{
					this
						(data, length, elapsedNs, null);
				}
				
				/**
				 * Leaves pixFmt null; use the five-argument form to set it.
				 */
				public WithVideoMetadata (byte[] data, int length, long elapsedNs, Dimension size)
				{
					this
						(data, length, elapsedNs, System.nanoTime(), size, null);
				}
				
				public WithVideoMetadata (byte[] data, int length, long elapsedNs, Dimension size, PIX_FMT pixFmt)
				{
					this
						(data, length, elapsedNs, System.nanoTime(), size, pixFmt);
				}
				
				public WithVideoMetadata (byte[] data, int length, long elapsedNs, long sysNs, Dimension size, PIX_FMT pixFmt)
				{
					this
						(data, length, elapsedNs, sysNs, System.nanoTime(), size, pixFmt);
				}
				
				public WithVideoMetadata (byte[] data, int length, long elapsedNs, long sysNs, long wallClockNs, Dimension size, PIX_FMT pixFmt)
				{
					super(data, length, elapsedNs, sysNs, wallClockNs);
					
					// Keeps its own Dimension copy, so later changes to the caller's object do not
					// affect this chunk; a null size stays null.
					this.size = size == null ? null : new Dimension(size);
					
					this.pixFmt = pixFmt;
				}
				
				/**
				 * The constants carry no fields, so only their names and declaration order tell
				 * them apart.
				 */
				public enum PIX_FMT
				{
					YUYV422
					,           YUVJ444p
					,           YUVJ440p
					,           YUVJ422p
					,           YUVJ420p
					,           YUV444p9le
					,           YUV444p9be
					,           YUV444p10le
					,           YUV444p10be
					,           YUV444p16le
					,           YUV444p16be
					,           YUV444p
					,           YUV440p
					,           YUV422p9le
					,           YUV422p9be
					,           YUV422p10le
					,           YUV422p10be
					,           YUV422p16le
					,           YUV422p16be
					,           YUV422p
					,           YUV420p9le
					,           YUV420p9be
					,           YUV420p10le
					,           YUV420p10be
					,           YUV420p16le
					,           YUV420p16be
					,           YUV420p
					,           YUV411p
					,           YUV410p
					,           XVMC_MPEG2_MC
					,           XVMC_MPEG2_IDCT
					,           VDA_VLD
					,           DXVA2_VLD
					,           VDPAU_WMV3
					,           VDPAU_VC1
					,           VDPAU_MPEG2
					,           VDPAU_MPEG1
					,           VDPAU_H264
					,           VAAPI_VLD
					,           VAAPI_MOCO
					,           VAAPI_IDCT
					,           UYYVYY411
					,           UYVY422
					,           ZRGB
					,           RGB0
					,           RGB8 // 8b palettized, rgb 3-3-2
					,           RGB565le // 16bpp
					,           RGB565be
					,           RGB555le // 15bpp, with 1 bit padding
					,           RGB555be
					,           RGB48le // rgb 48b
					,           RGB48be
					,           RGBA
					,           RGBA64be /** like RGB64, but w/ alpha channel */
					,           RGBA64le /** like RGB64, but w/ alpha channel */
					,           RGB4_BYTE // 4bpp, rgb is stored as 1 byte/pixel
					,           RGB4 // 4bpp, rgb41 stored in lower bits
					,           RGB24 // rgb 24b
					,           RGB444le // 4b rgb 1b padding
					,           RGB444be
					,           PAL8
					,           NV21
					,           NV12
					,           MONOWHITE
						/**
						 monowhite/black has 1 for white and 0 for black.
						 width is padded to bytes
						 */
					,           MONOBLACK
					,           GRAY8
					,           GRAY8A
					,           GRAY16le
					,           GRAY16be
					,           GBRp // "planar RGB"
					,           GBRp9be
					,           GBRp9le
					,           GBRp10le
					,           GBRp10be
					,           GBRp16le
					,           GBRp16be
					,           ZBGR
					,           BGR0
					,           BGR8 // 8b palettized, bgr 2-3-3
					,           BGR4_BYTE // 4bpp, bgr is stored as 1 byte/pixel
					,           BGR4 // 4bpp, bgr41 stored in lower bits
					,           BGR24 // bgr 24b
					,           BGR48be // bgr 48b
					,           BGRA
					,           BGRA64le
					,           BGRA64be
					,           BGR444le // 4b bgr 1b padding
					,           BGR444be
					,           BGR555le // 15bpp, with 1 bit padding
					,           BGR555be
					,           BGR565le  // 16bpp
					,           BGR565be
					,           ARGB
					,           ABGR
				}
			}
			
			/**
			 * imgType defaults to 0. The five-argument constructor calls the four-argument super
			 * constructor, so wallClockNs comes from System.nanoTime().
			 */
			public static class AsBuffImg extends ByteArr
			{
				public int imgType = 0;
				
				public AsBuffImg ()
				{ }
				
				/**
				 * A plain ByteArr has no image type, so 0 is used; its data array is shared, not
				 * copied.
				 */
				public AsBuffImg (ByteArr chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, 0);
				}
				
				public AsBuffImg (AsBuffImg chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, chunk.imgType);
				}
				
				public AsBuffImg (byte[] data, int length, long elapsedNs, int imageType)
				{
					this
						(data, length, elapsedNs, System.nanoTime(), imageType);
				}
				
				public AsBuffImg (byte[] data, int length, long elapsedNs, long sysNs, int imgType)
				{
					super(data, length, elapsedNs, sysNs);
					
					this.imgType = imgType;
				}
			}
		}
		
		/**
		 * Int counterpart of ByteArr that keeps only elapsedNs and has no system or wall-clock
		 * timestamps.
		 */
		class IntArr
		{
			public int[] data;
			public int length;
			public long elapsedNs;
			
			
			
			public IntArr ()
			{
			
			}
			
			public IntArr (IntArr chunk)
			{
				this
					(chunk.data, chunk.length, chunk.elapsedNs);
			}
			
			public IntArr (int[] data, int length, long elapsedNs)
			{
				this.data = data;
				this.length = length;
				this.elapsedNs = elapsedNs;
			}
			
			public static class AsBuffImg extends IntArr
			{
				
				public int imgType = 0;
				
				public AsBuffImg ()
				{ }
				
				public AsBuffImg (IntArr chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, 0);
				}
				
				public AsBuffImg (AsBuffImg chunk)
				{
					this
						(chunk.data, chunk.length, chunk.elapsedNs, chunk.imgType);
				}
				
				/**
				 * Sets the inherited fields directly after the implicit no-arg super constructor;
				 * the data array is stored, not copied.
				 */
				public AsBuffImg (int[] data, int length, long elapsedNs, int imgType)
				{
					this.data = data;
					this.length = length;
					this.elapsedNs = elapsedNs;
					this.imgType = imgType;
				}
			}
		}
		
		/**
		 * Generic holder with no behaviour; len is the valid count, set separately from the data.
		 */
		abstract class Abstract<T>
		{
			public T data;
			
			public int len;
			
			public long elapsedNs;
			
			
			
			public Abstract ()
			{
			
			}
			
			public Abstract (T data, int len, long elapsedNs)
			{
				this.data = data;
				this.len = len;
				this.elapsedNs = elapsedNs;
			}
		}
		
		final class Utils
		{
			private Utils ()
			{ }
			
			/**
			 * Fixed-size staging buffer. Each put copies input into _outBuf and, whenever it
			 * fills, adds a full-size block to the returned list and restarts at position 0.
			 * Between calls 0 <= _outPos < _outSize holds, because the position only advances when
			 * the input ran out before the buffer filled.
			 */
			public static abstract class BoundedBuffer<T>
			{
				protected T _outBuf;
				
				protected final int _outSize;
				
				protected int _outPos = 0;
				
				
				
				public BoundedBuffer (int size)
				{
					// _outSize must be set before reset(), because reset calls the subclass
					// resetBuffer, which allocates using _outSize while the subclass constructor
					// has not run yet.
					_outSize = size;
					
					reset();
				}
				
				/**
				 * Feeds in only the other buffer's filled part, as a copying put, and leaves the
				 * other buffer's position and contents unchanged.
				 */
				public final List<T> put (BoundedBuffer<T> boundedBuf)
				{ return put(boundedBuf.outputBuffer(), boundedBuf.outPosition()); }
			
				/**
				 * Uses the whole array length, or 0 for null.
				 */
				public final List<T> put (T input)
				{ return put(input, validLen(input)); }
				
				public final List<T> put (T input, int len)
				{ return put(input, len, false); }
				
				public abstract List<T> put (T input, int len, boolean isReadOnly);
				
				protected abstract int validLen (T data);
				
				protected abstract int validLen (T data, int len);
				
				protected abstract List<T> mkEmpty ();
				
				/**
				 * A fraction from 0 toward 1; for example 2 pending elements in a size-4 buffer
				 * give 0.5.
				 */
				public final double filledRatio ()
				{ return ((double)_outPos) / _outSize; }
				
				public final double remainingRatio ()
				{ return ((double)outRemaining()) / _outSize; }
				
				public final int outRemaining ()
				{ return _outSize - _outPos; }
				
				public final int outSize ()
				{ return _outSize; }
				
				public final int outPosition ()
				{ return _outPos; }
				
				public final boolean outHasData ()
				{ return _outPos > 0; }
				
				public T outputBuffer ()
				{ return _outBuf; }
				
				public final void reset ()
				{
					_outPos = 0;
					
					resetBuffer();
				}
				
				protected abstract void resetBuffer ();
				
				// Returns whether the output buffer becomes full, and how many elements to copy from the input.
				protected final Tuple.TwoTuple<Boolean, Integer> calcAmtToCopy (int inSize, int inPos)
				{
					final int remainingOut = outRemaining ();
					final int remainingIn = inSize - inPos;
					
					// Uses >= so input that exactly fills the remaining space counts as full; for
					// example outSize 4, outPos 3, inSize 10, inPos 0 gives remainingOut 1, so the
					// result is (true, 1).
					final boolean isOutFull = remainingIn >= remainingOut;
					
					final int amtToCpy = isOutFull
							? remainingOut : remainingIn;
					
					return Tuple.TwoTuple.make
							(isOutFull, amtToCpy);
				}
				
				public final static class ByteArr extends BoundedBuffer<byte[]>
				{
					public ByteArr (int size)
					{ super(size); }
					
					@Override
					public List<byte[]> put (byte[] input, int len, boolean isReadOnly)
					{
						// A new list per call; it is empty when nothing filled the buffer.
						final List<byte[]> output = new ArrayList<>();
						
						final int inSize =
								validLen (input, len);
						
						// Null input or a zero len returns nothing and leaves the buffer
						// untouched; a negative len also returns an empty list, because the loop
						// below never runs.
						if (inSize == 0)
						{ return output; }
						
						// a read-only input that exactly fills an empty buffer is passed through as is
						if
							(
									isReadOnly && _outPos == 0
											&& len == _outSize
							)
						{
							// The caller's array itself is returned, not copied, and the buffer
							// state stays unchanged; len is not compared with input.length.
							output.add(input);
							
							return output;
						}
						
						int inPos = 0;
						
						// fills the output buffer, emitting a copy each time it becomes full
						while (inPos < inSize)
						{
							final Tuple.TwoTuple<Boolean, Integer> amtToCpyTuple =
									calcAmtToCopy
											(inSize, inPos);
							
							final int amtCopied =
									amtToCpyTuple.second();
							
							// len is trusted, so an input shorter than len makes System.arraycopy
							// throw IndexOutOfBoundsException partway through, after earlier
							// blocks were already copied.
							System.arraycopy
									(input, inPos, _outBuf, _outPos,
									 amtCopied);
							inPos += amtCopied;
							
							if (amtToCpyTuple.first())
							{
								// The returned block comes from PrimitiveUtils.deepCopy, not
								// _outBuf itself, because later puts overwrite _outBuf in place.
								final byte[] outputElem = PrimitiveUtils.deepCopy(_outBuf);
								
								output.add(outputElem);
								
								// Only the position resets; old contents stay in _outBuf and are
								// overwritten by the next copy.
								_outPos = 0;
							}
							else
							{
								_outPos += amtCopied;
							}
						}
						
						return output;
					}
					
					@Override
					public void resetBuffer ()
					{
						// A new array on each reset, so reset() discards any pending partial data.
						_outBuf = new byte[_outSize];
					}
					
					@Override
					protected int validLen (byte[] data)
					{
						return data == null
								? 0 : data.length;
					}
					
					@Override
					protected int validLen (byte[] data, int len)
					{
						return data == null
								? 0 : len;
					}
					
					@Override
					protected List<byte[]> mkEmpty ()
					{
						return new ArrayList<>();
					}
				}
				
				/**
				 * The same algorithm as ByteArr, applied to short arrays; sizes, positions and len
				 * count shorts, not bytes.
				 */
				public final static class ShortArr extends BoundedBuffer<short[]>
				{
					public ShortArr (int size)
					{ super(size); }
					
					@Override
					public List<short[]> put (short[] input, int len, boolean isReadOnly)
					{
						final List<short[]> output = new ArrayList<>();
						
						final int inSize =
								validLen (input, len);
						
						if (inSize == 0)
						{ return output; }
						
						// a read-only input that exactly fills an empty buffer is passed through as is
						if
							(
									isReadOnly && _outPos == 0
											&& len == _outSize
							)
						{
							output.add(input);
							
							return output;
						}
						
						int inPos = 0;
						
						// fills the output buffer, emitting a copy each time it becomes full
						while (inPos < inSize)
						{
							final Tuple.TwoTuple<Boolean, Integer> amtToCpyTuple =
									calcAmtToCopy
											(inSize, inPos);
							
							final int amtCopied =
									amtToCpyTuple.second();
							
							System.arraycopy
									(input, inPos, _outBuf, _outPos,
									 amtCopied);
							inPos += amtCopied;
							
							if (amtToCpyTuple.first())
							{
								// The block is copied here for the same reason as in ByteArr:
								// _outBuf is reused by the next put.
								final short[] outputElem = PrimitiveUtils.deepCopy(_outBuf);
								
								output.add(outputElem);
								
								_outPos = 0;
							}
							else
							{
								_outPos += amtCopied;
							}
						}
						
						return output;
					}
					
					@Override
					public void resetBuffer ()
					{
						// A new array on each reset, so reset() discards any pending partial data.
						_outBuf = new short[_outSize];
					}
					
					@Override
					protected int validLen (short[] data)
					{
						return data == null
								? 0 : data.length;
					}
					
					@Override
					protected int validLen (short[] data, int len)
					{
						return data == null
								? 0 : len;
					}
					
					@Override
					protected List<short[]> mkEmpty ()
					{
						return new ArrayList<>();
					}
				}
			}
		}
	}
}
