/*
 * Builds a settings screen of grouped menu items and turns each tapped item into an action:
 * opening another activity, showing a dialog, or running a backup or restore. Item clicks arrive
 * in onItemClick, which treats the long id as the item's string resource id and passes it to
 * onMenuCmd. Backup and restore first ask for confirmation. They then run on a worker thread
 * behind a progress dialog and report back through a Handler message, which dismisses the shared
 * progressDlg and shows a toast. A successful restore also rebuilds the online account state and
 * refreshes the bookshelf.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.channel.ChannelInfo;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.nbs.NBSLoginInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApi;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.AppSettingActivity;
import com.torsaza.framework.os.android.ui.activity.AppSettingLightActivity;
import com.torsaza.framework.os.android.ui.activity.CleanerActivity;
import com.torsaza.framework.os.android.ui.activity.DownloadActivity;
import com.torsaza.framework.os.android.ui.activity.FeedbackActivity;
import com.torsaza.framework.os.android.ui.activity.MoreOptionSettingActivity;
import com.torsaza.framework.os.android.ui.activity.OnlineUpdateActivity;
import com.torsaza.framework.os.android.ui.activity.PluginActivity;
import com.torsaza.framework.os.android.ui.activity.UIFactory;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.ui.uicontrols.ProgressDialog;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.ui.uicontrols.widget.SettingBlockView;

/**
 * The hosting context must be an Activity, since initUI casts it and every navigation call goes
 * through that activity.
 */
public class MoreOptionSettingPage extends ScrollView implements AdapterView.OnItemClickListener {
    private Context mContext;
    private Activity mActivity;

    private SettingBlockView settingCommon;
    private SettingBlockView settingSecurity;
    private SettingBlockView systemCommon;

    public MoreOptionSettingPage(Context context) {
        super(context);
        initUI(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout this ScrollView's child, so the
     * findViewById calls below search it; each setItems call gives a block its string ids and this
     * page as click listener.
     */
    protected void initUI(Context context) {
        mContext = context;
        mActivity = (Activity) mContext;
        setBackgroundColor(Color.parseColor("#f2f2f2"));

        LayoutInflater factory = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.page_seting_more, this, true);

        settingCommon = (SettingBlockView) findViewById(R.id.setting_common);
        settingCommon.setItems(new int[]{R.string.TBI_Menu}, this);

        systemCommon =(SettingBlockView) findViewById(R.id.system_tools);
        systemCommon.setItems(new int[]{
                R.string.cache_cleaner,
                R.string.plugin_center,
                R.string.download_manager,
                R.string.sys_set_common_setting_backup,
                R.string.sys_set_common_setting_restore}, this);

        settingSecurity = (SettingBlockView) findViewById(R.id.setting_security);
        settingSecurity.setItems(new int[]{R.string.recent_page_password}, this);

        // settingCommon now refers to the about-us block; the first block keeps the items and
        // listener it was given, only the field reference changes.
        settingCommon = (SettingBlockView) findViewById(R.id.setting_aboutus);
        settingCommon.setItems(new int[]{
                R.string.TBI_Feedback,
                R.string.TBI_Net_OnlineUpdate,
                R.string.common_web_tel,
                R.string.TBI_ShowUserGuide,
                R.string.TBI_AboutUs}, this);
    }

    /**
     * The long id is narrowed to int and compared against R.string ids, so dispatch only matches
     * when an item's id is its string resource id. needBookshelfRefresh is raised as soon as the
     * restore item is tapped, before the user confirms.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long cmdId) {
        onMenuCmd((int) cmdId);
        if (cmdId == R.string.sys_set_common_setting_restore) {
            needBookshelfRefresh = true;
        }
    }

    /**
     * Public flag that this class only ever sets to true; nothing here clears it.
     */
    public boolean needBookshelfRefresh = false;

    /**
     * Chained comparisons pick at most one action per id; an id that matches no branch does
     * nothing.
     */
    private void onMenuCmd(int cmdId) {
        Intent intent = null;

        if (cmdId == R.string.TBI_Menu) {
            if (ChannelInfo.isSameChannel(mActivity, "Meizu")) {
                intent = new Intent(mActivity, AppSettingLightActivity.class);
            } else {
                intent = new Intent(mActivity, AppSettingActivity.class);
            }
            // Request code 107 lets the hosting activity's onActivityResult tell this settings
            // result apart from the more-options screen, which uses 169.
            mActivity.startActivityForResult(intent, 107);
        } else if (cmdId == R.string.sys_set_common_setting_backup) {
            UIFactory.showConfirmDlg(mActivity, R.string.sys_set_common_setting_backup, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before the job starts, so the confirm dialog and the
                    // progress dialog are never both up.
                    dialog.dismiss();
                    systemBackup();
                }
            }, null);
        } else if (cmdId == R.string.sys_set_common_setting_restore) {
            UIFactory.showConfirmDlg(mActivity, R.string.sys_set_common_setting_restore, R.string.conform_dlg_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    systemRestore();
                }
            }, null);
        } else if (cmdId == R.string.TBI_AboutUs) {
            // createAboutUsDlg may return null, in which case nothing is shown.
            Dialog dialog = UIFactory.createAboutUsDlg(mActivity);
            if (dialog != null) {
                dialog.show();
            }
        } else if (cmdId == R.string.recent_page_password) {
            UIFactory.changePassword(mActivity);
        } else if (cmdId == R.string.more_option_page_title) {
            intent = new Intent(mContext, MoreOptionSettingActivity.class);
            if (intent != null) {
                mActivity.startActivityForResult(intent, 169);
            }
        } else if (cmdId == R.string.download_manager) {
            intent = new Intent(mContext, DownloadActivity.class);
            if (intent != null) {
                mActivity.startActivity(intent);
            }
        } else if (cmdId == R.string.cache_cleaner) {
            intent = new Intent(mContext, CleanerActivity.class);
            if (intent != null) {
                mActivity.startActivity(intent);
            }
        } else if (cmdId == R.string.plugin_center) {
            intent = new Intent(mContext, PluginActivity.class);
            if (intent != null) {
                mActivity.startActivity(intent);
            }
        } else if (cmdId == R.string.recent_page_quit) {
            mActivity.finish();
        } else if (cmdId == R.string.TBI_Net_OnlineUpdate) {
            mActivity.startActivity(new Intent(mActivity, OnlineUpdateActivity.class));
        } else if (cmdId == R.string.TBI_HelpUs) {
            try {
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                mActivity.startActivity(intent);
            } catch (Exception e) {

            } catch (Error e) {

            }
        } else if (cmdId == R.string.common_web_tel) {
            Dialog dia = UIFactory.createCustomServiceDlg(mContext);
            if (dia != null) dia.show();
        } else if (cmdId == R.string.TBI_Feedback) {
            // the page lists this item; it opens the feedback thread
            mActivity.startActivity(new Intent(mActivity, FeedbackActivity.class));
        }
    }

    /**
     * Shared by backup and restore. It is set when a job starts and cleared by the handler when
     * that job's message arrives; starting another job first replaces the reference.
     */
    private ProgressDialog progressDlg;
    /**
     * Shows the progress dialog, then runs ApplicationInfo.restore off the calling thread so the
     * screen is not blocked while it works.
     */
    public void systemRestore() {
        progressDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.tips_wait_for_operator));
        new Thread() {
            public void run() {
                // This holds the failure text when restore throws. The message is still sent so the
                // progress dialog gets dismissed.
                String info = "";
                boolean ok = false;
                try {
                    ApplicationInfo.restore(mContext);

                    info = mContext.getString(R.string.tips_restore_ok);
                    ok = true;
                } catch (Exception e) {
                    info = mContext.getString(R.string.operation_fail);
                }
                // what = 1 selects the restore branch in the handler. It must be sent on both
                // success and failure; arg1 is 1 only on success.
                handler.sendMessage(handler.obtainMessage(1, ok ? 1 : 0, 0, info));
            }
        }.start();
    }

    /**
     * Same pattern as systemRestore but with StorageService.backup and what = 2; the message
     * carries only the toast text, since a backup needs no follow-up.
     */
    private void systemBackup() {
        progressDlg = ProgressDialog.show(mContext, null, mContext.getString(R.string.tips_wait_for_operator));
        new Thread() {
            public void run() {
                String info = "";
                try {
                    StorageService.backup(mContext);
                    info = mContext.getString(R.string.tips_backup_ok);
                } catch (Exception e) {
                    info = mContext.getString(R.string.operation_fail);
                }
                handler.sendMessage(handler.obtainMessage(2, info));
            }
        }.start();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the page, so dialog
     * dismissal and toasts run there rather than on the worker threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                    ToastHelper.show(mContext, (String) msg.obj);
                    // A failed restore (arg1 0) stops after the toast and leaves the login state
                    // untouched.
                    if (msg.arg1 == 0) {
                        break;
                    }

                    // The global API object is replaced with one built on a new NBSLoginInfo
                    // before login state is rebuilt from the restored data.
                    ApplicationInfo.nbsApi = new NBSApi(new NBSLoginInfo());
                    // Online, autoLogin runs with an empty string. When it finishes, it refreshes
                    // the bookshelf page if one exists and starts a sync for the user name the API
                    // then reports.
                    if (AndroidHardware.networkIsAvailable(mContext)) {
                        NBSApiCallback callback = new NBSApiCallback() {
                            @Override
                            public void onFinished(Object obj) {
                                if (ApplicationInfo.nbookShelfPage != null) {
                                    ApplicationInfo.nbookShelfPage.refresh();
                                }

                                String userName = ApplicationInfo.nbsApi.getUserName();

                                SyncUtil.getInstance().sync(mContext, userName, true, false);
                            }
                        };
                        ApplicationInfo.nbsApi.autoLogin(mContext, "", callback);
                    } else {
                        // Offline, the stored login info is reused with its token cleared, and the
                        // user's cloud bookshelf folder is set up under the online cache dir; the
                        // bookshelf is refreshed even when no stored login exists.
                        NBSLoginInfo loginInfo = StorageService.instance().loadNBSLoginInfo();
                        if (loginInfo != null) {
                            loginInfo.token = null;
                            ApplicationInfo.nbsApi.setLoginInfo(loginInfo);

                            String onlineFolder = StorageService.getOnlineCacheDir();
                            ApplicationInfo.nbsApi.onCreatUserCloudBookShelfDir(onlineFolder, loginInfo.userName);
                        }
                        if (ApplicationInfo.nbookShelfPage != null) {
                            ApplicationInfo.nbookShelfPage.refresh();
                        }
                    }


                    break;
                case 2:
                    // Backup results only need the dialog closed and the text shown.
                    if (progressDlg != null) {
                        progressDlg.dismiss();
                        progressDlg = null;
                    }
                    ToastHelper.show(mContext, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };
}
