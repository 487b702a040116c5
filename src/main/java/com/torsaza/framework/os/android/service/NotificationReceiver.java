/*
 * Decides on each broadcast, from two stored timestamps, whether to fetch a message list from the
 * remote API and whether to upload reading-history records, then saves the timestamps. Fetched
 * messages replace the stored cloud messages unless the first entry's update time matches the
 * stored first message. When they are replaced, the first message is posted as a notification and
 * the whole set goes to a static listener. The upload compares the read history with a stored
 * uploaded list, records new or changed entries and sends them as a JSON array from a background
 * thread. One lazily built NBSApi client is shared through a static field.
 */
package com.torsaza.framework.os.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.model.viewer.BookUrl;
import com.torsaza.framework.model.viewer.ReadHistory;
import com.torsaza.framework.model.viewer.config.ViewerSetting;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfo;
import com.torsaza.framework.os.android.model.nbs.NBSAdInfoSet;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

	private Context mContext;

	/**
	 * Intent extra key; when the extra or the whole intent is absent, the throttled path is taken.
	 */
	private static String CHECK_FREQUENCY = "CHECK_FREQUENCY";

	//NBS ps_id
	private static final String PS_ID = "usertip";
	
	/**
	 * Only one listener is held: setting another replaces it, and null stops the callbacks.
	 */
	private static ReceiveCloudMsgListener GLOBAL_RECEIVE_LISTENER = null;

	public static void setReceiveListener(ReceiveCloudMsgListener listener) {
		GLOBAL_RECEIVE_LISTENER = listener;
	}
	
	public interface ReceiveCloudMsgListener {
		public void OnReceivedNewMsg(NBSAdInfoSet newLDMsg);
	}
	
	/**
	 * The message's category name becomes the title, its extra the text, and its string form the
	 * tag passed to the opened activity.
	 */
	protected static void pushMsgToNotificationBar(Context mContext, NBSAdInfo cloudMsg) {
		NotificationUtils.showUnreadMentionStatusNotification(mContext,
				cloudMsg.categoryName, cloudMsg.extra, cloudMsg.toString());
	}   
	

	@Override
	public void onReceive(Context context, Intent intent) {

		this.mContext = context;

		boolean checkFreQuency = true;
		if (intent != null) {
			checkFreQuency = intent.getBooleanExtra(CHECK_FREQUENCY, true);
		}
		NotificationUtil.checkCloudMsg(context, checkFreQuency, false);
	}
	
	public static class NotificationUtil {
		
		private static NBSApi mNbsApi;
		
		/**
		 * Modes: throttled and not forced fetches only when the two-hour interval has passed, then
		 * stamps the check time and starts the delay thread. Unthrottled and not forced always
		 * fetches when online and never stamps the check time. Forced never fetches. In every mode
		 * the upload runs only when seven days have passed since the last one.
		 */
		public static void checkCloudMsg(final Context ctx, boolean checkFreQuency, boolean isForce) {
			ViewerSetting setting = getUpdateSetting(ctx);
			long lastCheckNotificationTime = setting.updateSetting.lastCheckNotificationTime;
			long lastUploadBookTime = setting.updateSetting.lastUploadBookTime;
			long currentTime = System.currentTimeMillis();
			// 1000*60*60*2 = 7,200,000 ms, two hours; a last check at 0 and a current time of
			// 7,200,001 gives true.
			boolean isCheckTime = currentTime - lastCheckNotificationTime > 1000 * 60 * 60 * 2 ? true : false;
			// 60*60*24*7*1000 = 604,800,000 ms, seven days, which still fits in int arithmetic.
			boolean isUploadTime = currentTime - lastUploadBookTime > 60 * 60 * 24 * 7 * 1000 ? true : false;
			// A throttled call with neither interval elapsed returns before any network check or
			// save.
			if (checkFreQuency && (!isCheckTime && !isUploadTime)) {
				return;
			}
			boolean availableNet = availableNet(ctx);
			// Offline calls return before any timestamp changes, so the next broadcast tries
			// again.
			if (!availableNet) return;
			if (!checkFreQuency && !isForce) {
				checkApiDataAndDeal(ctx);
			} else if (!isForce) {
				if (isCheckTime) {
					checkApiDataAndDeal(ctx);
				}
			}
			// The upload time is stamped when the upload thread starts, not when the server
			// answers.
			if (isUploadTime) {
				checkUploadBook(ctx);
				setting.updateSetting.lastUploadBookTime = currentTime;
			}
			if (checkFreQuency) {
				if (!isForce) {
					if (isCheckTime) {
						setting.updateSetting.lastCheckNotificationTime = currentTime;
					}
				}
				// checkDataInThread only sleeps for a random span and then returns.
				Thread thread = new Thread() {
					public void run() {
						checkDataInThread(ctx);
					}
				};
				thread.start();
			}
			// Settings are saved on every call that gets past the network check, changed or not.
			StorageService.instance().saveOnlyNetSetting(setting);
		}
		
		/**
		 * Both histories are loaded on the calling thread. The diffing, which also writes the
		 * uploaded list through the service, and the network call run on a new thread.
		 */
		private static void checkUploadBook(final Context context) {
			final StorageService service = StorageService.startService(context);
			// Login info is read only when the shared client is first built here or in
			// checkApiDataAndDeal.
			if (mNbsApi == null) {
				mNbsApi = new NBSApi();
				if (StorageService.instance() != null) {
					NBSLoginInfo nbsLoginInfo = StorageService.instance().loadNBSLoginInfo();
					if (nbsLoginInfo != null) {
						mNbsApi.setLoginInfo(nbsLoginInfo);
					}
				}
			}
			ReadHistory history = service.loadReadHistory();
			ReadHistory uphistory = service.readUpload();
			final ReadHistory _h = history;
			final ReadHistory _uh = uphistory;
			Thread t = new Thread() {
				public void run() {
					String uploadJson = uploadBook(_h, _uh, service);
					// A null or empty string means there is nothing new to send.
					if (StringUtil.isEmpty(uploadJson)) return;
					NBSApiCallback nbsApiCallback = new NBSApiCallback();
					mNbsApi.uploadLocalBook(context, uploadJson, nbsApiCallback, null);
					
				}
			};
			t.start();
		}

		/**
		 * Starts storage if needed, fetches the message list for PS_ID and, in the callback,
		 * replaces the stored messages when the first entry is new.
		 */
		private static void checkApiDataAndDeal(Context context) {
			if (StorageService.instance() == null) {
				StorageService.startService(context);
			}
			if (mNbsApi == null) {
				mNbsApi = new NBSApi();
				if (StorageService.instance() != null) {
					NBSLoginInfo nbsLoginInfo = StorageService.instance().loadNBSLoginInfo();
					if (nbsLoginInfo != null) {
						mNbsApi.setLoginInfo(nbsLoginInfo);
					}
				}
			}
			NBSApiCallback mNbsApiCallback = new NBSApiCallback() {
				@Override
				public void onFinished(Object result) {
					if (result instanceof NBSAdInfoSet) {
						NBSAdInfoSet infoSet = (NBSAdInfoSet) result;
						if (infoSet != null && infoSet.size() > 0) {
							NBSAdInfo firstInfo = infoSet.get(0);
							NBSAdInfo firstCloudMsg = StorageService.instance().getFirstCloudMsg("");
							// A matching update time on the first entry is treated as the same
							// batch. The stored messages are kept, nothing is inserted and the
							// listener is not called.
							if (firstCloudMsg != null &&
									firstCloudMsg.updateTime != null && 
									firstCloudMsg.updateTime.equals(firstInfo.updateTime)) {
								return;
							}
							// All stored messages are removed before the new set is inserted; null
							// entries are skipped.
							StorageService.instance().deleteAllCloudMsg("");
							for (int i = 0; i < infoSet.size(); i++) {
								NBSAdInfo info = infoSet.get(i);
								if (info == null) continue;
								if (StorageService.instance() != null) {
									String newId = info.getId();
									StorageService.instance().insertCloudMsg(newId, info.toString(), 0, "");
								}
							}
							// Only the first entry is posted, however many were stored.
							pushMsgToNotificationBar(context, firstInfo);
							if (infoSet.size() > 0 && GLOBAL_RECEIVE_LISTENER != null) {
								GLOBAL_RECEIVE_LISTENER.OnReceivedNewMsg(infoSet);
							} 
						}
					}
				}
			};
			mNbsApi.getAdBanner(context, PS_ID, mNbsApiCallback);
		}
		
		/**
		 * Returns the JSON to upload and updates the uploaded list as a side effect. With no
		 * uploaded list yet, every history entry is added to it and all are sent. Otherwise
		 * entries are matched by file name. If history has A read on d2 and B, and the uploaded
		 * list has only A read on d1, then A is sent and its stored copy is updated to d2. B is
		 * added and sent. Returns null when the history is empty, nothing differs, or building the
		 * JSON fails.
		 */
		private static String uploadBook(ReadHistory history, ReadHistory uploadedHistory, StorageService service) {
			String sb = null;
			if (history == null || history.size() == 0) return null;
			if (uploadedHistory == null || uploadedHistory.size() == 0) {
				int size = history.size();
				for (int i = 0; i < size; i++) {
					service.addUpload(history.get(i));
				}
			} else {
				ReadHistory rh = new ReadHistory();
				int hSize = history.size();
				int uhSize = uploadedHistory.size();
				for (int i = 0; i < hSize; i++) {
					BookUrl hBookUrl = history.get(i);
					KJFileUrl hKjfUrl = KJFileUrl.parse(hBookUrl.url);
					String hFileName = FileInfo.getFileName(hKjfUrl.filePath);
					boolean isExist = false;
					for (int j = 0; j < uhSize; j++) {
						BookUrl uBookUrl = uploadedHistory.get(j);
						KJFileUrl uKjfUrl = KJFileUrl.parse(uBookUrl.url);
						String uFileName = FileInfo.getFileName(uKjfUrl.filePath);
						// Matching is by bare file name, so same-named files in different folders
						// count as one book.
						if (hFileName.equals(uFileName)) {
							isExist = true;
							if (!hBookUrl.lastReadDate.equals(uBookUrl.lastReadDate)) {
								rh.records.add(hBookUrl);
								uBookUrl.lastReadDate = hBookUrl.lastReadDate;
								uBookUrl.lastReadBmc.percent = hBookUrl.lastReadBmc.percent;
								service.updateUpload(uBookUrl);
							}
							break;
						}
					}
					if (!isExist) {
						rh.records.add(hBookUrl);
						service.addUpload(hBookUrl);
					}
				}
				// From here on only the changed or new entries are serialized.
				history = rh;
			}
			if (history != null && history.size() > 0) {
				int oldSize = history.size();
				JSONArray categorysJArray = new JSONArray();
				
				try {
					for (int i = 0; i < oldSize; i++) {
						BookUrl bookUrl = history.get(i);
						JSONObject jObject = new JSONObject();
						KJFileUrl kjFileUrl = KJFileUrl.parse(bookUrl.url);
						// For a directory path, the inner path is appended so the name and
						// extension come from the inner file.
						if (FileSystem.dirIsExist(kjFileUrl.filePath)) {
							kjFileUrl.filePath = kjFileUrl.filePath + "/" + kjFileUrl.innerFilePath;
						}
						String fileName = FileInfo.getFileName(kjFileUrl.filePath);
						String exeName = FileInfo.getFileExeName(kjFileUrl.filePath);
						String persent = Float.toString(bookUrl.lastReadBmc.percent);
						if (!StringUtil.isEmpty(fileName) && !StringUtil.isEmpty(exeName) && fileName.length() > exeName.length()) {
							// Drops the extension and one separator character: "novel.txt" with
							// extension "txt" gives 9 - 4 = 5, so "novel".
							fileName = fileName.substring(0, fileName.length() - (exeName.length() + 1));
						}
						if (StringUtil.isEmpty(fileName)) {
							fileName = "";
						}
						if (StringUtil.isEmpty(exeName)) {
							exeName = "";
						}
						if (StringUtil.isEmpty(persent)) {
							persent = "";
						}
						// Author and chapter are always sent empty.
						String author = "";
						String chapterName = "";
						jObject.put("bn", fileName);
						jObject.put("au", author);
						jObject.put("chn", chapterName);
						jObject.put("lrpt", persent);
						jObject.put("lrt", bookUrl.lastReadDate);
						jObject.put("ext", exeName);
						categorysJArray.put(jObject);
					}
					// Any exception while building leaves the result null, so the thread sends
					// nothing.
					sb = categorysJArray.toString();
				} catch (Exception e) {
				}
			}
			return sb;
		}
		
		/**
		 * Always returns a new ViewerSetting filled from storage, starting the storage service
		 * first if no instance exists.
		 */
		private static ViewerSetting getUpdateSetting(Context mContext) {
			if (StorageService.instance() == null) {
				StorageService.startService(mContext);
			}
			ViewerSetting settingSetting = new ViewerSetting();
			StorageService.instance().loadSetting(settingSetting);
			return settingSetting;
		}

		/**
		 * Any exception, including a missing service, counts as no network.
		 */
		private static boolean availableNet(Context context) {
			try {
				ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		private static void checkDataInThread(final Context context) {
			long extraDelay = 0;
			// Sleeps between 200,000 and 1,100,000 ms, roughly 3 to 18 minutes; an interrupt just
			// prints the trace and ends the wait.
			extraDelay += AndroidUtil.getRandomInteger(200000,1100000);
			try {
				Thread.sleep(extraDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
