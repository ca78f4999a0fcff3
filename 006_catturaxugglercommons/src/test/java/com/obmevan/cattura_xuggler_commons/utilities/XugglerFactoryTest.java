/*
 * Tests XugglerFactory and EncodingUtils against a clip that TestMedia writes once for the class.
 * It opens the clip and checks its stream coders against TestMedia's constants. It guesses formats
 * and codecs from names and paths, and looks up codec IDs on a writer. It also encodes mono
 * samples and one picture with freshly opened AAC and x264 encoders.
 */
package com.obmevan.cattura_xuggler_commons.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_xuggler_commons.TestMedia;
import com.obmevan.cattura_xuggler_commons.vos.StreamCoderConfig;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XugglerFactoryTest
{
	@TempDir
	static File _dir;
	private static File _file;

	@BeforeAll
	static void writeFile()
	{
		_file = new File( _dir, "clip.mp4" );
		TestMedia.write( _file );
	}

	@Test
	void opensTheWrittenFileAndFindsItsStreamCoders()
	{
		final IContainer container = IContainer.make();
		// The input format comes from the "mp4" guess, and a successful open returns true.
		assertTrue( XugglerFactory.openContainer( _file.getAbsolutePath(), container, IContainer.Type.READ,
			XugglerFactory.guessContainerInputFormat( "mp4" ).get() ) );

		// The config finds the video and audio stream coders in the container; openStreamCoders
		// opens both before their properties are read.
		final StreamCoderConfig config = XugglerFactory.Decoder.returnStreamCoderConfigurationVO( container );
		config.openStreamCoders();
		final IStreamCoder video = config.getVideoStreamCoder(), audio = config.getAudioStreamCoder();
		assertTrue( video.isOpen() && audio.isOpen() );
		assertSame( ICodec.ID.CODEC_ID_H264, video.getCodecID() );
		assertEquals( TestMedia.WIDTH, video.getWidth() );
		assertSame( IPixelFormat.Type.YUV420P, video.getPixelType() );
		assertSame( ICodec.ID.CODEC_ID_AAC, audio.getCodecID() );
		assertEquals( TestMedia.SAMPLE_RATE, audio.getSampleRate() );
		assertEquals( 1, audio.getChannels() );
		// The first video stream index the decoder finds is the same one the config chose.
		assertEquals( config.getVideoStreamIndex(), XugglerFactory.Decoder.returnFirstIndexOfStreamCoderOfType( ICodec.Type.CODEC_TYPE_VIDEO, container ) );
		config.close();
		// Closing the config also closes the container.
		assertFalse( container.isOpened() );

		// A missing file opened with no format gives false rather than an exception.
		assertFalse( XugglerFactory.openContainer( new File( _dir, "missing.mp4" ).getAbsolutePath(), IContainer.make(), IContainer.Type.READ, null ) );
	}

	@Test
	void guessesFormatsAndCodecsFromNamesAndPaths()
	{
		assertTrue( XugglerFactory.guessContainerOutputFormat( "mp4", null, null ).isPresent() );
		// Unknown format names give an empty result, for input and output alike.
		assertFalse( XugglerFactory.guessContainerOutputFormat( "no-such-format", null, null ).isPresent() );
		assertFalse( XugglerFactory.guessContainerInputFormat( "no-such-format" ).isPresent() );
		// For the audio type, a .m4a path maps to AAC.
		assertSame( ICodec.ID.CODEC_ID_AAC, XugglerFactory.Writer.guessCodecID( "talk.m4a", ICodec.Type.CODEC_TYPE_AUDIO ).get() );
		// An unknown codec name falls back to the path, so .mp4 yields H.264.
		assertSame( ICodec.ID.CODEC_ID_H264, XugglerFactory.Writer.guessCodec( "no-such-codec", "talk.mp4" ).get().getID() );
		final IMediaWriter writer = XugglerFactory.Writer.makeMediaWriter( new File( _dir, "talk.mp3" ).getAbsolutePath(), XugglerFactory.MediaListener.option ).get();
		// The .mp3 writer gives a non-negative index for MP3 and -1 for AAC.
		assertTrue( XugglerFactory.Decoder.returnIndexOfCodecID( writer, ICodec.ID.CODEC_ID_MP3 ) >= 0 );
		assertEquals( -1, XugglerFactory.Decoder.returnIndexOfCodecID( writer, ICodec.ID.CODEC_ID_AAC ) );
		writer.close();
	}

	@Test
	void encodingUtilsTurnSamplesAndPicturesIntoPackets()
	{
		final IStreamCoder aac = IStreamCoder.make( IStreamCoder.Direction.ENCODING, ICodec.findEncodingCodecByName( "aac" ) );
		aac.setSampleRate( 44100 );
		// The 1 is the channel count, so the encoder is opened for mono at 44100 Hz.
		assertTrue( XugglerFactory.Decoder.returnConfiguredAndOpenedStreamCoder( aac, 1 ).isPresent() );
		// 4 * 1024 = 4096 silent samples must give at least three packets, and the first must be
		// non-empty.
		final Tuple.Maybe<List<IPacket>> audio = EncodingUtils.Audio.encode( new short[4 * 1024], aac );
		assertSame( Tuple.Maybe.TYPE.TRUE, audio.getType() );
		assertTrue( audio.getVal().size() >= 3 );
		assertTrue( audio.getVal().get( 0 ).getSize() > 0 );

		final IAudioSamples stereo = IAudioSamples.make( 1024, 2 );
		stereo.setComplete( true, 1024, 44100, 2, IAudioSamples.Format.FMT_S16, 0 );
		// Stereo samples fed to the mono encoder give MAYBE, not TRUE.
		assertSame( Tuple.Maybe.TYPE.MAYBE, EncodingUtils.Audio.encode( stereo, aac, false ).getType() );
		// An empty sample array gives FALSE.
		assertSame( Tuple.Maybe.TYPE.FALSE, EncodingUtils.Audio.encode( new short[0], aac ).getType() );

		final IStreamCoder h264 = IStreamCoder.make( IStreamCoder.Direction.ENCODING, ICodec.findEncodingCodecByName( "libx264" ) );
		// The ultrafast preset and zerolatency tune let libx264 return a packet for the first
		// picture at once instead of holding it for lookahead.
		h264.setProperty( "preset", "ultrafast" );
		h264.setProperty( "tune", "zerolatency" );
		assertTrue( XugglerFactory.Decoder.returnConfiguredAndOpenedStreamCoder( h264, 64, 48 ).isPresent() );
		final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, 64, 48, Color.CYAN ).get();
		final Tuple.Maybe<IPacket> video = EncodingUtils.Video.encode( picture, h264, false );
		assertSame( Tuple.Maybe.TYPE.TRUE, video.getType() );
		// The first encoded packet must be a key packet.
		assertTrue( video.getVal().isKeyPacket() && video.getVal().getSize() > 0 );
		// A null picture gives FALSE.
		assertSame( Tuple.Maybe.TYPE.FALSE, EncodingUtils.Video.encode( null, h264, false ).getType() );
	}
}
