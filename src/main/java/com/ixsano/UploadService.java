/*
 * Keeps a list of upload requests that arrive as start intents and sends each file to a server as
 * a multipart POST on its own background thread, while bound clients read progress and control the
 * list through a binder. onStart turns the intent extras into an UploadData entry, appends it to
 * the shared workingUploads vector, and posts mStartLoading to the main-thread handler. That
 * runnable calls startLoading, which starts a SendFile2Ixsano thread for each "Not Started" entry.
 * Each thread reports its outcome through updateStatus, which sets the status of the entry with
 * the same title. Binder methods look entries up by title; getTitles and removeTitle call stopSelf
 * once nothing is left to report. The mutating methods lock on the service instance, while
 * getUploadPercent and getUploadData read the vector without that lock.
 */
package com.ixsano;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadService extends Service {

	private static final String	TAG						= "UploadService";

	/**
	 * Codes that getUploadPercent returns when it has no percentage. They are negative and
	 * distinct, and Uploads switches on the same values, so any change must be made in
	 * both files.
	 */
	private static final int	NO_WORKING_UPLOADS		= -2;
	private static final int	MATCHING_TASK_NULL		= -3;
	private static final int	NO_MATCHING_TASKS		= -4;
	private static final int	INPUT_STREAM_NULL		= -1;

	Thread						t						= null;
	/**
	 * Intent extra keys that a starting caller fills in. The title is the lookup key for
	 * updateStatus and every binder method: lookups stop at the first matching title, while
	 * removeTitle removes every match.
	 */
	private static final String	EXTRA_FILENAME			= "com.ixsano.upload.filename";
	private static final String	EXTRA_TITLE				= "com.ixsano.upload.extra_fileName";
	private static final String	EXTRA_URL_STR			= "com.ixsano.upload.urlstr";
	private static final String	EXTRA_URL_PARAMS		= "com.ixsano.upload.urlparms";
	/**
	 * Created while the service object is built, so it posts to the thread that constructed the
	 * service.
	 */
	Handler						mUploadHandler			= new Handler();
	/**
	 * Stays null until the first start request, and clearWorkingUploads sets it back to null once
	 * no entry is left; every reader checks for null first.
	 */
	private Vector<UploadData>	workingUploads			= null;
	private Thread				mUploadTask				= null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent,
			int startId) {
		super.onStart(intent,
				startId);

		// A sticky restart after the process was killed brings no intent.
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras != null) {
			String filename = null;
			if (extras.containsKey(EXTRA_FILENAME)) filename = extras.getString(EXTRA_FILENAME);
			String title = null;
			if (extras.containsKey(EXTRA_TITLE)) title = extras.getString(EXTRA_TITLE);
			String URLStr = null;
			if (extras.containsKey(EXTRA_URL_STR)) URLStr = extras.getString(EXTRA_URL_STR);
			String urlParams = null;
			if (extras.containsKey(EXTRA_URL_PARAMS))
				urlParams = extras.getString(EXTRA_URL_PARAMS);

			// Extras that were absent stay null here; the upload thread checks them and records
			// "Problem during upload" instead of sending.
			UploadData ud = new UploadData();
			ud.filename = filename;
			ud.title = title;
			ud.URLStr = URLStr;
			ud.URLParams = urlParams;

			if (workingUploads == null) workingUploads = new Vector<UploadData>();
			workingUploads.add(ud);

			// The thread only posts mStartLoading, so startLoading itself runs on the handler's
			// thread and not on this short-lived one.
			Thread t = new Thread() {
				@Override
				public void run() {
					mUploadHandler.post(mStartLoading);
				}
			};
			t.start();

		}
	}

	// Create an anonymous implementation of startLoading
	final Runnable	mStartLoading	= new Runnable() {
										@Override
										public void run() {
											// Dropping any other queued copies turns several quick
											// start requests into a single pass, and that pass
											// still starts every entry that is "Not Started".
											mUploadHandler.removeCallbacks(mStartLoading);
											startLoading();
										}
									};

	/**
	 * Starts a thread for each entry not started yet and marks it "Uploading".
	 */
	private synchronized void startLoading() {
		if (workingUploads != null) {
			int max = workingUploads.size();
			for (int i = 0; i < max; i++) {
				UploadData ud = workingUploads.get(i);
				// Entries that are already running or finished are skipped, so a later pass never
				// starts a second thread for the same entry.
				if (!ud.status.equals("Not Started")) continue;

				SendFile2Ixsano sfg = new SendFile2Ixsano(ud);
				mUploadTask = sfg;
				sfg.start();
				// The thread's updateStatus is synchronized on the same lock this method holds, so
				// a fast failure cannot be recorded before "Uploading" and then overwritten by it.
				ud.status = "Uploading";
				// Stored on the entry so the binder can read its percentage and cancel it by
				// title.
				ud.mUploadTask = mUploadTask;
				workingUploads.set(i,
						ud);
			}
		}
	}

	/**
	 * Maps a thread's result onto the first entry with this title: null gives "Problem during
	 * upload", "UploadOK" gives "Upload complete", "Canceled" gives "Canceled", and any other
	 * server reply also gives a problem status.
	 */
	private synchronized void updateStatus(String thisTitle,
			String data) {
		if (thisTitle != null) {
			if (workingUploads != null) {
				if (workingUploads.size() >= 1) {
					int max = workingUploads.size();
					for (int i = 0; i < max; i++) {
						UploadData ud = workingUploads.get(i);
						if (thisTitle.equals(ud.title)) {

							if (data == null) ud.status = "Problem during upload";
							else if (data.equals("UploadOK")) ud.status = "Upload complete";
							else if (data.equals("Canceled")) ud.status = "Canceled";
							else ud.status = "Problem during upload";

							workingUploads.set(i,
									ud);
							return;
						}
					}

				}
			}
		}
	}

	/**
	 * Removes finished uploads from the list of working uploads. Uploads that
	 * are not started or still uploading stay in the list; if none of those
	 * remain, the list is cleared.
	 */
	private synchronized void clearWorkingUploads() {
		if (workingUploads != null) {
			if (workingUploads.size() >= 1) {
				boolean fileReadyForUploading = false;
				int max = workingUploads.size();
				// Walks from the end so that remove(i) shifts only entries already visited; with
				// three entries, removing index 2 and then 1 leaves index 0 valid.
				for (int i = max-1; i >= 0 ; i--) {
						UploadData ud = workingUploads.get(i);
						if (ud.status.equals("Not Started")
								|| ud.status.equals("Uploading")) 
							fileReadyForUploading = true;
						else {
							// cancel thread if it isn't complete
							SendFile2Ixsano thisTask = (SendFile2Ixsano) ud.mUploadTask;
							if (thisTask != null) {
								if (thisTask.isAlive()) {
									if (!thisTask.isInterrupted()) {
										thisTask.interrupt();
									}
								}
							}

							workingUploads.remove(i);
						}
					}	
				
				int maxUploads = workingUploads.size();
				if (maxUploads < 1) {
					workingUploads = null;
					return;
				} 
				// no files ready for uploading
				if (!fileReadyForUploading) {
					workingUploads = null;
					return;
				}
			}
		}
	}

	/**
	 * All four calls look entries up by title. getTitles is the only one that prunes finished
	 * entries, and removeTitle is the only one that takes the service lock.
	 */
	private final IUploadServiceComm.Stub	binder	= new IUploadServiceComm.Stub() {
														@Override
														public List<String> getTitles() {
															// Pruning first means a finished upload is reported
															// by its final status at most until the next
															// getTitles call, which drops it.
															clearWorkingUploads();
															if (workingUploads != null) {
																if (workingUploads.size() >= 1) {
																	List<String> l = new Vector<String>();
																	int max = workingUploads.size();
																	for (int i = 0; i < max; i++) {
																		UploadData ud = workingUploads.get(i);
																		l.add(ud.title);
																	}
																	return l;
																}
															}
															// An empty or missing list stops the service and
															// returns null instead of an empty list.
															stopSelf();
															return null;
														}

														@Override
														public int getUploadPercent(String title) {
															if (workingUploads != null) {
																if (workingUploads.size() >= 1) {
																	int max = workingUploads.size();
																	for (int i = 0; i < max; i++) {
																		UploadData ud = workingUploads.get(i);
																		if (title.equals(ud.title)) {

																			SendFile2Ixsano thisTask = (SendFile2Ixsano) ud.mUploadTask;
																			if (thisTask != null) {
																				return thisTask.getPercentUpload();
																			}
																			else return MATCHING_TASK_NULL;
																		}
																	}
																	return NO_MATCHING_TASKS;
																}
	
															}
															return NO_WORKING_UPLOADS;
														}

														@Override
														public List<String> getUploadData(String title) {
															if (workingUploads != null) {
																if (workingUploads.size() >= 1) {
																	List<String> l = new Vector<String>();
																	int max = workingUploads.size();
																	for (int i = 0; i < max; i++) {
																		UploadData ud = workingUploads.get(i);
																		if (title.equals(ud.title)) {
																			l.add(ud.title);
																			l.add(ud.filename);
																			l.add(ud.URLStr);
																			l.add(ud.URLParams);
																			l.add(ud.status);
																			break;
																		}
																	}
																	// A match always adds five items, so a size above
																	// one means the title was found; otherwise the
																	// result is null.
																	if (l.size() > 1) return l;
																	else return null;
																}
																else return null;
															} else return null;
														}

														@Override
														public void removeTitle(String title) {
															synchronized (UploadService.this) {
																if (workingUploads != null) {
																	if (workingUploads.size() >= 1) {
																		int max = workingUploads.size();
																		for (int i = max-1; i >= 0 ; i--) {
																			UploadData ud = workingUploads.get(i);
																			if (title.equals(ud.title)) {

																				// cancel thread if it isn't complete
																				SendFile2Ixsano thisTask = (SendFile2Ixsano) ud.mUploadTask;
																				if (thisTask != null) {
																					if (thisTask.isAlive()) {
																						thisTask.cancelUpload();
																						thisTask.interrupt();
																					}
																				}

																				workingUploads.remove(i);
																			}
																		}	
																		clearWorkingUploads();
																		if (workingUploads == null || workingUploads.size() < 1)
																			stopSelf();
																	} else stopSelf();
																} else stopSelf();
															}
														}

													};

	@Override
	public IBinder onBind(Intent intent) {
		return (binder);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/*
	 * make connection to ixsano to upload
	 */
	private class SendFile2Ixsano extends Thread {
		private static final String	TAG			= "SendFile2Geogad";
		/**
		 * Set only inside run, so until then getPercentUpload reports -1.
		 */
		InputStreamWCounter			ins			= null;
		HttpPost httppost = null;
		UploadData ud = null;

		public SendFile2Ixsano(UploadData params) {
			this.ud = params;
		}

		public int getPercentUpload() {
			if (ins != null) return ins.getPercentUploaded();
			else return INPUT_STREAM_NULL;
		}

		/**
		 * Aborting the POST unblocks execute, and the counting stream is then given null.
		 */
		public void cancelUpload() {
			httppost.abort();
			ins.setInputStream(null);
		}

		@Override
		public void run() {
			String URLStr = ud.URLStr;
			String URLparams = ud.URLParams;
			// Each missing input ends the thread with a null result, which updateStatus records as
			// "Problem during upload".
			if (URLStr == null) {
				updateStatus(ud.title,
						null);
				return;
			}
			if (URLparams == null) {
				updateStatus(ud.title,
						null);
				return;
			}

			String filename = ud.filename;

			if (filename == null) {
				updateStatus(ud.title,
						null);
				return;
			}

			// The filename is treated as a content URI, which the ContentResolver opens and
			// queries for the size.
			Uri video = Uri.parse(filename);

			String data = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				httppost = new HttpPost(URLStr);

				MultipartEntity reqEntity = new MultipartEntity();
				// Parameters arrive URL-encoded, for example "a=1&b=x%20y" becomes parts a="1" and
				// b="x y". The -1 limit keeps an empty value such as "a=" as ["a", ""]. A pair
				// with no "=" gives a one-element array, and reading temp[1] then throws into the
				// outer catch.
				String[] strArr = URLparams.split("&");
				for (int i = 0; i < strArr.length; i++) {
					String[] temp = strArr[i].split("=", -1);

					if (temp[1] != null) temp[1] = URLDecoder.decode(temp[1],
							"UTF-8");

					if (temp[0] != null && temp[1] != null) {
						StringBody sb1 = new StringBody(temp[1], java.nio.charset.Charset.forName("UTF-8"));
						reqEntity.addPart(temp[0],
								sb1);

					}

				}

				// Assigned before the size query, so progress calls from the binder reach this
				// counter from here on.
				ins = new InputStreamWCounter();
				ins.setInputStream(getContentResolver().openInputStream(video));
					
				String[] projection = new String[] {
					MediaStore.MediaColumns.SIZE };

				Cursor c = getContentResolver().query(video,
						projection,
						null,
						null,
						null);
				// Stays -1 when the cursor has no rows; with several rows, the last row's size
				// wins.
				int numBytes = -1;
				if(c.moveToFirst()) {
					int sizeColumn = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
					do { numBytes = c.getInt(sizeColumn); } while(c.moveToNext());
				}

				ins.setTotalCount(numBytes);


				// Sends the size as decimal text, for example "1048576", or "-1" when it is
				// unknown.
				StringBody sb1 = new StringBody(numBytes+"");
				reqEntity.addPart("fs",
						sb1);

				// The counter sees each byte as the client reads this body during execute, which
				// is what drives the percentage.
				InputStreamBody videofile = new InputStreamBody(ins,
						"videofile1");

				reqEntity.addPart("videofile1",
						videofile);
				httppost.setEntity(reqEntity);
				// Blocks until the server answers or cancelUpload aborts the request from another
				// thread.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null && !httppost.isAborted()) {
					InputStream inputStream = null;
					StringBuffer datain = new StringBuffer("");
					try {
						inputStream = resEntity.getContent();
						if (inputStream != null) {
							BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
							String string = null;

							// Lines are joined with no separator, so a reply of "Upload" and "OK"
							// on two lines yields "UploadOK".
							while ((string = reader.readLine()) != null) {
								datain.append(string);
							}
						}
						data = datain.toString();

					} catch (IOException e) {

						updateStatus(ud.title,
								null);

						return;
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (resEntity != null) {
							resEntity.consumeContent();
						}
					}
				}
				// Catches an abort that arrives after execute returned and reports it as
				// "Canceled" instead of passing on the reply.
				if (httppost.isAborted()) {
					updateStatus(ud.title,
							"Canceled");
					return;
				}
			} catch (Exception e) {
				updateStatus(ud.title,
						null);

				return;
			}
			updateStatus(ud.title,
					data);
		}

	}
}
