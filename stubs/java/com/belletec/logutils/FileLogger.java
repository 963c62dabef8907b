// Stand-in for the log library com.belletec.logutils (not served anywhere): logs to files under a
// folder, two files in turn so that together they stay within the size cap, and collects them
// into one final file.
package com.belletec.logutils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger extends FLogger
{
	private final File current;
	private final File previous;
	private long maxFileSize = 1024 * 1024;
	private File finalPath;

	public FileLogger( File dir ) throws IOException
	{
		File logs = new File( dir, "flogs" );
		if( !logs.isDirectory() && !logs.mkdirs() )
			throw new IOException( "cannot create " + logs );
		current = new File( logs, "log.0.txt" );
		previous = new File( logs, "log.1.txt" );
	}

	public void setMaxFileSize( long maxFileSize )
	{
		this.maxFileSize = maxFileSize;
	}

	public void setFinalPath( File finalPath )
	{
		this.finalPath = finalPath;
	}

	public synchronized void clear()
	{
		current.delete();
		previous.delete();
	}

	@Override
	protected synchronized void write( FLogLevel test, String tag, String msg, Throwable t )
	{
		String line = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.US ).format( new Date() )
				+ " " + test + "/" + tag + ": " + msg + ( t == null ? "" : "\n" + Log.getStackTraceString( t ) ) + "\n";
		byte[] bytes = line.getBytes( StandardCharsets.UTF_8 );
		long half = maxFileSize / 2;
		if( current.length() > 0 && current.length() + bytes.length > half )
		{
			previous.delete();
			current.renameTo( previous );
		}
		try( OutputStream out = new FileOutputStream( current, true ) )
		{
			// a line longer than half the cap keeps only its beginning
			out.write( bytes, 0, (int) Math.min( bytes.length, half ) );
		}
		catch( IOException e )
		{
			Log.e( "FileLogger", "cannot write " + current, e );
		}
	}

	/**
	 * Writes the older then the newer log into the final path and hands it to the collector.
	 */
	public synchronized void collectlogs( LogCollecting collecting )
	{
		if( finalPath == null )
		{
			collecting.onLogCollectingError( "no final path" );
			return;
		}
		try( OutputStream out = new FileOutputStream( finalPath ) )
		{
			for( File file : new File[]{ previous, current } )
			{
				if( file.exists() )
					Files.copy( file.toPath(), out );
			}
		}
		catch( IOException e )
		{
			collecting.onLogCollectingError( e.toString() );
			return;
		}
		if( finalPath.length() == 0 )
			collecting.onEmptyLogCollected();
		else
			collecting.onLogCollected( finalPath, "text/plain" );
	}
}
