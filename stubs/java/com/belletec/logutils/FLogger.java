// Stand-in for the log library com.belletec.logutils (not served anywhere): a logger to logcat,
// filtered by level.
package com.belletec.logutils;

import android.util.Log;

public class FLogger
{
	private final FLogLevel level = FLogLevel.V;

	public void i( String msg, String tag )
	{
		log( FLogLevel.I, tag, msg, null );
	}

	public void i( String msg, String tag, Throwable t )
	{
		log( FLogLevel.I, tag, msg, t );
	}

	public void w( String msg, String tag )
	{
		log( FLogLevel.W, tag, msg, null );
	}

	public void w( String msg, String tag, Throwable t )
	{
		log( FLogLevel.W, tag, msg, t );
	}

	public void e( String msg, String tag )
	{
		log( FLogLevel.E, tag, msg, null );
	}

	public void e( String msg, String tag, Throwable t )
	{
		log( FLogLevel.E, tag, msg, t );
	}

	private void log( FLogLevel test, String tag, String msg, Throwable t )
	{
		if( level.allows( test ) )
			write( test, tag, msg, t );
	}

	protected void write( FLogLevel test, String tag, String msg, Throwable t )
	{
		Log.println( test.logLevel, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString( t ) );
	}
}
