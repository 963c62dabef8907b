/*
 * Tagged logger that binds the given tag to a fresh FLogger.
 */
package com.belletec.logutils;

public class FLoggerTagged extends FLoggerWrapTagged
{
	public FLoggerTagged( String tag )
	{
		super( new FLogger(), tag );
	}
}
