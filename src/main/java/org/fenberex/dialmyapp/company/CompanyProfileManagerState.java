/*
 * Keeps the in-memory company profiles and a phone-number index that points each number at a
 * profile name, restores both from a saved JSON snapshot, and merges server updates into them.
 * Each update is first parsed into a fresh scratch instance by loadUpdateFromJson. commitUpdate
 * then merges that instance into this one: per company it prefetches URLs, moves phone entries and
 * writes the profile file, and when a shared counter reaches zero it saves the snapshot, syncs
 * contacts and sends the notification. A value in phones is a profile-name String, a LinkedList of
 * callbacks waiting for a server answer, or the NONE marker, and getPhone and the server requests
 * move entries between these with compare-and-replace calls. A preference chooses whether updates
 * come from a CDN index fetched in portions or from the older POST sync endpoint.
 */
package org.fenberex.dialmyapp.company;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.netconnection.responseparsers.JsonResponseParser;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetConnectionCallback;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.webview.BuildConfig;

class CompanyProfileManagerState {
	private static final String NAME = "CompanyProfileManagerState";
	/**
	 * Marker value for phones; getPhone and getPhoneWithoutServerCall return null for it at once,
	 * without asking the server.
	 */
	private static final Object NONE = new Object();
	/**
	 * 60 * 60 * 1000 * 23 = 82,800,000 ms, which still fits in an int before the cast to long.
	 */
	public static final Long DEFAULT_UPDATE_PERIOD = (long) (60 * 60 * 1000 * 23); //23h
	/**
	 * Mask that turns a signed digest byte into its unsigned value 0..255 before it is converted
	 * to hex.
	 */
	private static final int FF_VALUE = 255;
	private static final int DEFAULT_DELAY_REQUEST_UPDATE = 20;
	private static final String KEY_DEFAULT_DELAY_REQUEST_UPDATE_CPMS = "KEY_DEFAULT_DELAY_REQUEST_UPDATE_CPMS";

	/**
	 * Highest sync version seen. createUpdateRequestJson sends it as "sync-since" and save writes
	 * it. Loads only raise it; a commit replaces it with any positive version the update carries.
	 */
	long version;

	/**
	 * Keyed by each profile's own getName() result, not by the raw "profile" string in the JSON,
	 * so a name the profile rewrites or rejects (null) decides the key.
	 */
	private final ConcurrentHashMap<String, CompanyProfile> companies = new ConcurrentHashMap<String, CompanyProfile>();
	/**
	 * The value is a profile name once the number is resolved, a LinkedList of callbacks while a
	 * server lookup is pending, or NONE.
	 */
	private final ConcurrentHashMap<String, Object>         phones    = new ConcurrentHashMap<String, Object>();

	private final CompanyProfileManager manager;

	CompanyProfileManagerState(CompanyProfileManager manager) {
		this.manager = manager;
	}

	/**
	 * A parse error clears companies and returns false; phones and version keep their previous
	 * contents.
	 */
	boolean loadFromString(String s, final ITypedCallback<String> whenCommitted) {
		try {
			return loadFromJson(new JSONObject(s), whenCommitted);
		} catch (JSONException e) {
			companies.clear();
			return false;
		}
	}

	public static final String FORMAT  = "format";
	public static final String VERSION = "version";

	public static final String BLOOMER = "bloomer";

	/**
	 * format 0, which is also the value when the key is missing because optInt defaults to 0, goes
	 * through a scratch instance and commitUpdate, so it saves, prefetches and notifies. Formats 2
	 * and 3 write straight into this instance with none of that. Any other format throws
	 * IllegalStateException, which loadFromString does not catch.
	 */
	private boolean loadFromJson(JSONObject json, final ITypedCallback<String> whenCommitted) throws JSONException {
		final JSONArray profiles = json.optJSONArray("profiles");

		if (profiles != null) {
			final int len = profiles.length();
			int format = json.optInt(FORMAT);

			if (format == 0) {
				CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
				boolean success = update.loadUpdateFromJson(json);

				if (success) {
					commitUpdate(update, false, false, false, whenCommitted);
					return success;
				}
			}
			else if (format == 2) {
				// Each entry passes through getProfileDataToUse and a null result is skipped;
				// profiles get no logo, and a missing entry version falls back to this.version.
				for (int i = 0; i != len; ++i) {
					JSONObject obj = getProfileDataToUse(profiles.optJSONObject(i));
					if(null != obj) {
						final String name = obj.optString("profile");
						if (name != null) {
							CompanyProfile cp = new CompanyProfile(manager, name, null, obj.optLong("version", version));
							final String realName = cp.getName();
							if (realName != null) {
								companies.put(realName, cp);
							}
						}
					}
				}
			}
			else if (format == 3) {
				// The shape that save writes: name, logo, version and search title for each
				// profile, plus a flat phones object.
				for (int i = 0; i != len; ++i) {
					JSONObject item = profiles.optJSONObject(i);
					if (item != null) {
						final String name = item.optString("profile");
						final String logo = item.optString("logo");
						final String searchTitle = item.optString("search-title", null);
						if (name != null) {
							final CompanyProfile cp = new CompanyProfile(manager, name, logo, item.optLong("version", version));
							final String realName = cp.getName();
							cp.setSearchTitle(searchTitle);
							if (realName != null) {
								companies.put(realName, cp);
							}
						}
					}
				}

				// save stores only resolved String entries, so every restored phone value here is
				// a profile name.
				JSONObject phones = json.optJSONObject("phones");
				if(phones != null) {
					for (Iterator<String> it = phones.keys(); it.hasNext();) {
						final String number = it.next();
						final String name = phones.optString(number);
						this.phones.put(number, name);
					}
				}
			}
			else throw new IllegalStateException();
		}

		// The version only moves up: stored 5 with json version 3 stays 5, while json version 8
		// makes it 8.
		if (this.version < json.optLong(VERSION, version)) {
			this.version = json.optLong(VERSION, version);
		}

		// Sent on every successful load; a missing "bloomer" key passes 0.
		manager.bloomerManager.requestBloomer(json.optLong(BLOOMER));

		return true;
	}

	/**
	 * update is a scratch instance filled by loadUpdateFromJson. addressBookRequest suppresses the
	 * contact sync, and predefined skips the network prefetch so each company is merged at once.
	 * whenCommitted receives the newline-separated names after the save.
	 */
	void commitUpdate(
			final CompanyProfileManagerState update, final boolean addressBookRequest,
            boolean skipRequestingBloomer, boolean predefined, final ITypedCallback<String> whenCommitted
	) {
		// Collects waiter callbacks and the notification while the companies are merged, and runs
		// them only after the save, so no waiter sees a half-merged state.
		final LinkedList<Runnable> postCommitQueue = new LinkedList<Runnable>();

		for(Map.Entry<String, CompanyProfile> e: update.companies.entrySet()) {
			CompanyProfile p = e.getValue();
			manager.i("Got update: " + p.getName() + " " + p.getVersion());
		}

		// Runs once, when the last company's afterPrefetch drops the counter to zero, or right
		// away for an empty update.
		final ITypedCallback<Void> whenAllLoaded = new ITypedCallback<Void>() {
            @Override
            public void onSucceed(Void data) {
                manager.i("update.version=" + update.version);
                // The scratch instance starts at 0 and only takes a version from its JSON, so 0
                // means the update carried none and the current version is kept.
                if (update.version > 0) {
                    version = update.version;
                }
                // The snapshot is written before any waiter or listener runs, so they can rely on
                // the stored state matching memory.
                save();

                // Builds the list of names, for example "A\nB\n" for two companies; it is used for
                // the sync, the notification and whenCommitted.
                String updatedProfiles = "";
                for (CompanyProfile profile : update.companies.values()) {
                    updatedProfiles += profile.getName() + "\n";
                }

                // The contact sync is posted to the manager's executor, so it runs after this
                // method returns rather than inside the commit.
                if (!addressBookRequest) {
                    final String updatedProfilesForSync = updatedProfiles;
                    manager.execute(new Runnable() {
                        @Override
                        public void run() {
                            manager.syncContacts(updatedProfilesForSync, false);
                        }
                    });
                }

                final String finalUpdatedProfiles = updatedProfiles;
                // Added last, so the phone waiters queued by afterPrefetch run before listeners
                // hear about the update.
                postCommitQueue.add(new Runnable() {
                    @Override
                    public void run() {
                        manager.i(finalUpdatedProfiles);
                        manager.notifyUpdate(finalUpdatedProfiles);
                    }
                });

                for (Runnable r : postCommitQueue) {
                    r.run();
                }

                whenCommitted.onSucceed(updatedProfiles);
            }
        };

		// Counts the companies still to finish; an empty update is committed at once.
		final AtomicInteger counter = new AtomicInteger(update.companies.entrySet().size());
		if (update.companies.isEmpty()) whenAllLoaded.onSucceed(null);

		// Every company's prefetch is started in this loop; the completions may arrive on other
		// threads and in any order.
		for (Map.Entry<String, CompanyProfile> e : update.companies.entrySet()) {
			final CompanyProfile toUpdateCompanyProfile = e.getValue();
			final String name = toUpdateCompanyProfile.getName();
			manager.i("processing company" + name);
			// old company profile, it will be removed now
			final CompanyProfile companyProfile = companies.get(name);

			// The same JSON drives the prefetch list and is the content written to the per-company
			// file.
			final JSONObject json = toUpdateCompanyProfile.getJSON();

			HashSet<String> prefetchURLs = new HashSet<String>();
			final String appRoot = toUpdateCompanyProfile.getAppRoot();
			if (appRoot != null) {
				appRoot.startsWith("zip://");
			}

			// Each entry of "prefetch" becomes a URL, and the HashSet drops duplicates before
			// prefetchAll receives them.
			JSONArray prefetch = json.optJSONArray("prefetch");
			if (prefetch != null) {
				for (int i = 0, len = prefetch.length(); i != len; ++i) {
					prefetchURLs.add(prefetch.optString(i));
				}
			}

			toUpdateCompanyProfile.getProfileView();

			// Only this one profile name also prefetches its "inbox-view" page, resolved to a full
			// URL by getFullUrl.
			if("SUNY".equals(name)) {
				final String inboxView = json.optString("inbox-view", null);
				if (!TextUtils.isEmpty(inboxView)) {
					prefetchURLs.add(toUpdateCompanyProfile.getFullUrl(inboxView));
				}
			}

			// Runs once per company after its prefetch finishes, or at once when predefined, and
			// performs the real merge for that company.
			final ITypedCallback<Void> afterPrefetch = new ITypedCallback<Void>() {
                @Override
                public void onSucceed(Void data) {
                    // The old profile's numbers are removed first, so a number the new version
                    // drops no longer resolves. Any waiters parked under such a number are queued
                    // rather than answered here.
                    if (companyProfile != null) {
                        for (CompanyPhone phone : companyProfile.getPhones()) {
                            final String number = phone.getPhone();
                            if (number != null) {
                                Object callback = phones.remove(number);
                                if (callback instanceof LinkedList<?>) {
                                    LinkedList<ITypedCallback<CompanyPhone>> cbs = (LinkedList<ITypedCallback<CompanyPhone>>) callback;
                                    for (final ITypedCallback<CompanyPhone> cb : cbs) {
                                        postCommitQueue.add(new Runnable() {
                                            @Override
                                            public void run() {
                                                // getPhone runs when the queue is drained, after
                                                // every company is merged, so the waiter sees the
                                                // final mapping and not this intermediate one.
                                                cb.onSucceed(CompanyProfileManagerState.this.getPhone(number));
                                            }
                                        });
                                    }
                                }
                                manager.i("removed companyies phone " + name + " phoneNumber=" + number);
                            }
                        }
                    }

                    // A disabled profile is removed and counts as done like any other.
                    if (toUpdateCompanyProfile.getJSON().optBoolean("disabled", false)) {
                        companies.remove(name);
                        manager.i("removed company " + name + " because of disabled");

                        if (counter.decrementAndGet() == 0) whenAllLoaded.onSucceed(null);
                        return;
                    }

                    // Adding new company CompanyProfile
                    for (final CompanyPhone phone : toUpdateCompanyProfile.getPhones()) {
                        final String number = phone.getPhone();
                        if (number != null) {
                            // put replaces a pending waiter list with the name, so the waiters it
                            // displaces are queued and answered after the commit.
                            Object callback = phones.put(number, name);
                            if (callback instanceof LinkedList<?>) {
                                LinkedList<ITypedCallback<CompanyPhone>> cbs = (LinkedList<ITypedCallback<CompanyPhone>>) callback;
                                for (final ITypedCallback<CompanyPhone> cb : cbs) {
                                    postCommitQueue.add(new Runnable() {
                                        @Override
                                        public void run() {
                                            cb.onSucceed(CompanyProfileManagerState.this.getPhone(number));
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // The full profile JSON goes to the company's file, and the cache entry is
                    // dropped so the next read loads the new file.
                    File f = manager.getCompanyFileV1(name);
                    manager.save(f, json);
                    manager.profileCacheLong.remove(name);

                    // putting company profile to companies map
                    companies.put(name, new CompanyProfile(manager, name, toUpdateCompanyProfile.getLogo(), toUpdateCompanyProfile.getVersion()));
                    manager.i("added to companies =" + name);

                    // If this was last company profile we are checked
                    if (counter.decrementAndGet() == 0) {
                        manager.i("Execute when all loaded");
                        whenAllLoaded.onSucceed(null);
                    }

                }
            };

			// With predefined set there is no network step and the merge runs synchronously inside
			// this loop.
			if(predefined) {
				afterPrefetch.onSucceed(null);
				continue;
			}

			// prefetchAll calls afterPrefetch when the URLs are done.
			manager.prefetchManager.prefetchAll(prefetchURLs, afterPrefetch);
		}
	}

	/**
	 * Accepts either a "profiles" array or a single profile object at the top level, and builds
	 * each entry as an UpdatedCompanyProfile from its whole JSON. Every path that does not throw
	 * returns true.
	 */
	boolean loadUpdateFromJson(JSONObject json) throws JSONException {
		JSONArray profiles = json.optJSONArray("profiles");

		if (profiles != null) {
			for (int i = 0, len = profiles.length(); i != len; ++i) {
				JSONObject obj = getProfileDataToUse(profiles.optJSONObject(i));
				if (obj == null) continue;
				String name = obj.optString("profile");

				if (name != null) {
					UpdatedCompanyProfile cp = new UpdatedCompanyProfile(manager, obj, version);

					name = cp.getName();
					if (name != null) {
						companies.put(name, cp);
					}
				}
			}
		} else {
			// Single-profile form, as sent by the phone.check answers and by the wrapped profile
			// in requestProfileFromJSON.
			String name = json.optString("profile");
			if (name != null) {
				UpdatedCompanyProfile cp = new UpdatedCompanyProfile(manager, json, version);

				name = cp.getName();
				if (name != null) {
					companies.put(name, cp);
				}
			}
		}

		// Same upward-only rule as in loadFromJson; the scratch instance starts at 0, so any
		// positive version is taken.
		if (version < json.optLong(VERSION, version)) {
			version = json.optLong(VERSION, version);
		}
		manager.bloomerManager.requestBloomer(json.optLong(BLOOMER));

		return true;
	}

	boolean load(String s) {
		// The NOOP callback makes the commit's final onSucceed a no-op.
		return load(s, ITypedCallback.NOOP);
	}

	boolean load(String s, final ITypedCallback<String> whenCommitted) {
		return loadFromString(s, whenCommitted);
	}

	void getProfile(final String name, final ITypedCallback<CompanyProfile> callback) {
		getProfile(name, false, callback);
	}

	/**
	 * A cached profile is answered synchronously. Otherwise a CDN refresh that includes this name,
	 * or an old-style update, runs first, and callback gets companies.get(name), which may still
	 * be null. The update wrapper overrides only onSucceed, so an error from update, for example
	 * "Period not passed", does not reach callback through it. forceShowProfile asks phone.check
	 * directly instead.
	 */
	void getProfile(final String name, boolean forceShowProfile, final ITypedCallback<CompanyProfile> callback) {
		CompanyProfile cp = companies.get(name);
		if (cp != null) {
			callback.onSucceed(cp);
			return;
		}

		if (!forceShowProfile) {
			// The stored preference wins; the BuildConfig flag is only the default when nothing is
			// stored.
			boolean useProfilesFromCDN = manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN);
			if (useProfilesFromCDN) {
				List<String> extraProfilesToLoad = new ArrayList<String>();
				extraProfilesToLoad.add(name);
				updateFullCDN(new ITypedCallback<String>() {
                    @Override
                    public void onSucceed(String data) {
                        callback.onSucceed(companies.get(name));
                    }
                }, false, false, false, extraProfilesToLoad);
			}
			else {
				update(new ITypedCallback<String>() {
					@Override
					public void onSucceed(String data) {
						callback.onSucceed(companies.get(name));
					}
				}, false, false, false);
			}
		} else {
			requestProfileFromServer(name, new ITypedCallback<CompanyProfile>() {
				@Override
				public void onSucceed(CompanyProfile data) {
					callback.onSucceed(data);
				}

				@Override
				public void onError(int code, String message) {
					callback.onError(code, message);
				}
			});
		}
	}

	/**
	 * Looks only at memory and never contacts the server.
	 */
	CompanyProfile getProfile(final String name) {
		return companies.get(name);
	}

	/**
	 * Scans the named profile's phones for an exact string match. ifFoundLater is called
	 * synchronously with the result even when it is null.
	 */
	private CompanyPhone getPhoneInner(final String name, String phone, ITypedCallback<CompanyPhone> ifFoundLater) {
		CompanyProfile cp = getProfile(name);

		CompanyPhone result = null;

		if (cp != null) {
			for (CompanyPhone cpp : cp.getPhones()) {
				if (phone.equals(cpp.getPhone())) {
					result = cpp;
					break;
				}
			}
		}

		if (ifFoundLater != null) {
			ifFoundLater.onSucceed(result);
		}

		return result;
	}

	/**
	 * Without a callback, a lookup that reaches the server still starts the request, but this
	 * caller only ever gets the immediate return value.
	 */
	public CompanyPhone getPhone(final String phone) {
		manager.i("getPhone phone="+phone+" callback null");
		return getPhone(phone, null);
	}

	@SuppressWarnings("unchecked")
	public CompanyPhone getPhone(final String phone, ITypedCallback<CompanyPhone> ifFoundLater) {

		manager.i("getPhone="+phone);
		manager.i("phones list START");
		// Logs every entry of the map on each call, so the cost grows with the number of phones.
		for (Map.Entry<String, Object> entry : phones.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			manager.i("key = " + key);
			manager.i("value = " + value);

		}
		manager.i("phones list END");

		// Loops only when another thread changed the entry between the read and a
		// compare-and-replace; each pass starts again from a fresh read.
		while (true) {
			Object result = phones.get(phone);

			manager.i("phones.get(phone)-> result = " + result);

			if (result == null) {
				manager.i("phones.get(phone)-> result == null START");
				// A bloom-filter miss means the number cannot be known, so no request is made.
				if (manager.bloomerManager.bloomerMightNotContain(phone)) {

					manager.i("bloomerManager.bloomerMightNotContain(phone) == true, ifFoundLater = " + ifFoundLater);
					if(ifFoundLater != null) {
						ifFoundLater.onSucceed(null);
					}
					break;
				}

				LinkedList<ITypedCallback<CompanyPhone>> callbacks = new LinkedList<ITypedCallback<CompanyPhone>>();
				if (ifFoundLater != null) {
					callbacks.add(ifFoundLater);
				}

				// putIfAbsent makes exactly one caller the one that starts the request. A caller
				// that loses the race loops, sees the list, and joins it instead.
				Object ifAbsent = phones.putIfAbsent(phone, callbacks);
				manager.i("ifAbsent = " + ifAbsent);

				if (ifAbsent == null) {
					requestPhoneFromServer(phone);
					break;
				}
				manager.i("phones.get(phone)-> result == null END");
			}
			else {
				manager.i("phones.get(phone)-> result != null START");
				if(result == NONE) {
					manager.i("phones.get(phone)-> result == NONE");
					return null;
				}

				if (result instanceof LinkedList) {
					manager.i("phones.get(phone)-> (result instanceof LinkedList)==true");
					if (ifFoundLater != null) {
						LinkedList<ITypedCallback<CompanyPhone>> c1 = (LinkedList<ITypedCallback<CompanyPhone>>) result;
						// The stored list is never changed in place. A copy plus replace(phone,
						// c1, c2) fails if another thread swapped the entry meanwhile, and the
						// loop then retries.
						LinkedList<ITypedCallback<CompanyPhone>> c2 = new LinkedList<ITypedCallback<CompanyPhone>>();
						c2.addAll(c1);
						c2.add(ifFoundLater);
						manager.i("phones.get(phone)-> before phones.replace");
						if (!phones.replace(phone, c1, c2)) {
							manager.i("phones.get(phone)-> before phones.replace -> continue");
							continue;
						}
					}
					// The caller gets null now; a registered callback is answered when the request
					// finishes or the entry is resolved by a commit.
					manager.i("phones.get(phone)-> return null");
					break;
				}
				manager.i("phones.get(phone)-> after (result instanceof LinkedList)");
				String name = (String) result;

				// The number maps to an unknown company. The server is queried again, with the
				// pending list in the name's place so that ifFoundLater hears the answer.
				if (getProfile(name) == null) {
					manager.i("phones.get(phone)-> getProfile((String) result) == null");
					LinkedList<ITypedCallback<CompanyPhone>> callbacks = new LinkedList<ITypedCallback<CompanyPhone>>();
					if (ifFoundLater != null) {
						callbacks.add(ifFoundLater);
					}
					if (!phones.replace(phone, result, callbacks)) {
						continue;
					}
					requestPhoneFromServer(phone);
					break;
				}

				manager.i("phones.get(phone)-> result != null END, before getPhoneInner()");
				return getPhoneInner(name, phone, ifFoundLater);
			}
		}

		return null;
	}

	/**
	 * No side effects: absent, NONE and pending entries all give null, and no request is started.
	 */
	public CompanyPhone getPhoneWithoutServerCall(final String phone) {
		Object result = phones.get(phone);
		if(result == null) return null;
		if(result == NONE) return null;
		if (result instanceof LinkedList) {
			return null;
		}
		String name = (String) result;

		return getPhoneInner(name, phone, null);
	}

	/**
	 * Runs on the manager's executor and sends the URL-encoded name to phone.check. The answer is
	 * loaded into a scratch instance and committed before r is called, and any failure reaches
	 * r.onError.
	 */
	private void requestProfileFromServer(final String name, final ITypedCallback<CompanyProfile> r) {
		manager.i("requesting profile" + name);
		manager.execute(new Runnable() {
			@Override
			public void run() {
				String url = "/phone.check?profile=" + URLEncoder.encode(name);
				manager.i("checking " + name);

				manager.i("start downloadUrl for profile " + name);
				NetRequestData urlData = new NetRequestData(RequestMethod.GET, url);
				urlData.setReportErrorIfServiceUnavailable(false);
				urlData.setParser(new JsonResponseParser());

				// runSyncTask blocks the executor thread until the answer or failure arrives.
				NetResponseData nrd = manager.netConnection.runSyncTask(urlData);

				JSONObject json = (JSONObject) nrd.getBody();
				manager.i("end downloadUrl for profile " + name);

				if(json != null) {
					CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
					try {
						boolean success = update.loadUpdateFromJson(json);
						if (success) {
							commitUpdate(update, false, false, false, new ITypedCallback() {
								@Override
								public void onSucceed(Object data) {
									// When the name did not resolve as a profile, it is retried as
									// a phone number; r hears an error if that lookup also fails.
									if(getProfile(name) == null){
										CompanyPhone p = getPhone(name);
										if(p != null) r.onSucceed(p.companyProfile);
										else r.onError(0, "unknown profile " + name);
									} else r.onSucceed(getProfile(name));

									manager.i("successfully processed " + name);
									// Done after the commit, so the next read of this profile goes
									// to its freshly written file.
									manager.profileCacheLong.remove(name);
								}
							});
						} else {
							manager.i("failed to parse loaded " + name);
							r.onError(0, "failed to parse " + name);
						}
					} catch (JSONException e) {
						manager.e(e);
						r.onError(0, e.toString());
					}
				}
				else {
					manager.e("failed to load " + name);
					r.onError(0, "failed to load " + name);
				}

				manager.i("done with " + name);
			}
		});
	}

	/**
	 * The profile name comes from the "profile" query parameter of the URL, else from the profile
	 * data, which is read from the "profile" key of the response.
	 */
	public void requestProfileFromJSON(final String urlPath, final ITypedCallback<CompanyProfile> r) {
		manager.i("requesting profile from url:" + urlPath);

		// A URL without a "profile" query parameter leaves name null; the log and error messages
		// then show null.
		final Uri u = Uri.parse(urlPath);
		final String name = u.getQueryParameter("profile");

		manager.execute(new Runnable() {
			@Override
			public void run() {
				manager.i("checking " + name);

				manager.i("start downloadUrl for profile " + name);
				NetRequestData urlData = new NetRequestData(RequestMethod.GET, urlPath);
				urlData.setReportErrorIfServiceUnavailable(false);
				urlData.setParser(new JsonResponseParser());

				NetResponseData nrd = manager.netConnection.runSyncTask(urlData);

				JSONObject json = (JSONObject) nrd.getBody();
				manager.i("end downloadUrl for profile " + name);

				if(json != null) {
					// The profile must be nested under a "profile" object in the response; without
					// it r gets "no profile in" plus the URL.
					JSONObject jsonProfile = json.optJSONObject("profile");
					if(jsonProfile != null) {
						CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
						try {
							// Only the inner object is passed, so loadUpdateFromJson takes the
							// single-profile branch unless that object has its own "profiles"
							// array.
							boolean success = update.loadUpdateFromJson(jsonProfile);
							if (success) {
								commitUpdate(update, false, false, false, new ITypedCallback() {
									@Override
									public void onSucceed(Object data) {
										String profileName = name != null ? name : jsonProfile.optString("profile");
										if (getProfile(profileName) == null) {
											CompanyPhone p = getPhone(profileName);
											if (p != null) r.onSucceed(p.companyProfile);
											else r.onError(0, "unknown profile " + profileName);
										} else r.onSucceed(getProfile(profileName));

										manager.i("successfully processed " + profileName);
										manager.profileCacheLong.remove(profileName);
									}
								});
							} else {
								manager.i("failed to parse loaded " + name);
								r.onError(0, "failed to parse " + name);
							}
						} catch (JSONException e) {
							manager.e(e);
							r.onError(0, e.toString());
						}
					} else r.onError(0, "no profile in " + urlPath);
				}
				else {
					manager.e("failed to load " + name);
					r.onError(0, "failed to load " + name);
				}

				manager.i("done with " + name);
			}
		});
	}

	private void requestPhoneFromServer(final String phone) {
		requestPhoneFromServer(phone, 0);
	}

	/**
	 * The number is sent as its SHA-256 hex string in the profile parameter. An empty or
	 * unparsable answer is retried up to three more times, with delays of 1, 51, 101 and 151 ms.
	 * After the fourth failure the waiters are released with null.
	 */
	private void requestPhoneFromServer(final String phone, final int repeated) {
		final String hash = sha256String(phone);

		manager.i("requesting " + phone);
		// The delay is repeated * 50 + 1 ms; for example, the second retry (repeated = 2) waits
		// 101 ms.
		manager.executeDelayed(new Runnable() {
			@Override
			public void run() {
				String url = "/phone.check?profile=" + URLEncoder.encode(hash);
				manager.i("checking " + phone);

				manager.i("start downloadUrl for phone number " + phone);
				NetRequestData urlData = new NetRequestData(RequestMethod.GET, url);
				urlData.setReportErrorIfServiceUnavailable(false);
				urlData.setParser(new JsonResponseParser());

				NetResponseData nrd = manager.netConnection.runSyncTask(urlData);

				JSONObject json = (JSONObject) nrd.getBody();
				manager.i("end downloadUrl for phone number " + phone);

				if(json != null) {
					CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
					try {
						boolean success = update.loadUpdateFromJson(json);
						if (success) {
							commitUpdate(update, false, false, false, new ITypedCallback() {
								@Override
								public void onSucceed(Object data) {
									manager.i("successfully processed " + phone);
									// An answer that maps no company to the number leaves its
									// waiters parked: they hear null and the number is asked anew.
									if (phones.get(phone) instanceof LinkedList) {
										removeAndForgetPending(phone);
									}
								}
							});
						} else {
							manager.i("failed to parse loaded " + phone);
						}
					} catch (JSONException e1) {
						manager.e(e1);
						// Each retry schedules a new task with the raised count; the parked waiter
						// list stays in place across retries.
						if (repeated < 3) {
							requestPhoneFromServer(phone, repeated + 1);
						} else {
							removeAndForgetPending(phone);
						}
					}
				} else {
					manager.e("failed to load " + phone);
					if (repeated < 3) {
						requestPhoneFromServer(phone, repeated + 1);
					} else {
						removeAndForgetPending(phone);
					}
				}
				manager.i("done with " + phone);
			}
		}, repeated*50 + 1, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("unchecked")
	private void removeAndForgetPending(String phone) {
		Object callbacks = phones.remove(phone);
		if (callbacks instanceof LinkedList) {
			for (ITypedCallback<CompanyPhone> cc : (LinkedList<ITypedCallback<CompanyPhone>>) callbacks) {
				cc.onSucceed(null);
			}
		}
	}

	/**
	 * Without SHA-256 available the raw input is returned. The bytes use the platform default
	 * charset. Each byte becomes Integer.toHexString of its unsigned value, so 0x3f gives "3f" and
	 * 0x0a gives "a". Any change to this form changes every value sent to phone.check.
	 */
	private String sha256String(String s) {
		MessageDigest MD;
		try {
			MD = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return s;
		}
		MD.update(s.getBytes());
		byte[] messageDigest = MD.digest();
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < messageDigest.length; i++) {
			String h = Integer.toHexString(FF_VALUE & messageDigest[i]);
			hexString.append(h);
		}
		return hexString.toString();
	}

	/**
	 * Writes the state in format 3, the shape loadFromJson reads back, and prefixes the file
	 * content with "v1_" around BaseApplication.encode of the indented JSON. I/O and JSON errors
	 * are dropped without a log, so a failed save leaves the earlier file.
	 */
	protected void save() {
		manager.i("Saving configuration,version=" + version);
		try {

			JSONObject json = new JSONObject();
			JSONArray profiles = new JSONArray();
			for (CompanyProfile cp : companies.values()) {
				JSONObject item = new JSONObject();
				item.put("profile", cp.getName());
				item.put("logo", cp.getLogo());
				item.put("version", cp.getVersion());
				item.put("search-title", cp.getSearchTitle());
				profiles.put(item);
			}
			json.put("profiles", profiles);

			JSONObject phones = new JSONObject();
			for (Map.Entry<String, Object> e : this.phones.entrySet()) {
				// Pending lists and the NONE marker are left out, so a restored state never
				// contains waiters from an earlier run.
				if (e.getValue() instanceof String) {
					phones.put(e.getKey(), e.getValue());
				}
			}
			json.put("phones", phones);

			json.put(FORMAT, 3);
			json.put(VERSION, version);

			String data = json.toString(2);

			File f = CompanyProfileManager.getAddressBookFile(manager.application);
			try {
				FileOutputStream fos = new FileOutputStream(f);
				PrintWriter pw = new PrintWriter(fos);
				pw.print("v1_" + BaseApplication.encode(data));
				pw.flush();
				pw.close();
				fos.flush();
				fos.close();
				manager.i("address_book stored " + json);
			} catch (IOException e) {
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * A live view of the map rather than a copy: size and iteration follow later changes, with
	 * ConcurrentHashMap's weakly consistent iteration.
	 */
	public Collection<CompanyProfile> getCompanies() {
		return new AbstractCollection<CompanyProfile>() {
			@Override
			public Iterator<CompanyProfile> iterator() {
				return companies.values().iterator();
			}

			@Override
			public int size() {
				return companies.size();
			}
		};
	}

	@SuppressWarnings("unused")
	public ConcurrentHashMap<String, Object> getPhones() {
		return phones;
	}

	public static final String PROFILE_UPDATE_REQUEST = "profile update request";
	public static final String PROFILE_UPDATE_REQUEST_DONE = "profile update request done";

	/**
	 * Runs a non-full update on the executor, framed by debug broadcasts whose texts equal
	 * PROFILE_UPDATE_REQUEST and PROFILE_UPDATE_REQUEST_DONE. The done broadcast is sent only on
	 * success.
	 */
	public void requestUpdate(final boolean forceUpdate) {
		manager.execute(new Runnable() {
			@Override
			public void run() {
				final BaseApplication app = manager.application;
				app.debugBroadcast("profile update request");
				update(new ITypedCallback<String>() {
					@Override
					public void onSucceed(String data) {
						app.debugBroadcast("profile update request done");
					}
				}, false, false, forceUpdate);
			}
		});
	}

	private static final String ETAG_KEY = "DMA_PROFILES_ETAG_KEY";
	private static final String ETAG_VALUE = "DMA_PROFILES_ETAG_VALUE";

    private static final int DMA_CDN_UPDATE_PROFILE_PORTION_SIZE = 20;

	/**
	 * Passes when the elapsed time is at least coefficient times period. With the defaults, 0.9 ×
	 * 82,800,000 = 74,520,000 ms, or 20.7 h. With no stored timestamp the stored value is 0, so
	 * the first check always passes.
	 */
	protected boolean updatePeriodPassed() {
        final float periodCoef = manager.application.getPreferences().getFloat(
                KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS, DEFAULT_PASSED_PERIOD_COEF);

        return (System.currentTimeMillis() - manager.application.getPreferences().getLong(NAME
                + "_lastUpdate", 0L)) >= (long) (periodCoef * getConfiguredUpdatePeriod());
	}

	private static final float DEFAULT_PASSED_PERIOD_COEF = 0.9f;

    /**
     * Called before the request is sent, so a failed update still waits out a full period unless
     * forced.
     */
    private void storeLastUpdate() {
        manager.application.getPreferences().putLong(NAME + "_lastUpdate",
				System.currentTimeMillis());
	}

	/**
	 * A period stored under this preference key replaces the 23 h default.
	 */
	protected Long getConfiguredUpdatePeriod() {
		return manager.application.getPreferences().getLong(
                "UPDATE_INTERVAL_FROM_SERVER_CompanyProfileManagerState", DEFAULT_UPDATE_PERIOD);
	}

	private static final String KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS = "KEY_DEFAULT_PASSED_PERIOD_COEF_CPMS";

	/**
	 * Same as the full form with isUDMRequest false.
	 */
	public synchronized void update(
            final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
            boolean forceUpdate, boolean full,
            String... pfs
    ) {
		update(resultCallback, addressBookRequest, forceUpdate, false, full, pfs);
	}

	/**
	 * Either flag, isUDMRequest or forceUpdate, skips the period check. The preference then
	 * chooses the CDN path, which passes pfs as the extra profiles to load, or the old POST path,
	 * which puts pfs into the query.
	 */
	public synchronized void update(
			final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
            boolean forceUpdate,
            boolean isUDMRequest, boolean full,
            String... pfs
    ) {
		if(!isUDMRequest && !forceUpdate && !updatePeriodPassed()) {
			resultCallback.onError(0, "Period not passed");
            return;
		}
		// Stored before the request so that overlapping calls on this instance also see the period
		// as started.
		storeLastUpdate();

		if (manager.application.getPreferences().getBoolean("DMA_USE_PROFILES_FROM_CDN", BuildConfig.USE_PROFILES_FROM_CDN)) {
			updateFullCDN(resultCallback, addressBookRequest, forceUpdate, full, Arrays.asList(pfs));
		} else {
			JSONObject jsonObject = createUpdateRequestJson(pfs, forceUpdate);
			BaseApplication.i("jsonObject for update profiles: " + jsonObject);

			updateOld(resultCallback, addressBookRequest, forceUpdate, isUDMRequest, jsonObject, pfs);
		}
	}

	/**
	 * Runs synchronously on the calling thread, including the blocking wait inside each portion.
	 * The index request is conditional on the stored ETag, and a 304 answer reuses the cached
	 * body. Errors reach resultCallback.onError with -1 for no response, -2 for a 304 without a
	 * cached body, and 0 otherwise.
	 */
	public synchronized void updateFullCDN(
			final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
			boolean forceUpdate, boolean full,
			List<String> extraProfilesToLoad
	) {

		// The suffix is stripped from the API host before it is sent as the host parameter.
		String apiHost = RestClientConfiguration.getAPIServerHost(manager.application.getPreferences(), "phone_address");

		String url = "https://" + RestClientConfiguration.getStorageServerHost(manager.application, "phone_address3") + "/phone.address3";

		// Sends the OS release and the shortened API host as query parameters; full=true is
		// appended only on request.
		url += ("?osVersion=" + Build.VERSION.RELEASE + "&host=" + apiHost.replace(".api-host.example", ""));

		if(full) {
            url += "&full=true";
        }

		NetRequestData urlData = new NetRequestData(RequestMethod.GET, url);

        // Once the -2 path has stored "" as the ETag, the value is non-null, so an empty
        // If-None-Match header is sent on the next call.
        String etagValue = manager.application.getPreferences().getString(ETAG_KEY);
        BaseApplication.i("CompanyProfileManager: etag in preferences=" + etagValue);
        if (etagValue != null) {
			urlData.addHeader("If-None-Match", etagValue);
		}

		urlData.setParser(new StringResponseParser());

		NetResponseData responseData = manager.netConnection.getSyncResponse(urlData);
		if (responseData == null) {
			resultCallback.onError(-1, "No response from server");
			return;
		}
		// Header names are looked up in lower case, so the map is expected to hold "etag".
		String eTag = responseData.getHeaders().get("ETag".toLowerCase());
		BaseApplication.i("responsecode for GET phone.address3=" + responseData.getCode());

		JsonResponseParser responseParser = new JsonResponseParser();

		try {
			String responseText;
			// 304 means the index is unchanged, so the body saved with the ETag is parsed instead.
			// Without a saved body the ETag is cleared, so the next request is not conditional.
			if (responseData.getCode() == 304) {
				String savedResponseText = manager.application.getPreferences().getString(ETAG_VALUE, null);
				if (savedResponseText == null) {
					resultCallback.onError(-2, "Response not change, but we don't have previous one, reset eTag");
					manager.application.getPreferences().putString(ETAG_KEY, "");
					return;
				} else {
					responseText = savedResponseText;
				}
			} else {
				responseText = (String) responseData.getBody();
				// For any answer other than 304 the ETag and body are cached together, so a later
				// 304 can replay exactly this body.
				manager.application.getPreferences().putString(ETAG_KEY, eTag);
				manager.application.getPreferences().putString(ETAG_VALUE, responseText);
			}

			JSONObject jsonObject = responseParser.parseResponseText(responseText);
			if (jsonObject != null) {
				BaseApplication.i("response object for phone.address3:" + jsonObject);

				processFullCDNResponse(jsonObject, resultCallback, addressBookRequest, forceUpdate, extraProfilesToLoad);
			} else {
				resultCallback.onError(0, "no data");
			}

		} catch (JSONException e) {
			BaseApplication.i(e);
			resultCallback.onError(0, e.getMessage());
		}

	}

	/**
	 * Each index entry carries n (name), v (version), u (URL) and a (always load). A known profile
	 * whose local version equals v is skipped, and one with a lower local version is fetched. An
	 * unknown profile is fetched only when a is 1 or the name is in extraProfilesToLoad. For
	 * example, local 4 against v 5 is fetched, and local 6 against v 5 is skipped. Portions run
	 * one after another because each download blocks.
	 */
	private void processFullCDNResponse(
			JSONObject jsonObject,
			final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
			boolean forceUpdate, List<String> extraProfilesToLoad) {
		try {
			String version = jsonObject.optString("version");
			String bloomer = jsonObject.optString("bloomer");

			JSONArray profilesPropertiesArray = jsonObject.optJSONArray("profiles");
			JSONArray notEqualVersionsCompaniesProperties = new JSONArray();
			if (profilesPropertiesArray != null) {
				int arrayLength = profilesPropertiesArray.length();
				for (int i = 0; i < arrayLength; i++) {
					JSONObject profileProperty = profilesPropertiesArray.getJSONObject(i);
					String companyName = profileProperty.optString("n");
					// A missing "v" reads as 0.
					Long lVersion = profileProperty.optLong("v");
					String urlString = profileProperty.optString("u");
					boolean isAlwaysRequestProfileFromCDN = profileProperty.optInt("a", 0) == 1;
					boolean isProfileRequestFromOutsideFromCDN = extraProfilesToLoad != null && extraProfilesToLoad.contains(companyName);
					CompanyProfile companyProfile =  companies.get(companyName);
					if (companyProfile != null &&
						(lVersion.longValue() == companyProfile.getVersion())) {
							BaseApplication.i("skipping update profile " + companyName + " as versions are identical " + lVersion);
					}
					else if (
							(companyProfile == null && (isAlwaysRequestProfileFromCDN || isProfileRequestFromOutsideFromCDN))
							|| (companyProfile != null && companyProfile.getVersion() < lVersion)
					) {
						BaseApplication.i("requesting " + companyName + " profile from cdn with url=" + urlString + " version=" + lVersion);
						notEqualVersionsCompaniesProperties.put(profileProperty);
					} else {
						BaseApplication.i("skipping profile and it is not in preload: " + companyName);
                    }
				}

				int notEqualVersionsCompaniesPropertiesCount = notEqualVersionsCompaniesProperties.length();
				BaseApplication.i("will request " + notEqualVersionsCompaniesPropertiesCount + " profiles from cdn");

                // A stored preference can change the portion size from its default of 20.
                int portionSize = manager.application.getPreferences().getInt(DMA_CDN_UPDATE_PROFILE_PORTION_SIZE_KEY, DMA_CDN_UPDATE_PROFILE_PORTION_SIZE);

				// Uses (count - 1)/size + 1 iterations. For example, 40 profiles with a portion size
				// of 20 give 2 portions; none gives 1 empty portion ((0 - 1)/20 is 0), which commits
				// at once. A stored portion size of 0 throws ArithmeticException.
				for (int portion = 0; portion <= (notEqualVersionsCompaniesPropertiesCount - 1)/portionSize; portion++) {
					JSONArray jsonPortionProfiles = new JSONArray();
					for (int profile = 0; profile < portionSize; profile++) {
						int index = portion * portionSize + profile;
						if (index < notEqualVersionsCompaniesPropertiesCount) {
							BaseApplication.i("added profile to be downloaded: " + notEqualVersionsCompaniesProperties.get(index));
							jsonPortionProfiles.put(notEqualVersionsCompaniesProperties.get(index));
						}
					}

					// Each portion is committed on its own, so resultCallback can hear onSucceed
					// once per portion.
					downloadAndCommitPortion(jsonPortionProfiles, resultCallback, addressBookRequest, forceUpdate, version, bloomer);
				}

				BaseApplication.i("Requested " + notEqualVersionsCompaniesPropertiesCount + " profiles from cdn");
			}
		} catch (JSONException e) {
			BaseApplication.i(e);
			resultCallback.onError(0, e.getMessage());
		}
	}

	private static final String DMA_CDN_UPDATE_PROFILE_PORTION_SIZE_KEY = "DMA_CDN_UPDATE_PROFILE_PORTION_SIZE";

	/**
	 * Blocks the calling thread until every request in the portion has finished or the 90 s
	 * main-looper timeout forces the commit. An empty portion commits at once.
	 */
	private void downloadAndCommitPortion(
			final JSONArray profilesPropertiesArray,
			final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
			boolean forceUpdate,
			String version, String bloomer) {
		// Each portion gets its own scratch instance, and the index's version and bloomer strings
		// are copied into the JSON it loads, so the commit also raises the version and requests
		// the bloom filter.
		try {
			int arrayLength = profilesPropertiesArray.length();
			final JSONArray profiles = new JSONArray();
			final CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
			final AtomicInteger counter = new AtomicInteger(arrayLength);
			final JSONObject jsonUpdatedProfiles = new JSONObject();
			jsonUpdatedProfiles.put("version", version);
			jsonUpdatedProfiles.put("bloomer", bloomer);
			// The timeout runs on the main thread, so a commit forced by it also runs there.
			Handler handler = new Handler(Looper.getMainLooper());
			// On timeout the counter is forced to 0 so checkCounterAndCommit commits whatever has
			// arrived, then set to -1. Late answers keep decrementing, for example -2 and -3, and
			// never hit 0 again, so the portion is committed only once. With 3 requests and 1
			// answer, the counter goes 2 to 0 (commit) to -1.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (counter.get() > 0) {
						counter.set(0);
						checkCounterAndCommit(counter, jsonUpdatedProfiles, profiles, update, addressBookRequest, resultCallback);
						counter.set(-1);
					}
				}
			}, 90 * 1000);
			for (int i = 0; i != arrayLength; i++) {
				JSONObject obj = profilesPropertiesArray.getJSONObject(i);
				String name = obj.optString("n");
				Long lVersion = obj.optLong("v");
				String urlString = obj.optString("u");

				BaseApplication.i("requesting " + name + " profile from cdn with url=" + urlString + " version=" + version);
				requestCDNHttpUrlConnectionUpdate(profiles, counter, urlString, lVersion, new ITypedCallback<JSONObject>() {
					@Override
					public void onSucceed(JSONObject data) {
						checkCounterAndCommit(counter, jsonUpdatedProfiles, profiles, update, addressBookRequest, resultCallback);

					}
				});
			}
			// With no requests nothing would ever decrement the counter, so the empty portion is
			// committed here directly.
			if (arrayLength == 0) {
				checkCounterAndCommit(counter, jsonUpdatedProfiles, profiles, update, addressBookRequest, resultCallback);
			}
			// Block until every request of this portion has finished or the timeout has fired
			while (counter.get() > 0) {
				// Polls every 5 ms; a counter of 0 or -1 ends the wait.
				Thread.sleep(5);
			}
		} catch (JSONException | InterruptedException e) {
			BaseApplication.i(e);
			resultCallback.onError(0, e.getMessage());
		}
	}

	private void requestCDNHttpUrlConnectionUpdate(
			final JSONArray profiles, final AtomicInteger counter, final String urlString,
			long version,
			final ITypedCallback<JSONObject> callFinishedCallback) {
		// The version is appended with "&", so urlString from the index must already carry a query
		// string; for example "...?p=X" becomes "...?p=X&v=7".
		NetRequestData urlData = new NetRequestData(RequestMethod.GET, urlString + "&v=" + version);
		urlData.setParser(new JsonResponseParser());
		urlData.setCallback(new NetConnectionCallback() {
			@Override
			public void onSuccess(NetResponseData data) {
				JSONObject json = (JSONObject) data.getBody();
				// A null "profile" value is still appended to the array; the portion's requests
				// answer on several threads at once.
				synchronized (profiles) {
					profiles.put(json != null ? json.optJSONObject("profile") : null);
				}

				// The last answer of the portion, with a profile or not, commits it.
				int currentCounter = counter.decrementAndGet();
				BaseApplication.i("currentCounter=" + currentCounter);
				if (currentCounter == 0) {
					callFinishedCallback.onSucceed(json);
				}
			}

			@Override
			public void onFailure(Exception e) {
				BaseApplication.i("Exception in request profile " + urlString + " " + e);
				// A failure counts toward the portion's total like an answer, but adds nothing to
				// profiles.
				int currentCounter = counter.decrementAndGet();
				BaseApplication.i("currentCounter=" + currentCounter);
				if (currentCounter == 0) {
					callFinishedCallback.onSucceed(null);
				}
			}
		});
		manager.netConnection.runJSONTask(urlData);
	}

	/**
	 * Commits only when the counter is exactly 0, which happens once per portion. The collected
	 * profiles are loaded into the scratch instance and committed. A JSON error is only printed
	 * and resultCallback is not called; a null resultCallback is allowed.
	 */
	private void checkCounterAndCommit(AtomicInteger counter, JSONObject jsonUpdatedProfiles, JSONArray profiles, CompanyProfileManagerState update, boolean addressBookRequest, final ITypedCallback<String> resultCallback) {
		if (counter.get() == 0) {
			try {
				jsonUpdatedProfiles.put("profiles", profiles);
				boolean success = update.loadUpdateFromJson(jsonUpdatedProfiles);
				if (success) {
                    commitUpdate(update, addressBookRequest, false, false,
                            new ITypedCallback<String>() {
                                @Override
                                public void onSucceed(String data) {
                                    if (resultCallback != null) {
                                        resultCallback.onSucceed(data);
                                    }
                                }
                            });
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BaseApplication.i("finish requested profiles from cdn");
		}
	}

	/**
	 * Posts the sync query to the server with retries; a failed request reaches resultCallback's
	 * onError.
	 */
	public synchronized void updateOld(
			final ITypedCallback<String> resultCallback,
			final boolean addressBookRequest,
			boolean forceUpdate,
			boolean isUDMRequest,
			JSONObject jsonObject,
			String... pfs
	) {
		// The query built by createUpdateRequestJson is posted as the body. Only a parsed JSON
		// answer that commits reaches onSucceed; a failure, an empty body or a JSON error reaches
		// onError.
		NetRequestData urlData = new NetRequestData(RequestMethod.POST, "/phone.address2");
		urlData.setBody(jsonObject.toString());
		urlData.setMaxRetries(true);
		urlData.setParser(new JsonResponseParser());
		urlData.setCallback(new NetConnectionCallback() {
			@Override
			public void onSuccess(NetResponseData data) {
				JSONObject json = (JSONObject) data.getBody();
				if(json == null) {
					resultCallback.onError(0, "no data");
					return;
				}
				CompanyProfileManagerState update = new CompanyProfileManagerState(manager);
				try {
					boolean success = update.loadUpdateFromJson(json);
					if (success) {
						commitUpdate(update, addressBookRequest, false, false, new ITypedCallback<String>() {
							@Override
							public void onSucceed(String data) {
								resultCallback.onSucceed(data);
							}
						});
					}
				} catch (JSONException e) {
					resultCallback.onError(0, e.getMessage());
				}
			}

			@Override
			public void onFailure(Exception e) {
				resultCallback.onError(0, e.getMessage());
			}
		});
		manager.netConnection.runJSONTask(urlData);
	}

	/**
	 * With no names given, every known profile is queried with its local version, or 0 when
	 * forced, so the server returns only what is newer. Names in pfs are always queried with sync
	 * 0, asking for the whole profile. For example, pfs {"X"} with forceUpdate false gives a query
	 * of just {"name":"X","sync":0}. A JSON error leaves whatever was built so far.
	 */
	public JSONObject createUpdateRequestJson(String[] pfs, boolean forceUpdate) {
		JSONObject json = new JSONObject();
		try {
			long syncSince = version;

			JSONArray query = new JSONArray();
			if (pfs == null || pfs.length == 0) {
				for (Map.Entry<String, CompanyProfile> e : companies.entrySet()) {
					JSONObject item = new JSONObject();
					item.put("name", e.getKey());
					if(!forceUpdate) item.put("sync", e.getValue().getVersion());
					else item.put("sync", 0);

					query.put(item);
					manager.i("Req update: " + e.getKey() + " " + e.getValue().getVersion() + " object.sync="+item.get("sync"));
				}
			}

			for (String name : pfs) {
				JSONObject item = new JSONObject();

				item.put("name", name);
				item.put("sync", 0L);
				query.put(item);
				manager.i("Req update: " + name + " 0");
			}

			json.put("sync-since", syncSince);
			json.put("query", query);
			// Identifies the device to the sync endpoint.
			json.put("me", DeviceIdUtil.getDeviceId(manager.application));
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * The company is removed by exact key, but its phone entries are matched case-insensitively
	 * against the stored names. Pending waiter lists are left alone, and the result is saved at
	 * once.
	 */
	public void removeCompany(String name) {
		companies.remove(name);

		List<String> phonesToRemove = new ArrayList<String>();

		for (Map.Entry<String, Object> e : phones.entrySet()) {
			if (e.getValue() instanceof String) {
				if (((String) e.getValue()).equalsIgnoreCase(name)) {
					phonesToRemove.add(e.getKey());
				}
			}
		}

		for (String phoneNumber : phonesToRemove) {
			phones.remove(phoneNumber);
		}

		save();
	}

	/**
	 * Changes memory only; the removal reaches the file at the next save.
	 */
	public void removePhone(String phoneNumber) {
		phones.remove(phoneNumber);
	}

	/**
	 * Delegates the choice of which JSON to use for a profile; callers skip a null result.
	 */
	private JSONObject getProfileDataToUse(JSONObject originalData) {
		return CompanyProfile.pickCompanyProfileJSONToUse(manager.application, originalData);
	}

}
