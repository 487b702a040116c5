/*
 * Decides, after a delay, whether to launch RegulateActivity, using server-supplied parameters; it
 * has no layout of its own. onCreate reads the channel extra and starts a worker thread. That
 * thread initialises an OnlineParameterRequest, passes it the channel, sleeps twelve seconds, and
 * then calls setDialog on the same thread. setDialog compares the saved CountSet flag and
 * CurrentTime with the request's create time and flags. When a prompt is due, it starts
 * RegulateActivity with title, package and time extras and finishes itself. The preference keys it
 * reads are the ones RegulateActivity writes when the user answers.
 */
package dornebex.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import dornebex.example.mylibrary.util.OnlineParameterRequest;
import dornebex.example.mylibrary.util.SharedPrefUtils;

public class WidgeActivity extends Activity {
    private static final String TAG = "WidgeActivity";
    private String currentTime;
    private String localTime;
    private OnlineParameterRequest opr;
    private String channel;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        channel=bundle.getString("channel");
        // opr is created on the main thread and then used only by the worker thread, which calls
        // setDialog with whatever values opr holds after the sleep.
        opr = new OnlineParameterRequest();
        //子线程中请求参数，延时后判断是否弹窗
        new Thread(new Runnable() {
            @Override
            public void run() {
                opr.initRequest();
                opr.setUmChannel(channel);
                try {
                    // setDialog runs only after this fixed 12000 ms pause; an interrupt during the
                    // sleep skips setDialog entirely, so no prompt is shown on that run.
                    Thread.sleep(12000);
                    setDialog();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    private void setDialog(){
        Context applicationContext = getApplication();
        currentTime = opr.getCreateTime();
        int timestate= SharedPrefUtils.readIntFromSP(getApplication(),"CountSet",0);
        localTime = SharedPrefUtils.readStringFromSP(applicationContext,"TimeSet","CurrentTime");
        //判断参数中是否打开了弹窗
        if(!opr.isDialog()){
            return;
        }
        /**一、本地没有记录时，保存记录和服务器时间，并在参数允许时跳转弹窗。
         *二、否则比较服务器时间和本地保存的时间，服务器时间较新时跳转弹窗。
         */
        if((opr.isDialog()&&timestate==0)|| localTime==null ){
            SharedPrefUtils.writeIntToSP(getApplication(),"CountSet",1);
            SharedPrefUtils.writeStringToSP(getApplication(),"TimeSet","CurrentTime",currentTime);
            if(opr.isOpenDialog()){
                // An empty detail string means no prompt; otherwise the detail becomes
                // RegulateActivity's title.
                if (!opr.getDetial().equals("")){
                    Intent activity = new Intent(applicationContext,RegulateActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TitleText", opr.getDetial());
                    bundle.putString("package",opr.getAppPackage());
                    bundle.putString("time",opr.getCreateTime());
                    Log.d("json","bundle时间："+opr.getCreateTime());
                    activity.putExtras(bundle);
                    // NEW_TASK is required because the start goes through the application context;
                    // NO_USER_ACTION marks the switch as not user-initiated.
                    activity.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    applicationContext.startActivity(activity);
                    overridePendingTransition(0, 0);
                    finish();

                }
            }
        }else {
            // Reached when CountSet is nonzero and a time was saved. The saved time is read again,
            // and an empty string also ends the check without a prompt.
            String loaclTime = SharedPrefUtils.readStringFromSP(applicationContext, "TimeSet", "CurrentTime");
            if (loaclTime == null || loaclTime.equals("")) {
                return;
            } else {
                Date serverTime = changeToDate(opr.getCreateTime());
                Date localTime = changeToDate(SharedPrefUtils.readStringFromSP(applicationContext, "TimeSet", "CurrentTime"));
                Log.d("json", currentTime + "当前");
                Log.d("json", loaclTime + "本地");
                // Only a strictly later server time prompts; equal times, such as the value saved
                // after the last answer, do not.
                if (serverTime.getTime() > localTime.getTime()) {
                    // Unlike the first branch, this path writes nothing to preferences; the saved
                    // time changes only once the user answers in RegulateActivity.
                    if (!opr.getDetial().equals("")&&opr.isOpenDialog()) {
                        Intent activity = new Intent(applicationContext, RegulateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TitleText", opr.getDetial());
                        bundle.putString("package", opr.getAppPackage());
                        bundle.putString("time", opr.getCreateTime());
                        activity.putExtras(bundle);
                        activity.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext.startActivity(activity);
                        //不显示切换动画
                        overridePendingTransition(0, 0);
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Parses the pattern yyyy-MM-dd HH:mm:ss in the default locale and time zone; on a
     * ParseException it prints the trace and returns null. A new formatter is built on each call,
     * so no formatter state is shared between threads.
     */
    public Date changeToDate(String time) {
        final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(time.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishing in onStop ends the activity once it leaves the screen, but the worker thread keeps
     * running and still calls setDialog after its delay.
     */
    protected void onStop() {
        super.onStop();
        finish();
    }
}
