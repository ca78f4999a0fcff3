// Stand-in for Xuggler's com.xuggle.mediatool.IMediaReader: decodes a media file packet by packet for its listeners.
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;

public interface IMediaReader
{
	void setQueryMetaData( boolean $queryMetaData );

	void setCloseOnEofOnly( boolean $closeOnEofOnly );

	boolean addListener( IMediaListener $listener );

	IContainer getContainer();

	/**
	 * Opens the file on the first call; reads and decodes one packet.
	 *
	 * @return null on success, else the error (end of file included).
	 */
	IError readPacket();

	void close();
}
