/*
 * Defines a frame value and two ways to put frames on a byte stream. Frame carries a stream type,
 * a payload array with a separate count of valid bytes, two nanosecond timestamps, and either an
 * audio or a video format; fromVideoData builds a video frame from a picture chunk. Default writes
 * each frame as a binary record through DataOutputStream, and its deserialize reads the fields
 * back in exactly the same order, so the two methods must always change together. Raw writes only
 * the first size bytes of the payload and cannot read anything back.
 */
package com.obmevan.media_protocol;

import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * How audio and video frames are written to and read from a byte stream.
 */
public interface MediaProtocol {

	/**
	 * Writes one frame to out. Neither implementation here closes out, so the caller keeps
	 * ownership of the stream.
	 */
	void serialize(Frame frame, OutputStream out) throws IOException;

	/**
	 * Reads the next frame. Default blocks until a whole record has arrived; Raw always throws
	 * UnsupportedOperationException.
	 */
	Frame deserialize(InputStream in) throws IOException;

	class Frame {

		public enum TYPE {
			AUDIO, VIDEO
		}

		private TYPE _streamType;
		/**
		 * _data may be longer than the payload: only its first _size bytes count, and both
		 * serializers write just those.
		 */
		private byte[] _data;
		private int _size;
		private long _sysTimestampNs;
		private long _elapsedTimestampNs;
		/**
		 * Default.serialize reads only the format that matches _streamType, so the other one may
		 * stay null.
		 */
		private AudioFormat _audioFormat;
		private VideoFrame _videoFormat;

		/**
		 * A video frame from a picture: its size, pixel format, data and elapsed time.
		 */
		public static Frame fromVideoData(PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata $video) {
			Frame frame = new Frame();
			frame.setStreamType(TYPE.VIDEO);
			frame.setData($video.data);
			frame.setSize($video.length);
			frame.setSysTimestampNs($video.sysNs);
			frame.setElapsedTimestampNs($video.elapsedNs);

			// The pixel format's enum name becomes the only colorspace. No frame rate is set here,
			// so a Default record carries VideoFrame's own initial value.
			frame.setVideoFormat(new VideoFrame().setSize($video.size.width, $video.size.height).addColorspace($video.pixFmt.name()));
			return frame;
		}

		public TYPE getStreamType() {
			return _streamType;
		}

		public void setStreamType(TYPE $streamType) {
			_streamType = $streamType;
		}

		public byte[] getData() {
			return _data;
		}

		public void setData(byte[] $data) {
			_data = $data;
		}

		public int getSize() {
			return _size;
		}

		public void setSize(int $size) {
			_size = $size;
		}

		public long getSysTimestampNs() {
			return _sysTimestampNs;
		}

		public void setSysTimestampNs(long $sysTimestampNs) {
			_sysTimestampNs = $sysTimestampNs;
		}

		public long getElapsedTimestampNs() {
			return _elapsedTimestampNs;
		}

		public void setElapsedTimestampNs(long $elapsedTimestampNs) {
			_elapsedTimestampNs = $elapsedTimestampNs;
		}

		public AudioFormat getAudioFormat() {
			return _audioFormat;
		}

		public void setAudioFormat(AudioFormat $audioFormat) {
			_audioFormat = $audioFormat;
		}

		public VideoFrame getVideoFormat() {
			return _videoFormat;
		}

		public void setVideoFormat(VideoFrame $videoFormat) {
			_videoFormat = $videoFormat;
		}
	}

	/**
	 * One self-delimiting record per frame: stream type, timestamps, the audio or video format,
	 * then the payload's length and bytes.
	 */
	class Default implements MediaProtocol {

		@Override
		public void serialize(Frame frame, OutputStream out) throws IOException {
			DataOutputStream data = new DataOutputStream(out);
			// The type is written as its ordinal in one byte and deserialize indexes values() with
			// it, so reordering TYPE changes the meaning of every stored record.
			data.writeByte(frame.getStreamType().ordinal());
			data.writeLong(frame.getSysTimestampNs());
			data.writeLong(frame.getElapsedTimestampNs());

			// Any type other than AUDIO takes the video branch, as in deserialize. The format for
			// the chosen branch must be non-null, or the first getter call throws
			// NullPointerException.
			if (frame.getStreamType() == Frame.TYPE.AUDIO) {
				AudioFormat format = frame.getAudioFormat();
				data.writeInt(format.getSampleRate());
				data.writeInt(format.getChannels());
				data.writeInt(format.getSampleSizeInBits());
				data.writeBoolean(format.isSigned());
				data.writeBoolean(format.isBigEndian());
			} else {
				VideoFrame format = frame.getVideoFormat();
				data.writeInt(format.getWidth());
				data.writeInt(format.getHeight());
				data.writeInt(format.getFPS());
				// The count goes before the strings so the reader knows how many writeUTF entries
				// follow. Each of those entries carries its own length prefix.
				data.writeInt(format.getColorspaces().size());
				for (String colorspace : format.getColorspaces()) {
					data.writeUTF(colorspace);
				}
			}

			// The length goes first, then exactly size bytes from offset 0, so extra bytes in a
			// larger array are left out. For example, size 4 with a 6-byte array writes the int 4
			// and then 4 bytes.
			data.writeInt(frame.getSize());
			data.write(frame.getData(), 0, frame.getSize());
			// Flushing the wrapper also flushes out, so each record leaves at once.
			data.flush();
		}

		/**
		 * @throws java.io.EOFException at the end of the stream
		 */
		@Override
		public Frame deserialize(InputStream in) throws IOException {
			DataInputStream data = new DataInputStream(in);
			Frame frame = new Frame();

			// A byte outside 0..1, negative ones included, throws ArrayIndexOutOfBoundsException.
			// A stream that is already at its end throws EOFException here.
			frame.setStreamType(Frame.TYPE.values()[data.readByte()]);
			frame.setSysTimestampNs(data.readLong());
			frame.setElapsedTimestampNs(data.readLong());

			if (frame.getStreamType() == Frame.TYPE.AUDIO) {
				// Java evaluates arguments left to right, so the three ints are consumed in the
				// order serialize wrote them. Signedness is then overwritten from the stream.
				AudioFormat format = new AudioFormat(data.readInt(), data.readInt(), data.readInt(), false);
				format.isSigned(data.readBoolean());
				format.isBigEndian(data.readBoolean());
				frame.setAudioFormat(format);
			} else {
				// Width is read before height, again relying on left-to-right evaluation of the
				// arguments.
				VideoFrame format = new VideoFrame().setSize(data.readInt(), data.readInt());
				format.setFPS(data.readInt());
				// A count of zero or less adds no colorspaces.
				for (int count = data.readInt(); count > 0; count--) {
					format.addColorspace(data.readUTF());
				}
				frame.setVideoFormat(format);
			}

			int size = data.readInt();
			// The array is exactly size long, so getData().length equals getSize() on frames read
			// here. A negative size throws NegativeArraySizeException, and readFully throws
			// EOFException if the stream ends in the middle of the payload.
			byte[] bytes = new byte[size];
			data.readFully(bytes);
			frame.setData(bytes);
			frame.setSize(size);
			return frame;
		}
	}

	/**
	 * The payload bytes only, with nothing to tell frames apart; it cannot be read back.
	 */
	class Raw implements MediaProtocol {

		@Override
		public void serialize(Frame frame, OutputStream out) throws IOException {
			// There is no type or length header, so nothing in the output marks where one frame
			// ends. No flush happens here; MediaWriter.write does that.
			out.write(frame.getData(), 0, frame.getSize());
		}

		@Override
		public Frame deserialize(InputStream in) throws IOException {
			throw new UnsupportedOperationException("The raw protocol cannot be read back.");
		}
	}
}
