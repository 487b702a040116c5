/*
 * Fetches chapter ("volume") lists and chapter content for online books. Content comes through the
 * NBS "book" API followed by a CDN download, with a fixed number of retries for each step. Volume
 * lists are first filled from caches (in-memory managers, StorageService or ApplicationInfo's
 * local store). When a cached page is missing or incomplete, a network request is issued, and its
 * callback writes the volumes into the OnlineResource's item slots. A single static flag keeps
 * third-party list requests from overlapping.
 */
package com.torsaza.framework.model.file.format.online;

import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.data.ThridPartyBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSBookInfo;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolume;
import com.torsaza.framework.os.android.model.nbs.NBSBookVolumeSet;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallbackProxy;
import com.torsaza.framework.os.android.net.nbs.NBSApiExecuter;
import com.torsaza.framework.os.android.net.util.OpenFailedReason;
import com.torsaza.framework.os.android.net.util.URLHelper;
import com.torsaza.framework.os.android.thirdpartyreader.util.ChareCenterHeReaderManger;
import com.torsaza.framework.os.android.thirdpartyreader.util.RuqestUtlisWoReader;
import com.torsaza.framework.os.android.thirdpartyreader.util.ThridPartyStaticManger;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineBookDataReqUtil {

	public final static int DEF_VOL_PAGE_SIZE = 30;
	public final static int THIRD_DEF_VOL_PAGE_SIZE = 200;
	private static OnlineBookDataReqUtil INSTANCE = new OnlineBookDataReqUtil();

	private static final int MAX_RETRY_TIMES = 5;

	/**
	 * Set before a third-party list request starts and cleared in its callback. While it is true,
	 * further third-party list requests are skipped rather than queued. It is shared by both
	 * branches and is not synchronized.
	 */
	private static boolean isInLoadingVolums = false;

	private OnlineBookDataReqUtil() {}

	public static OnlineBookDataReqUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * flag selects the "downloadcprsVolume" operation; otherwise "downloadcacheCdn" is used.
	 * Returns the content bytes, or null after both retry loops are exhausted. On the final failed
	 * attempt of either step, it records an OpenFailedReason for the book, choosing the message by
	 * whether errCode is -106. That step requires bid to parse as a long.
	 */
	public byte[] queryResourceItemContent(OnlineResourceItem item, String bid,
			boolean flag) {
		HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("User-Agent","com.torsaza.framework");
        httpHeaders.put("Cache-Control", "max-age=60");
		if (AndroidHardware.networkIsWifi(ApplicationInfo.appContext)) {
			httpHeaders.put("Connection", "Close");
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("vw", "nml");
		params.put("vsn", ApplicationInfo.version);
		if (ApplicationInfo.nbsApi.getToken() != null) {
			params.put("tk", ApplicationInfo.nbsApi.getToken());
		}
		if (flag) {
			params.put("op", "downloadcprsVolume");
		} else {
			params.put("op", "downloadcacheCdn");
		}
		params.put("vid", item.id);
		params.put("ak", "tkr_android");
		// The server numbers chapters from 1, while item.index is 0-based.
		params.put("oid", Integer.toString(item.index + 1));
		params.put("bid", bid);

		NBSApiExecuter executer = new NBSApiExecuter(
				ApplicationInfo.appContext, true);
		NBSApiExecuter.Result result = null;
		int i = 0;
		for (i = 0; i < MAX_RETRY_TIMES; i++) {
			result = executer.executeSync("book", params, httpHeaders);
			if (result != null && result.isOK()) {
				break;
			}
			if (i == (MAX_RETRY_TIMES - 1) && result != null) {
				String errMsg = null;
				if (result.error.errCode == -106) {
					errMsg = "\u8bf7\u6c42\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5";
				} else {
					errMsg = "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5";
				}
				ApplicationInfo.openFailedReason = new OpenFailedReason(
						Long.parseLong(bid), errMsg);
			}
		}
		if (result != null && result.isOK()) {
			// The first call only yields a CDN location. The chapter bytes come from a second
			// request to that URL.
			String url = URLHelper.getBookDownloadCdnUrl(result);
			if (url != null) {
				NBSApiExecuter.Result contextResult = null;
				for (int m = 0; m < MAX_RETRY_TIMES; m++) {
					contextResult = executer.getSynResultNew(url, null, null);
					// Unlike the first loop, this assumes getSynResultNew never returns null.
					if (contextResult.isOK()) {
						return (byte[]) contextResult.result;
					}
					if (m == (MAX_RETRY_TIMES - 1)) {
						String errMsg = null;
						if (contextResult.error.errCode == -106) {
							errMsg = "\u8bf7\u6c42\u8d85\u65f6";
						} else {
							errMsg = "\u7ae0\u8282\u52a0\u8f7d\u5931\u8d25";
						}
						ApplicationInfo.openFailedReason = new OpenFailedReason(
								Long.parseLong(bid), errMsg);
					}
				}
			}
		}
		return null;
	}

	/**
	 * type 1 uses the woid-based source; any other value uses the heid-based source. Pages are 200
	 * volumes long. For example, offset 450 gives pageIndex 3 and pageOffset 400.
	 */
	public void queryThirdResourceItemVoluemFromDB(
			final OnlineResource onlineRes, int offset, int type) {
		int pageSize = THIRD_DEF_VOL_PAGE_SIZE;
		int pageIndex = offset / THIRD_DEF_VOL_PAGE_SIZE + 1;
		int pageOffset = (pageIndex - 1) * THIRD_DEF_VOL_PAGE_SIZE;
		if (type == 1) {
			ThridPartyBookVolumeSet volumSet = ThridPartyStaticManger
					.GetWoBookVolums(onlineRes.woid);
			NBSBookVolumeSet woBookVolumes = null;
			int num = 0;
			boolean bb = false;
			if (volumSet != null) {
				woBookVolumes = volumSet.getBookVolumList();
				num = volumSet.getNum();
				int i = woBookVolumes.size();
				// The cached list counts as incomplete when fewer than num volumes are loaded and
				// offset+5 reaches the last loaded index. In that case the empty branch falls
				// through to a network fetch.
				if (i != num
						&& offset + 5 >= woBookVolumes.get(i - 1).index) {
				} else {
					// When the slot five chapters ahead is already filled, the resource is treated
					// as current and nothing is done.
					OnlineResourceItem one = onlineRes.getItem(offset + 5);
					if (one != null)
						return;

					saveThirdVolumes(onlineRes, woBookVolumes);
					bb = true;
				}
			} else {
				volumSet = StorageService.instance().GetBooklistJson(
						onlineRes.woid);
				if (volumSet != null) {
					// A list restored from storage is put into the in-memory cache, but bb stays
					// false, so a network fetch still follows.
					ThridPartyStaticManger.SetWoBookVolums(volumSet);
				} else if (offset > 200) {
					// fetch everything up to the requested chapter as one page
					pageSize = (offset / THIRD_DEF_VOL_PAGE_SIZE + 1)
							* THIRD_DEF_VOL_PAGE_SIZE;
					pageIndex = 1;
				}
			}
			if (!bb && !isInLoadingVolums) {
				isInLoadingVolums = true;
				// Falls back to the resource's own item count when no cached total is known.
				int vct = num;
				if (vct == 0) {
					vct = onlineRes.getItemCount();
				}
				NBSApiCallback callback = new NBSApiCallback() {
					@Override
					public void onFinished(Object obj) {
						super.onFinished(obj);
						isInLoadingVolums = false;
						if (obj != null) {
							NBSBookVolumeSet volumSet = (NBSBookVolumeSet) obj;
							saveThirdVolumes(onlineRes, volumSet);
						}
					}
				};
				RuqestUtlisWoReader.GetBookChapters(onlineRes.woid,
						onlineRes.cwochid, onlineRes.cwoid,
						String.valueOf(pageIndex),
						pageSize, onlineRes.id, callback,
						true, vct, pageOffset, null);
			}
		} else {
			ThridPartyBookVolumeSet volumSet = ThridPartyStaticManger
					.getHeBookVolumLists(onlineRes.heid);
			NBSBookVolumeSet heBookVolumes = null;
			int num = 0;
			boolean bb = false;
			if (volumSet != null) {
				heBookVolumes = volumSet.getBookVolumList();
				num = volumSet.getNum();
			} else {
				volumSet = StorageService.instance().GetBooklistJson(
						onlineRes.heid);
				if (volumSet != null) {
					ThridPartyStaticManger.SetHeBookVolums(volumSet);
				} else if (offset > 200) {
					pageSize = (offset / THIRD_DEF_VOL_PAGE_SIZE + 1)
							* THIRD_DEF_VOL_PAGE_SIZE;
				}
			}
			// heBookVolumes is set only from the in-memory cache. A list just restored from
			// storage still leads to a network request below.
			if (heBookVolumes != null) {
				int i = heBookVolumes.size();
				if (i != num && offset + 5 >= heBookVolumes.get(i - 1).index) {
				} else {
					OnlineResourceItem one = onlineRes.getItem(offset + 5);
					if (one != null)
						return;
					saveThirdVolumes(onlineRes, heBookVolumes);
					bb = true;
				}

			}
			if (!bb && !isInLoadingVolums) {
				isInLoadingVolums = true;
				int vct = num;
				if (vct == 0) {
					vct = onlineRes.getItemCount();
				}
				NBSApiCallback callback = new NBSApiCallback() {
					@Override
					public void onFinished(Object obj) {
						super.onFinished(obj);
						isInLoadingVolums = false;
						if (obj != null) {
							NBSBookVolumeSet volumSet = (NBSBookVolumeSet) obj;
							saveThirdVolumes(onlineRes, volumSet);
						}
					}
				};

				NBSBookInfo bookInfo = new NBSBookInfo();
				bookInfo.id = onlineRes.id;
				bookInfo.heid = onlineRes.heid;
				ChareCenterHeReaderManger.getInstance().getHeReaderBookList(
						bookInfo, "asc", "1", String.valueOf(vct), true,
						false, callback, null);
			}
		}
	}

	/**
	 * Writes each volume into the slot with the same position (0..size-1), reusing any existing
	 * item object. Keys are not set here.
	 */
	private void saveThirdVolumes(OnlineResource onlineRes,
			NBSBookVolumeSet volumSet) {
		int size = volumSet.size();
		for (int i = 0; i < size; i++) {
			NBSBookVolume volume = volumSet.get(i);
			OnlineResourceItem volumeItem = onlineRes.getItem(i);
			if (volumeItem == null)
				volumeItem = new OnlineResourceItem();
			volumeItem.init(volume.id, volume.index, volume.purchaseType,
					volume.name);
			onlineRes.setItem(i, volumeItem);
		}
	}

	/**
	 * Uses the locally stored page of 30 volumes when it is complete; otherwise it requests that
	 * page from the server.
	 */
	public void queryResourceItemVolueFromDB(OnlineResource onlineRes,
			int offset) {
        if(onlineRes == null){
            return;
        }
		String user = ApplicationInfo.nbsApi.getUserName();
		int pageIndex = offset / DEF_VOL_PAGE_SIZE + 1;
		int index = (pageIndex - 1) * DEF_VOL_PAGE_SIZE;
		NBSBookVolumeSet volumSet = ApplicationInfo.loadVolums(onlineRes.id,
				user, index, DEF_VOL_PAGE_SIZE);
		boolean bb = false;
		// -1 from getBookVct means the total is unknown, so the resource's own item count is used
		// instead.
		int vct = ApplicationInfo.getBookVct(Long.parseLong(onlineRes.id));
		if (vct == -1) {
			vct = onlineRes.getItemCount();
		}
		int maxPageIndex = vct / DEF_VOL_PAGE_SIZE + 1;
		int mod = vct % DEF_VOL_PAGE_SIZE;
		int size = volumSet.size();
		// A page counts as complete when it is full, or when it is the last page and holds exactly
		// the remainder. For example, with vct 65: maxPageIndex is 3 and mod is 5, so offset 62
		// (pageIndex 3, index 60) with 5 stored volumes is complete.
		if (size == DEF_VOL_PAGE_SIZE
				|| (pageIndex == maxPageIndex && size == mod)) {
			bb = true;
		}

		if (bb) {
			saveVolumes(onlineRes, volumSet, index);
		} else {
			queryResourceItemVolume(onlineRes, DEF_VOL_PAGE_SIZE, offset);
		}
	}

	/**
	 * Writes volumes into consecutive slots starting at index. A volume with iscp 1 also gets a
	 * key built from its id.
	 */
	private void saveVolumes(OnlineResource onlineRes,
			NBSBookVolumeSet volumSet, int index) {
		int size = volumSet.size();
		for (int i = 0; i < size; i++) {
			NBSBookVolume volume = volumSet.get(i);
			OnlineResourceItem volumeItem = onlineRes.getItem(index);
			if (volumeItem == null)
				volumeItem = new OnlineResourceItem();
			volumeItem.init(volume.id, volume.index, volume.purchaseType,
					volume.name);
			if (volume.iscp == 1) {
				volumeItem.setKey("key" + volume.id);
			}
			onlineRes.setItem(index, volumeItem);
			index++;
		}
	}

	private void queryResourceItemVolume(final OnlineResource onlineRes,
			final int pageSize, int offset) {
		if (onlineRes != null) {
			final int pageIndex = offset / pageSize + 1;
			HashMap<String, String> httpHeaders = new HashMap<String, String>();
            httpHeaders.put("User-Agent","com.torsaza.framework");
            httpHeaders.put("Cache-Control", "max-age=60");
			if (AndroidHardware.networkIsWifi(ApplicationInfo.appContext)) {
				httpHeaders.put("Connection", "Close");
			}

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("vw", "nml");
			params.put("vsn", ApplicationInfo.version);
			if (ApplicationInfo.nbsApi.getToken() != null) {
				params.put("tk", ApplicationInfo.nbsApi.getToken());
			}
			params.put("op", "getbookvolumelist");
			params.put("bid", onlineRes.id);
			params.put("pi", Integer.toString(pageIndex));
			params.put("ps", Integer.toString(pageSize));
			params.put("ak", "tkr_android");
			params.put("iscp", "true");

			// The callback parses the JSON array into volumes, stores them at
			// pageSize*(pageIndex-1), and records them as bought chapters for the current user. An
			// exception anywhere in parsing drops the whole page after the stack trace is printed.
			NBSApiCallbackProxy callback = new NBSApiCallbackProxy(null) {
				public void onFinished(Object result) {
					try {
						JSONArray vcs = (JSONArray) result;
						int length = vcs.length();
						if (length > 0) {
							NBSBookVolumeSet volumSet = new NBSBookVolumeSet();
							for (int i = 0; i < length; i++) {
								final JSONObject item = vcs.getJSONObject(i);
								if (item.length() > 0) {
									NBSBookVolume volume = new NBSBookVolume();
									volume.name = item.getString("vn");
									volume.extName = item.getString("ext");
									volume.word = getInteger(item, "ws", 0);
									volume.size = getInteger(item, "bs", 0);
									int integer = getInteger(item, "isc", 1);
									// downloadType is 1 when "isc" is 0 or "isuc" is 1, and 0
									// otherwise.
									volume.downloadType = (integer == 0 || getInteger(item, "isuc", 0) == 1) ? 1 : 0;
									volume.id = item.getString("vid");
									// Converts the server's 1-based "oid" to a 0-based index, and
									// maps "isc" 0/1 to purchaseType 1/2, which matches the range
									// writeItem accepts.
									volume.index = item.getInt("oid") - 1;
									volume.purchaseType = item.getInt("isc") + 1;
									if (item.has("isuc")) {
										volume.iscp = item.getInt("isuc");
									}
									volumSet.add(volume);
								}
							}

							int index = pageSize * (pageIndex - 1);
							saveVolumes(onlineRes, volumSet, index);
							String user = ApplicationInfo.nbsApi.getUserName();
							StorageService.instance().insertBoughtChapters(
									onlineRes.id, user, volumSet, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onFailed(NBSError error) {
					super.onFailed(error);
					if (error != null) {
						ToastHelper.show(ApplicationInfo.appContext,
								error.errMsg);
					}
				}
			};
			new NBSApiExecuter(ApplicationInfo.appContext, true).executeSync("book",
					params, httpHeaders, callback);
		}
	}

	/**
	 * Reads the value as a string and parses it. A missing key falls back to defValue. A
	 * non-numeric value throws NumberFormatException out of this method, which the surrounding
	 * callback's catch receives.
	 */
	private int getInteger(JSONObject object, String key, Integer defValue) {
		int result = defValue;
		try {
			String string = object.getString(key);
			if (string != null && string.length() != 0) {
				result = Integer.parseInt(string);
			}
		} catch (JSONException e) {
            result = defValue;
		}

		return result;
	}

}
