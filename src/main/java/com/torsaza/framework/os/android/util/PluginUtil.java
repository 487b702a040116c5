/*
 * Checks whether companion viewer apps and two payment packages are installed at a minimum version
 * code, offers a missing viewer plugin as a tap-to-download dialog, and opens PDF or comic-archive
 * files in the viewer app through a VIEW intent with a custom-scheme URI. startPlugin ties these
 * together: it checks the file extension, calls installPdfPlugin, and launches the viewer only
 * when nothing needs installing. Package checks go through AndroidUtil.softwareHasInstalled with a
 * package name and minimum version. Downloads are queued on the shared DownloadService.
 */
package com.torsaza.framework.os.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileInfo;
import com.torsaza.framework.model.file.KJFileUrl;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.net.download.DownloadService;
import com.torsaza.framework.os.android.net.download.DownloadTask;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.AlertDialog;

public class PluginUtil {
	
	/**
	 * Return codes of startPlugin. 0 also comes back when the launch fails or something is thrown;
	 * 1 means the install dialog was shown instead of launching.
	 */
	public static final int 	RESULT_NOT_SUPPORTED 	= 0;
	public static final int 	RESULT_NOT_INSTALL 		= 1;
	public static final int 	RESULT_OK					= 2;
	
	/**
	 * Minimum version codes passed to softwareHasInstalled. PDF support needs a newer build (1200)
	 * of the same viewer package than comic support (1000).
	 */
	public static final int 	PLUGIN_VER_COMIC			= 1000;
	public static final int 	PLUGIN_VER_PDF			= 1200;
	public static final int 	PLUGIN_VER_MX				= 5900;
	
	public static final int 	PLUGIN_VER_ALIPAY			= 8;
	public static final int 	PLUGIN_VER_TENPAY			= 9;
	
	public static final String	PLUGIN_NAME_COMIC			= "com.torsaza.comic";
	/**
	 * Same package name as the comic plugin, so PDF viewing is served by that app and differs only
	 * by the higher minimum version.
	 */
	public static final String PLUGIN_NAME_PDF 		= "com.torsaza.comic";
	public static final String	PLUGIN_NAME_MX				= "com.readermate";
	
	public static final String	PLUGIN_NAME_ALIPAY		= "com.alipay.android.app";
	public static final String	PLUGIN_NAME_TENPAY		= "com.tenpay.android.service"; 
	
	public static boolean pluginComicHasInstalled(Context ctx) {
		return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_COMIC, PLUGIN_VER_COMIC);
	}
	
	/**
	 * Checks the comic package against the PDF minimum, so a comic install older than 1200 still
	 * counts as missing here.
	 */
	public static boolean pluginPdfHasInstalled(Context ctx) {
		return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_COMIC, PLUGIN_VER_PDF);
	}
	
	public static boolean pluginMxHasInstalled(Context ctx) {
		return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_MX, PLUGIN_VER_MX);
	}
	
	public static boolean pluginVoiceHasInstalled(Context ctx) {
		return AndroidUtil.voiceRecognitionInstantlled(ctx);
	}
	
	public static boolean pluginAlipayHasInstalled(Context ctx) {
		return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_ALIPAY, PLUGIN_VER_ALIPAY);
	}
	
	public static boolean pluginTenpayHasInstalled(Context ctx) {
		return AndroidUtil.softwareHasInstalled(ctx, PLUGIN_NAME_TENPAY, PLUGIN_VER_TENPAY);
	}
	
	/**
	 * A null URL makes the download come from the server's apk folder. The result is true when the
	 * dialog was shown and false when a new enough version is already present.
	 */
	public static boolean installPdfPlugin(Context ctx) {	
		return installPlugin(ctx, PLUGIN_NAME_COMIC, null, "KingComic.apk", "开卷PDF插件", R.drawable.notify_pdf, PLUGIN_VER_PDF);
	}
	
	public static boolean installMxPlugin(Context ctx) {
		return installPlugin(ctx, PLUGIN_NAME_MX, null, "MX.apk", "第三方搜书引擎", R.drawable.notify_moxiang, PLUGIN_VER_MX);
	}
	
	/**
	 * Casts ctx to Activity, so callers must pass an Activity here.
	 */
	public static boolean installVoicePlugin(Context ctx) {
		return AndroidUtil.voiceSearchWithInstall((Activity)ctx, 0, true);
	}
	
	/**
	 * Returns true only when the package is absent or older than miniVer, which is when the dialog
	 * is shown. The download itself starts later, and only if the user taps the image.
	 */
	private static boolean installPlugin(final Context ctx, final String pluginName, final String url, final String downfilename, final String downfiledesc, int resid, final int miniVer) {
		boolean result = false;
		if( !AndroidUtil.softwareHasInstalled(ctx, pluginName, miniVer) ) {
			result = true;
			// Declared final so the click handler can cancel it after queuing the download.
			final AlertDialog dlg = new AlertDialog(ctx);
					ImageView iv = new ImageView(ctx);
					iv.setImageResource(resid);
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// With no network the dialog stays open and the user is told to enable
							// it, so they can tap again.
							if( !AndroidHardware.networkIsAvailable(ctx) ) {
								ApplicationInfo.youNeedToOpenNet(ctx);
							} else {
								// Example: downfilename MX.apk is saved as MX.apk in the app
								// download dir and, with a null url, fetched from URL_SERVER +
								// apk/MX.apk.
								String saveFullname = StorageService.getAppDownloadDir() + "/" + downfilename;
								String downloadUrl;
								if( url == null ) {
									downloadUrl = NBSConstant.URL_SERVER + "apk/" + downfilename;
								} else {
									downloadUrl = url;
								}
								final DownloadTask task = new DownloadTask(downloadUrl, saveFullname, downfiledesc);
								DownloadService service = DownloadService.startService(ctx.getApplicationContext());
								// A false from addTask is taken as the task already being queued,
								// so the user sees the already-exists message and no second
								// download starts.
								if( service.addTask(task) ) {
									service.scheduleTask();
									Toast.makeText(ctx,ctx.getString(R.string.plug_in_download),
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(ctx,ctx.getString(R.string.search_page_download_task_exist),
										Toast.LENGTH_LONG).show();
								}
								// Cancelled after either queue outcome, but not in the no-network
								// branch.
								dlg.cancel();
							}
						}
					});
					// Drops the background and blur so only the image shows. Tapping outside
					// dismisses the dialog without downloading.
					dlg.setCustomBackground(null);
					dlg.setView(iv);
					dlg.setCanceledOnTouchOutside(true);
					dlg.clearBlurBehind();
					dlg.show();
		}
		return result;
	}
	
	public static boolean installTenpayPlugin(Context ctx) {
		boolean result = false;
		return result;
	}
	
	/**
	 * The extension is read from the file part that KJFileUrl.parse extracts, not from the raw
	 * string. Only a non-empty PDF extension, in any letter case, returns true.
	 */
	public static boolean isSupported(String filePath) {
		boolean result = false;
		if( !StringUtil.isEmpty(filePath) ) {
			KJFileUrl url = KJFileUrl.parse(filePath);
			String fileExt = FileInfo.getFileExeName(url.filePath);
			if( !StringUtil.isEmpty(fileExt) ) {
				result = fileExt.equalsIgnoreCase("PDF");
			}
		}
		return result;
	}
	
	/**
	 * Returns RESULT_NOT_INSTALL when installPdfPlugin shows its dialog and RESULT_OK when the
	 * viewer intent was started. RESULT_NOT_SUPPORTED comes back for an empty or non-PDF path, a
	 * failed launch, or any Exception or Error thrown along the way.
	 */
	public static int startPlugin(Activity ctx, String filePath, int requestCode) {
		int result = RESULT_NOT_SUPPORTED;
		if( !StringUtil.isEmpty(filePath) ) {
			try {
				KJFileUrl url = KJFileUrl.parse(filePath);
				String fileExt = FileInfo.getFileExeName(url.filePath);
				if( !StringUtil.isEmpty(fileExt) ) {
					if( fileExt.equalsIgnoreCase("PDF") ) {
						if( url.filePath.startsWith("file:/") ) {
							filePath = url.filePath.substring(7);
						} else {
							filePath = url.filePath;
						}
						// installPdfPlugin also serves as the installed check: true means the
						// plugin is missing and the dialog is up, so launching is skipped.
						if( PluginUtil.installPdfPlugin(ctx) ) {
							result = RESULT_NOT_INSTALL;
						} else {
							if( launchComicPlugin(ctx, "PDF", filePath, null, requestCode) ) {
								result = RESULT_OK;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * The launch result is dropped, so callers get no signal when the viewer could not be started.
	 */
	public static void startPdfPlugin(Activity ctx, String fullFilename, int requestCode) {
		startComicPlugin(ctx, "PDF", fullFilename, null, requestCode);
	}
	
	public static void startComicPlugin(Activity ctx, String fileType, String fullFilename, String bookmark, int requestCode) {
		launchComicPlugin(ctx, fileType, fullFilename, bookmark, requestCode);
	}
	
	/**
	 * Any fileType outside the six listed returns false without starting anything. The path, and
	 * the bookmark as parameter p, are Uri.encode'd into the query. For example, /sdcard/a b.pdf
	 * with no bookmark gives id=%2Fsdcard%2Fa%20b.pdf. For DIR the id is replaced by
	 * FileInfo.convertPath(fullFilename, bookmark) and no p is sent. The viewer's result returns
	 * to ctx.onActivityResult under requestCode.
	 */
	private static boolean launchComicPlugin(Activity ctx, String fileType, String fullFilename, String bookmark, int requestCode) {
		boolean result = false;
		if( fileType.equalsIgnoreCase("PDF") ||
			 fileType.equalsIgnoreCase("CBZ") ||
			 fileType.equalsIgnoreCase("CBR") ||
			 fileType.equalsIgnoreCase("ZIP") ||
			 fileType.equalsIgnoreCase("RAR") ||
			 fileType.equalsIgnoreCase("DIR") ) {
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.addCategory("android.intent.category.DEFAULT");
				String uriStr = null;
				if( StringUtil.isEmpty(bookmark) ) {
					uriStr = "krc://comic:2020/view?id=" + Uri.encode(fullFilename);
				} else {
					uriStr = "krc://comic:2020/view?id=" + Uri.encode(fullFilename) + "&p=" + Uri.encode(bookmark);
				}
				if(fileType.equalsIgnoreCase("DIR")){
					uriStr="krc://comic:2020/view?id="+Uri.encode(FileInfo.convertPath(fullFilename, bookmark));
				}

				intent.setData(Uri.parse(uriStr));
				// If no installed app handles the URI this throws ActivityNotFoundException, which
				// is caught below, leaving result false.
				ctx.startActivityForResult(intent, requestCode);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
}
