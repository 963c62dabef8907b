// Stand-in for the log library com.belletec.logutils (not served anywhere): a logger bound to a tag.
package com.belletec.logutils;

public class FLoggerWrapTagged
{
	protected final FLogger logger;
	protected final String tag;

	public FLoggerWrapTagged( FLogger logger, String tag )
	{
		this.logger = logger;
		this.tag = tag;
	}
}
