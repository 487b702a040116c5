/*
 * Feeds a ListView with feedback entries, each row showing the user's message and the reply with
 * their timestamps, plus the current user's avatar beside the message. The constructor resolves
 * one avatar URL and a matching local cache path once. Every row then shares a single bitmap
 * field. While that field is still null, each bound row starts a background task that copies or
 * downloads the image to the cache path, decodes it and stores it in the shared field, so later
 * rows reuse it. Rows are recycled through a holder of child views kept in each row's tag.
 */
package com.torsaza.framework.os.android.ui.uicontrols.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.model.file.FileSystem;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.data.FeedbackBean;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSConstant;
import com.torsaza.framework.os.android.ui.main.config.StorageService;
import com.torsaza.framework.os.android.util.AndroidUtil;
import com.torsaza.framework.os.android.util.StringUtil;
import com.torsaza.framework.os.android.util.ValueUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

    /**
     * Backing list, held by reference. getCount and getItem treat null as an empty list.
     */
    private List<FeedbackBean> mFeedbackList;

    /**
     * Absolute URL or content URI of the avatar once initAvater has resolved it. It is also the
     * source of mSavePath's file name.
     */
    private String mAvaterUrl;
    /**
     * Local cache file for the avatar, named after the whole URI-encoded avatar URL under the
     * cover directory, so each distinct URL gets its own file.
     */
    private String mSavePath;
    private Context mContext;
    /**
     * Decoded avatar shared by every row. It stays null until a background task succeeds, and once
     * set, rows bind it directly.
     */
    private Bitmap mBitmap;

    public FeedbackAdapter(Context context, List<FeedbackBean> feedbackList) {
        super();
        mFeedbackList = feedbackList;
        mContext = context;
        // Must run before any row is bound, because getView hands mAvaterUrl and mSavePath to the
        // avatar task.
        initAvater();
    }

    private void initAvater() {
        NBSUserInfo userInfo = null;

        // When checkStatus reports true, the profile is refreshed first, so the avatar read below
        // comes from the updated profile.
        if (UserProfileManageService.currentUserProfile().checkStatus(mContext)) {
            UserProfileManageService.updateProfile(mContext, false);
        }
        userInfo = UserProfileManageService.currentUserProfile().getCurrentProfile();

        mAvaterUrl = userInfo.avatar;

        if (!StringUtil.isEmpty(mAvaterUrl)) {
            // relative avatar paths are resolved against the book store host
            if (!mAvaterUrl.startsWith("content://")
                    && !mAvaterUrl.startsWith("http://")
                    && !mAvaterUrl.startsWith("https://")) {
                mAvaterUrl = NBSConstant.URL_BOOK_STORE + mAvaterUrl;
            }
            // Uri.encode escapes slashes and colons, so the full URL becomes one flat file name
            // rather than nested folders.
            mSavePath = StorageService.getCoverfDir() + "/" + Uri.encode(mAvaterUrl);
        } else {
            // Without an avatar a built-in content URI is used instead, with its own local path.
            mAvaterUrl = "content://com.torsaza.framework/Images/UserAvator/" + 1 + ".jpg";
            mSavePath = StorageService.getCoverfDir() + "/" + Uri.encode(mAvaterUrl);
        }
    }


    @Override
    public int getCount() {
        if (mFeedbackList == null) {
            // A null list reports zero rows.
            return new ArrayList<FeedbackBean>().size();
        } else {
            return mFeedbackList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (mFeedbackList == null) {
            return null;
        } else {
            return mFeedbackList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackBean bean = mFeedbackList.get(position);

        ViewHolder viewHolder;
        // Inflates the row and looks up its child views only for a fresh row. Recycled rows get
        // their holder back from the tag set below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.listitem_feedback_torsaza, parent, false);
            viewHolder.avater = (ImageView) convertView
                    .findViewById(R.id.iv_ming_avater);
            viewHolder.request = (TextView) convertView
                    .findViewById(R.id.tv_mine_feedback);
            viewHolder.response = (TextView) convertView
                    .findViewById(R.id.tv_torsaza_reply);
            viewHolder.requestTime = (TextView) convertView
                    .findViewById(R.id.tv_mine_feedback_time);
            viewHolder.responseTime = (TextView) convertView
                    .findViewById(R.id.tv_torsaza_reply_time);
            viewHolder.mineLayout = (LinearLayout) convertView
                    .findViewById(R.id.llyt_mine_layout);
            viewHolder.torsazaLayout = (LinearLayout) convertView
                    .findViewById(R.id.llyt_torsaza_layout);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (bean != null) {
            // Called for every bound row. Until the bitmap is cached, this may start another task
            // for this row's image view.
            setUserAvaterImage(viewHolder.avater);
            viewHolder.request
                    .setText(StringUtil.isEmpty(bean.getNvContent()) ? "" : bean
                            .getNvContent());
            viewHolder.response
                    .setText(StringUtil.isEmpty(bean.getNvReply()) ? "" : bean
                            .getNvReply());
            viewHolder.requestTime
                    .setText(StringUtil.isEmpty(bean.getdCreateDate()) ? ""
                            : bean.getdCreateDate());
            viewHolder.responseTime
                    .setText(StringUtil.isEmpty(bean.getdRepDate()) ? ""
                            : bean.getdRepDate());

            // Each half of the row is hidden when its text is empty, so a message with no reply
            // yet shows only the user's side.
            viewHolder.torsazaLayout.setVisibility(StringUtil.isEmpty(bean
                    .getNvReply()) ? View.GONE : View.VISIBLE);
            viewHolder.mineLayout
                    .setVisibility(StringUtil.isEmpty(bean.getNvContent()) ? View.GONE
                            : View.VISIBLE);
        }

        return convertView;
    }


    private void setUserAvaterImage(ImageView avater) {
        // A null bitmap means no task has finished successfully yet, so rows bound in the meantime
        // each start their own task.
        if (mBitmap == null) {
            // doInBackground reads params[0] as the URL and params[1] as the save path, so the
            // argument order matters.
            new GetAvaterAsyntask(avater).execute(mAvaterUrl, mSavePath);
        } else {
            avater.setImageBitmap(mBitmap);
        }
    }

    private class GetAvaterAsyntask extends AsyncTask<String, Void, Bitmap> {

        public ImageView mImageView;

        public GetAvaterAsyntask(ImageView imageView) {
            super();
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            boolean result = false;
            InputStream is = null;
            Bitmap bitmap = null;
            // With no parameters the task returns null, which onPostExecute ignores.
            if (ValueUtil.isEmpty(params)) {
                return bitmap;
            } else {
                String downloadUrl = params[0];
                String savePath = params[1];

                if (!StringUtil.isEmpty(downloadUrl)
                        && !StringUtil.isEmpty(savePath)) {
                    // Rewrites the http form of the app's own host into the content scheme, so the
                    // avatar is read through the content resolver below.
                    downloadUrl = downloadUrl.replaceAll("http://com.torsaza.framework",
                            "content://com.torsaza.framework");
                    // An existing cache file skips both the copy and the download.
                    result = FileSystem.fileIsExist(savePath);
                } else {
                    return bitmap;
                }

                // Content URIs are copied into the cache file through the content resolver. Other
                // URLs are downloaded only when external storage is present.
                if (!result && downloadUrl.startsWith("content://")) {
                    try {
                        is = mContext.getContentResolver().openInputStream(
                                Uri.parse(downloadUrl));
                        // copyFile's result decides below whether decoding is attempted.
                        result = FileSystem.copyFile(is, savePath, true);
                    } catch (FileNotFoundException e) {
                        // no local avatar resource; nothing to decode
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                } else if (!result && StorageService.isSdCardExist()) {
                    result = AndroidUtil.downloadFile(downloadUrl, savePath,
                            null);
                }

                // Decoding reads the cache file rather than a stream, so both sources end up at
                // the same path.
                if (result) {
                    bitmap = BitmapFactory.decodeFile(savePath);
                }

                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                // Caching the bitmap here, on the main thread, is what lets later rows skip the
                // task.
                mBitmap = result;
                if (mImageView != null && mBitmap != null) {
                    mImageView.setImageBitmap(mBitmap);
                }
            }

        }
    }

    /**
     * Holds a row's child views so recycled rows skip repeated findViewById lookups.
     */
    static class ViewHolder {
        ImageView avater;
        TextView request;
        TextView response;
        TextView requestTime;
        TextView responseTime;
        LinearLayout mineLayout;
        LinearLayout torsazaLayout;
    }
}
