// Stand-in for Xuggler's com.xuggle.xuggler.IPixelFormat: pixel formats by name, mapped to FFmpeg's AVPixelFormat.
package com.xuggle.xuggler;

import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;

public final class IPixelFormat
{
	private IPixelFormat()
	{
	}

	/**
	 * Each constant maps to the FFmpeg pixel format of the same (lower-case) name; formats this
	 * FFmpeg no longer has map to AV_PIX_FMT_NONE.
	 */
	public enum Type
	{
		NONE, YUV420P, YUYV422, RGB24, BGR24, YUV422P, YUV444P, YUV410P, YUV411P, GRAY8, MONOWHITE, MONOBLACK,
		PAL8, YUVJ420P, YUVJ422P, YUVJ444P, XVMC_MPEG2_MC, XVMC_MPEG2_IDCT, UYVY422, UYYVYY411, BGR8, BGR4,
		BGR4_BYTE, RGB8, RGB4, RGB4_BYTE, NV12, NV21, ARGB, RGBA, ABGR, BGRA, GRAY16BE, GRAY16LE, YUV440P,
		YUVJ440P, YUVA420P, VDPAU_H264, VDPAU_MPEG1, VDPAU_MPEG2, VDPAU_WMV3, VDPAU_VC1, RGB48BE, RGB48LE,
		RGB565BE, RGB565LE, RGB555BE, RGB555LE, BGR565BE, BGR565LE, VAAPI_MOCO, VAAPI_IDCT, VAAPI_VLD,
		YUV420P16LE, YUV420P16BE, YUV422P16LE, YUV422P16BE, YUV444P16LE, YUV444P16BE, DXVA2_VLD, VDA_VLD,
		YUV420P9BE, YUV420P9LE, YUV420P10BE, YUV420P10LE, YUV422P10BE, YUV422P10LE, YUV444P9BE, YUV444P9LE,
		YUV444P10BE, YUV444P10LE, YUV422P9BE, YUV422P9LE, RGBA64BE, RGBA64LE, BGRA64BE, BGRA64LE;

		private static final int UNRESOLVED = Integer.MIN_VALUE;
		private volatile int _avPixelFormat = UNRESOLVED;

		/**
		 * The FFmpeg AVPixelFormat of this type (AV_PIX_FMT_NONE when FFmpeg has none).
		 */
		public int avPixelFormat()
		{
			int format = _avPixelFormat;
			if (format == UNRESOLVED)
			{
				final String name = this == GRAY8 ? "gray" : name().toLowerCase( Locale.ROOT );
				format = this == NONE ? avutil.AV_PIX_FMT_NONE : avutil.av_get_pix_fmt( name );
				_avPixelFormat = format;
			}
			return format;
		}

		/**
		 * The type of an FFmpeg AVPixelFormat, NONE when none is named here.
		 */
		public static Type fromAVPixelFormat( final int $avPixelFormat )
		{
			if ($avPixelFormat == avutil.AV_PIX_FMT_NONE) { return NONE; }
			for (final Type type : values())
			{
				if (type.avPixelFormat() == $avPixelFormat) { return type; }
			}
			return NONE;
		}
	}
}
