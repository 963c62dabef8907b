/*
 * Maps each log level to its android.util.Log priority, from verbose up to assert.
 */
package com.belletec.logutils;

import android.util.Log;

public enum FLogLevel
{
	V( Log.VERBOSE ),
	D( Log.DEBUG ),
	I( Log.INFO ),
	W( Log.WARN ),
	E( Log.ERROR ),
	WTF( Log.ASSERT );

	final int logLevel;

	private FLogLevel( int level )
	{
		this.logLevel = level;
	}

	/**
	 * True when test is at least as severe as this level, e.g. W allows E but not D.
	 */
	boolean allows( FLogLevel test )
	{
		return test.logLevel >= this.logLevel;
	}
}
