// Stand-in for Xuggler's com.xuggle.xuggler.IMetaData: key/value pairs handed to FFmpeg as metadata or options.
package com.xuggle.xuggler;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class IMetaData
{
	private final Map<String, String> _values = new LinkedHashMap<String, String>();

	private IMetaData()
	{
	}

	public static IMetaData make()
	{
		return new IMetaData();
	}

	/**
	 * @return 0 once set, a negative value for a null key.
	 */
	public synchronized int setValue( final String $key, final String $value )
	{
		if ($key == null) { return FFmpeg.EINVAL; }
		_values.put( $key, $value );
		return 0;
	}

	public synchronized String getValue( final String $key )
	{
		return _values.get( $key );
	}

	public synchronized Collection<String> getKeys()
	{
		return new java.util.ArrayList<String>( _values.keySet() );
	}

	@Override
	public synchronized String toString()
	{
		return "IMetaData" + _values;
	}
}
