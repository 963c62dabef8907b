/*
 * Uploads collected log files to a server. sendFile points the logger at a target file and asks it
 * to collect, passing this object to receive the result callbacks. A collected file is POSTed to
 * the configured URI through NetConnection, while empty or failed collection is only written to
 * the error log.
 */
package com.belletec.logutils;

import android.content.Context;

import java.io.File;

import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;

public class LogCollectorFile implements LogCollecting
{

	private String uriToSend = null;
	private Context context = null;

	public LogCollectorFile( Context context, String uriToServerToSend )
	{
		uriToSend = uriToServerToSend;
		this.context = context;
	}

	
	/**
	 * Context stays null here and is passed as null to NetConnection.getInstance on upload.
	 */
	public LogCollectorFile( String uriToServerToSend )
	{
		uriToSend = uriToServerToSend;
	}

	public void sendFile( FileLogger logger, File tempLogFile )
	{
		// The target file is set before collection starts, because collectlogs reports its outcome
		// back through this object.
		logger.setFinalPath( tempLogFile );
		logger.collectlogs( this );
	}

	@Override
	public void onLogCollected( File path, String mime )
	{
		NetConnection netConnection = NetConnection.getInstance( context );
		NetRequestData rData = new NetRequestData( RequestMethod.POST, uriToSend );
		rData.setFile( path );

		netConnection.sendFileToServer( rData );
	}

	@Override
	public void onEmptyLogCollected()
	{
		FLog.e( "FileLogger", "empty logs" );
	}

	@Override
	public void onLogCollectingError( String error )
	{
		FLog.e( "FileLogger", error );
	}

}
