// Stand-in for the log library com.belletec.logutils (not served anywhere): static logging.
package com.belletec.logutils;

public class FLog
{
	private static final FLogger logger = new FLogger();

	public static void e( String tag, String msg )
	{
		logger.e( msg, tag );
	}
}
