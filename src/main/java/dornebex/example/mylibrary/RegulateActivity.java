package dornebex.example.mylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dornebex.example.mylibrary.util.SharedPrefUtils;
import dornebex.example.mylibrary.util.UmUtils;

public class RegulateActivity extends Activity {
    private TextView titleText;
    private LinearLayout confirmLayout,cancelLayout;
    private String title;
    private String currentTime;
    private String packagename;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widge);
        // Kept in a static field so getInstance returns the most recently created instance until
        // it is destroyed.
        regulateActivity = this;
        // getExtras is read without a fallback, so the activity expects to be started with an
        // extras bundle, as WidgeActivity provides; a missing key leaves its field null.
        Bundle bundle = getIntent().getExtras();
        title=bundle.getString("TitleText");
        packagename=bundle.getString("package");
        currentTime=bundle.getString("time");
        initView();
    }

    private void initView() {
        titleText=(TextView)findViewById(R.id.title_text);
        titleText.setText(title);
        confirmLayout=(LinearLayout)findViewById(R.id.confirm_layout);
        cancelLayout=(LinearLayout)findViewById(R.id.cancel_layout);
        // Confirm saves the same values that cancel saves, so after either answer WidgeActivity
        // prompts again only when the server supplies a strictly newer time than the one stored
        // here.
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            //确定跳转到市场
            @Override
            public void onClick(View v) {
                // umUtil is static and is read here with no null check, so setListener has to have
                // run before the user can press a button.
                umUtil.sureGoToMarket();
                SharedPrefUtils.writeIntToSP(getApplication(),"CountSet",1);
                SharedPrefUtils.writeStringToSP(getApplication(),"TitleSet","TitleText",title);
                SharedPrefUtils.writeStringToSP(getApplication(),"TimeSet","CurrentTime",currentTime);
                goToMarket(RegulateActivity.this,packagename);
                finish();
            }
        });
        // Cancel writes the same three preference entries as confirm, in a different order, so
        // declining also suppresses the prompt until a newer server time arrives.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //不跳转市场取消
                umUtil.unGoToMarket();
                Toast.makeText(RegulateActivity.this,"取消",Toast.LENGTH_SHORT).show();
                SharedPrefUtils.writeStringToSP(getApplication(),"TitleSet","TitleText",title);
                SharedPrefUtils.writeStringToSP(getApplication(),"TimeSet","CurrentTime",currentTime);
                SharedPrefUtils.writeIntToSP(getApplication(),"CountSet",1);
                Log.d("json","ungotomarket");
                finish();
            }
        });
    }
    /**
     * 调用应用市场下载APP
     * @param context
     * @param packageName
     */
    public void goToMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try{
            // NEW_TASK lets the start succeed even when the context passed in is not an activity.
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
        }catch (Exception e){
            // If no installed app handles market URIs, startActivity throws and the user gets a
            // short toast instead of a crash.
            Toast.makeText(this, "您的手机没有安装应用市场", Toast.LENGTH_SHORT)
                    .show();
            e.printStackTrace();
        }

    }
    protected void onPause() {
        super.onPause();
        // Lifecycle events are forwarded to the same static listener, so it must already be set
        // before the first resume.
        umUtil.umPause();
    }

    protected void onResume() {
        super.onResume();
        umUtil.umResume();
    }

    protected void onDestroy() {
        // The static reference is cleared only if it still points to this instance, so destroying
        // an older instance does not clear a newer one.
        if (regulateActivity == this) {
            regulateActivity = null;
        }
        super.onDestroy();
    }
    /**
     * Shared by every instance and installed through setListener; replacing it affects screens
     * that are already open.
     */
    public static UmUtils umUtil;
    public static RegulateActivity regulateActivity;

    /**
     * Returns null until an instance has been created, and again once it is destroyed.
     */
    public static RegulateActivity getInstance(){
        return regulateActivity;
    }
    public static void setListener(UmUtils obj){
        umUtil = obj;
        Log.d("json","setListener");
    }


}
