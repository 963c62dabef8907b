// Stand-in for the log library com.belletec.logutils (not served anywhere): receiver of collected logs.
package com.belletec.logutils;

import java.io.File;

public interface LogCollecting
{
	void onLogCollected( File path, String mime );

	void onEmptyLogCollected();

	void onLogCollectingError( String error );
}
