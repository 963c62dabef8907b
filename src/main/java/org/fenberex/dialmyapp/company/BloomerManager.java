/*
 * Keeps a Bloom filter of phone numbers so callers can cheaply rule out numbers, along with its
 * version. On configure it loads the filter from a file in the app's files directory on a new
 * thread. If no file loads, it asks for a download instead. Requests go through the reporting
 * cycle: requestBloomer records the wanted version, wantToSend picks the value, and doSend
 * downloads it with NetConnection. A download is parsed as gzip Java serialization or as JSON,
 * depending on a build flag, and is saved to the file only if it parses. Listeners are told of
 * each load through execute, and the filter is swapped under this object's lock.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;

import com.google.common.hash.BloomFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.callmyapp.hash.BloomFilterConverter;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.netconnection.responseparsers.StreamResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;
import org.fenberex.dialmyapp.webview.BuildConfig;

public class BloomerManager extends ReportingSubsystem
{
	public BloomerManager(Context application)
	{
		super(application, "BloomerManager", "/phone.bloom?bloom");
	}

	public static final String BLOOMER_BLOOM = "bloomer.bloom";
    private NetConnection netConnection = NetConnection.getInstance(application);
	/**
	 * Stays -1 until a filter is parsed, and afterwards only rises, under the lock, to a strictly
	 * newer parsed version.
	 */
	private volatile long bloomerVersion = -1;
	/**
	 * The value -1 asks for whatever the server has, with no version check in requestBloomer.
	 */
	private volatile long requestedVersion = -1;
	/**
	 * Set once the startup file load has finished; until then onReceive drops intents and
	 * requestBloomer returns at once.
	 */
	private volatile boolean configured = false;
	/**
	 * While set, wantToSend asks for -1 and doSend skips its version check; any download attempt
	 * clears it.
	 */
	private boolean forceLoadBloomer = false;
	/**
	 * Together with the chunk count this gives a copy buffer of 1024 * 64 = 65536 bytes.
	 */
	private static final int OUTPUT_CHUNK_SIZE = 1024;
	private static final int OUTPUT_CHUNK_NUMBER = 64;

	public static interface BloomerUpdateListener
	{
		public void onBloomerUpdate();
	}
	private final Collection<BloomerUpdateListener> listeners =
			Collections.synchronizedCollection(new ArrayList<BloomerUpdateListener>());
	private WellknownManager wellknownManager;

	/**
	 * Filled only from the binary format, from the pairs that follow the version, and cleared on
	 * every binary load.
	 */
	private HashMap<String, String> phoneToProfile = new HashMap<String, String>();

	@Override
	protected void configure()
	{
		super.configure();

        // The file read and deserialization run off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!loadBloomer())
                {
                    // Set before requestBloomer, because requestBloomer does nothing while
                    // configured is false.
                    configured = true;
                    i("not loaded");
                    // Passing -1 skips the version check, and wantToSend then returns -1 because
                    // bloomerVersion is still -1.
                    requestBloomer(-1);
                }
                else
                {
                    configured = true;
                    notifyAllListeners();
                }
            }
        }).start();


	}

	
	@Override
	public void onReceive(ReceivingManager application, AppReceiver receiver, Intent intent)
	{
		if(configured)
			super.onReceive(application, receiver, intent);
	}

	private void notifyAllListeners()
	{
		// Iterating a synchronized collection needs its lock held; notifyListener only hands work
		// to execute, so the lock is held briefly.
		synchronized (listeners) {
			for (BloomerUpdateListener bloomerUpdateListener : listeners)
				notifyListener(bloomerUpdateListener);
		}
	}

	public boolean isBloomNull()
	{
		return bloomFilter == null;
	}

	public void addListener(BloomerUpdateListener listener)
	{
		listeners.add(listener);
		// A listener added after a filter already exists is notified at once rather than waiting
		// for the next update.
		if(bloomFilter != null)
			notifyListener(listener);
	}

	public void removeListener(BloomerUpdateListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Returns false while no filter is loaded, so no number is ruled out before the first load; it
	 * shares this object's lock with the filter swap.
	 */
	synchronized public boolean bloomerMightNotContain(String phoneNumber)
	{
		if(bloomFilter == null)
			return false;
		return !bloomFilter.mightContain(phoneNumber);
	}

	/**
	 * Loads bloomer from file if it exists
	 * @return true if the bloomer was loaded
	 */
	private boolean loadBloomer()
    {
		try
		{
			File bloomerFile = new File(application.getFilesDir(), BLOOMER_BLOOM);
			// A missing file, or an IOException from opening it, gives false, and configure then
			// starts a download.
			if (!bloomerFile.exists())
				return false;
			return loadBloomer(new FileInputStream(bloomerFile));
		}
		catch (IOException ignored)
		{
		}
		return false;
	}

	private boolean loadBloomer(InputStream source)
	{
		// The format chosen here must match the one doSend asks the server for, which depends on
		// the same flag.
		if (BuildConfig.SHOULD_READ_BLOOM_JSON)
			return loadJsonBloomer(source);
		try
		{
			// Expected layout inside the gzip stream: the serialized filter, a long version, an
			// int count, then that many pairs of UTF strings.
			GZIPInputStream in = new GZIPInputStream(source);
			ObjectInputStream ois = new ObjectInputStream(in);
			BloomFilter<String> readedFilter = (BloomFilter<String>)ois.readObject();
			// extract and load the Bloomer version
			long version = ois.readLong();
			// Errors in the map section are swallowed, so a stream that ends right after the
			// version still loads the filter.
			try {
				phoneToProfile.clear();
				for (int len = ois.readInt(); len != 0; len--) {
					String key = ois.readUTF();
					String val = ois.readUTF();
					phoneToProfile.put(key, val);
				}
			} catch (Exception ignored) {}
			ois.close();
			in.close();
			source.close();
			synchronized (this) {
				// An older or equal version leaves the current filter in place but still returns
				// true; for example, with 5 loaded, a forced download of 5 keeps the filter and
				// the file is rewritten.
				if (version > bloomerVersion) {
					bloomerVersion = version;
					bloomFilter = new BloomFilterBinary(readedFilter);
				}
			}
			return true;
		}
		catch (IOException e)
		{
			e(e);
		}
		catch (ClassNotFoundException e)
		{
			e(e);
		}
		catch (ClassCastException e)
		{
			e(e);
		} catch (Throwable t) {
			e(t);
		}
		return false;
	}

	private BloomFilterProxy bloomFilter;

	private boolean loadJsonBloomer(InputStream source) {
		if (source == null)
			return false;

		try {
			// The whole text is read into one string, with line breaks dropped, before JSON
			// parsing.
			BufferedReader r = new BufferedReader(new InputStreamReader(source));
			StringBuilder total = new StringBuilder();
			for (String line; (line = r.readLine()) != null; )
				total.append(line);
			source.close();
			JSONObject jsonObject = new JSONObject(total.toString());
			org.fenberex.callmyapp.hash.BloomFilter<String> bloomFilter = BloomFilterConverter.fromJson(jsonObject);
			// A missing "version" gives 0, which replaces the filter only while bloomerVersion is
			// still -1; once any versioned filter has loaded, such a file is ignored.
			long version = jsonObject.optLong("version", 0);
			synchronized (this) {
				if (version > bloomerVersion) {
					bloomerVersion = version;
					this.bloomFilter = new BloomFilterJson(bloomFilter);
				}
			}
			return true;
		} catch (IOException e) {
			BaseApplication.e("read bloomer exception: " + e);
		} catch (JSONException e) {
			BaseApplication.e("failed to form JSONObject for bloom filter " + e);
		}
		return false;
	}

	private void notifyListener(final BloomerUpdateListener bloomerUpdateListener)
	{
		// The callback runs through execute rather than directly on the thread that loaded the
		// filter.
		execute(new Runnable() {
			@Override
			public void run() {
				bloomerUpdateListener.onBloomerUpdate();
			}
		});
	}

	public void requestBloomer(final long bloomerVersion)
	{
		if(!configured)
			return;

		synchronized (this) {
			// A specific version is skipped if one at least as high is already requested, or if a
			// positive loaded version covers it; for example, with 7 loaded, asking for 7 returns
			// early, but asking for 8 proceeds.
			if (bloomerVersion != -1) {
				if (requestedVersion >= bloomerVersion || (this.bloomerVersion > 0 && this.bloomerVersion >= bloomerVersion)) {
					i("No need to update bloomer to " + bloomerVersion);
					return;
				}
			}
			requestedVersion = bloomerVersion;
		}
		// The download itself is started through the base class's tryReport.
		tryReport();
	}

	@Override
	protected boolean doSend(Object value) throws IOException {
		// The value comes from wantToSend: either the requested version, or -1 for a forced or
		// first load.
		long bloomerVersion = (Long)value;

		String uri;

		if (BuildConfig.SHOULD_READ_BLOOM_JSON)
			uri = "/phone.bloom?bloom&format=json";
		else
			uri = "/phone.bloom?bloom";

		i("Requesting update of bloomer to " + bloomerVersion);
		// A loaded positive version at or above the request counts as done unless forced; a filter
		// loaded with version 0 never passes this check, so it is always refetched.
		if(this.bloomerVersion > 0 && this.bloomerVersion >= bloomerVersion && !forceLoadBloomer) {
			i("No need to update bloomer to version " + bloomerVersion + " as current version is " + this.bloomerVersion);
			return true;
		}

		NetRequestData data = new NetRequestData(RequestMethod.GET, uri);
		data.setReportErrorIfServiceUnavailable(true);
		data.setParser(new StreamResponseParser());
		// The cast requires the stream parser to return an in-memory ByteArrayInputStream, which
		// also makes the mark and reset below possible.
		ByteArrayInputStream stream = (ByteArrayInputStream)netConnection.runSyncTask(data).getBody();

		// Had we failed to download bloomer
		if(stream == null)
		{
			i("Failed to download bloomer update");
			// The force flag is cleared even on failure, so a failed forced download is not
			// retried as forced.
			forceLoadBloomer = false;
			return false;
		}
		// Updated the bloomer hopefully successfully
		forceLoadBloomer = false;
		// On a ByteArrayInputStream the read limit is ignored, and mark records the start so reset
		// can rewind after parsing consumes the bytes.
		stream.mark(0);
		// Write file only if this one is valid
		if(!loadBloomer(stream)) {
			i("Failed to read loaded bloomer");
			return false;
		}
		stream.reset();
		File bloomerFile = new File(application.getFilesDir(), BLOOMER_BLOOM);
		try
		{
			FileOutputStream outputStream = new FileOutputStream(bloomerFile);
			byte[] buffer = new byte[OUTPUT_CHUNK_SIZE * OUTPUT_CHUNK_NUMBER];
			for (;;)
			{
				// read returns -1 at end of stream, which ends the loop; each pass writes up to
				// 65536 bytes.
				int n = stream.read(buffer, 0, buffer.length);
				if (n > 0)
					outputStream.write(buffer, 0, n);
				if (n < 0)
					break;
			}
			outputStream.close();
			i("Updated bloomer successfully saved: " + bloomerVersion);
		}
		catch (IOException e)
		{
			// A write failure is only logged; the new filter is already in memory, so listeners
			// are still notified and true is returned.
			e(e);
		}
		notifyAllListeners();

		return true;
	}

	@Override
	protected Object wantToSend() {
		// Outside the client scope nothing is offered for sending, whatever was requested.
		if (!ConfigurationDataManager.isClientInScope(application))
			return null;
		if (forceLoadBloomer)
			return -1L;
		// Sends the requested version when nothing is loaded yet or when a newer one was asked
		// for; otherwise returns null.
		if (bloomerVersion == -1 || requestedVersion > bloomerVersion)
			return requestedVersion;
		return null;
	}

	public void forceDownloadBloomer()
	{
		// Unlike requestBloomer, this does not wait for configured.
		forceLoadBloomer = true;
		tryReport();
	}
}
