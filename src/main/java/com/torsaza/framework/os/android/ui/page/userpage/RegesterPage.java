/*
 * Builds the registration page. The user enters an account name, a password with optional
 * confirmation and an optional email, or asks the server for a generated account through quick
 * registration. InitalPage caches the inputs in fields, wires the show-password checkbox and both
 * buttons, and creates one WaitDialog that each click resets and reuses. Register validates the
 * input and sends an NBSUserInfo through nbsApi, using changeUserReg when an account is already
 * logged in and userReg otherwise; both report to the shared callback field. Quick registration
 * only fills the form from quickRegCallback, so the user still has to press register.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.model.ApplicationInfo;
import com.torsaza.framework.os.android.model.UserProfileManageService;
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.model.nbs.NBSUserInfo;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.net.util.SyncUtil;
import com.torsaza.framework.os.android.ui.activity.UserOSActivity;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

public class RegesterPage extends XBasePage implements View.OnClickListener {

    private Context mContext;
    /**
     * Cached in InitalPage and read by onClick and both callbacks.
     */
    private EditText nameText, paswd1Text, paswd2Text, emailText;
    private CheckBox check;
    private View comfirmedView;
    /**
     * Created once at the end of InitalPage; onClick resets it and sets a message for each
     * request.
     */
    private WaitDialog waitFeedback;
    
    /**
     * Shared by userReg and changeUserReg. On success it clears the cloud history, flags SyncUtil
     * to refresh and marks sync ready, and updates the flash setting. It then sets page code 1000
     * on the hosting UserOSActivity and finishes it, refreshes the stored profile when one exists,
     * and shows a success toast. The cast requires ManangerPage's activity to be a UserOSActivity.
     */
    private NBSApiCallback callback = new NBSApiCallback(){

		@Override
		public void onFailed(NBSError error) {
			showErr(mContext, error);
		}

		@Override
		public void onFinished(Object obj) {
			ApplicationInfo.cloudHistory.clear();
        	SyncUtil.getInstance().setIsNeedRefresh(true);
        	SyncUtil.getInstance().setSyncReady();
        	ApplicationInfo.setFlash(true, true, mContext);
        	
        	UserOSActivity activity = (UserOSActivity)ManangerPage.getInstance().getActivity();
        	activity.setPageCode(1000);
        	activity.finish();
        	if(UserProfileManageService.currentUserProfile() != null) {
    			UserProfileManageService.updateProfile(mContext, true);
    		}
			ToastHelper.show(mContext, R.string.user_center_txt14);
		}};
	   
	 private NBSApiCallback quickRegCallback = new NBSApiCallback() {

        @Override
        public void onFinished(Object result) {
            // A null or non-String result leaves the form unchanged.
            if (result != null && result instanceof String) {
                nameText.setText((String) result);
                
                String pwd = (String)result;
                
                // The suggested password is the last six characters of the generated name, e.g.
                // "abc1234567" gives "234567". When StringUtil.lessThan(pwd, 6) holds, the fixed
                // six-character fallback is used instead. Both password fields get the same value,
                // the email is cleared, and checking the box hides the confirmation.
                if(StringUtil.lessThan(pwd, 6)){
                	pwd = "123456";
                }else{
                	pwd = pwd.substring(pwd.length() - 6);
                }
                
                paswd1Text.setText(pwd);
                paswd2Text.setText(pwd);
                emailText.setText("");
                check.setChecked(true);
            }
        }

        @Override
        public void onFailed(NBSError error) {
            // A failure shows a fixed toast rather than the server error, and getContext must be
            // an Activity for the cast.
            ToastHelper.show((Activity) getContext(), R.string.err_nbs_quick_account_create_fail);
        }
    };
    
    public RegesterPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        InitalPage();
    }

    public RegesterPage(Context context, XBasePage root) {
        super(context, root);
        this.mContext = context;
        InitalPage();
    }

    @Override
    public void InitalPage() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams pl = null;
        View mContentView = mLayoutInflater.inflate(R.layout.page_user_regester, null);
        
        nameText = (EditText)mContentView.findViewById(R.id.user_counter);
        paswd1Text = (EditText)mContentView.findViewById(R.id.user_pswd1);
        paswd2Text = (EditText)mContentView.findViewById(R.id.user_pswd2);
        emailText  = (EditText)mContentView.findViewById(R.id.user_email);
        
        check  = (CheckBox)mContentView.findViewById(R.id.show_pswd);
        // Checked reveals both password fields as plain single-line text and hides the
        // confirmation block; unchecked masks them and shows it again. The listener reads
        // comfirmedView, so that field must be assigned before the first setChecked call.
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				 if(isChecked){
					 comfirmedView.setVisibility(View.GONE);
					 paswd1Text.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
					 paswd2Text.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
					 paswd1Text.setInputType(InputType.TYPE_CLASS_TEXT);
					 paswd2Text.setInputType(InputType.TYPE_CLASS_TEXT);
				 }else{
					 comfirmedView.setVisibility(View.VISIBLE);
					 paswd1Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					 paswd2Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					 paswd1Text.setTransformationMethod(PasswordTransformationMethod.getInstance());
					 paswd2Text.setTransformationMethod(PasswordTransformationMethod.getInstance());
				 }
				
			}
        	
        });
        
        // Assigned before setChecked so the listener can use it. The revealed states are then also
        // applied directly, so the page starts revealed whether or not the listener fired.
        comfirmedView = mContentView.findViewById(R.id.confirmed);
        check.setChecked(true);
        comfirmedView.setVisibility(View.GONE);
        paswd1Text.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
		paswd2Text.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
		paswd1Text.setInputType(InputType.TYPE_CLASS_TEXT);
		paswd2Text.setInputType(InputType.TYPE_CLASS_TEXT);
        
        TextView mChkView = (TextView) mContentView.findViewById(R.id.user_regester);
        mChkView.setOnClickListener(this);
        TextView mFastView = (TextView) mContentView.findViewById(R.id.user_fast_regester);
        mFastView.setOnClickListener(this);

        pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(pl);

        pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(pl);

        addView(mContentView);
        waitFeedback  = new WaitDialog(mContext, true);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Reset on every click, before either branch, so the shared dialog carries nothing over
		// from the previous request.
		waitFeedback.reset();
		if(id == R.id.user_regester){
			//注册
			String name = nameText.getText().toString();
			// The name must be 3 to 16 characters; for example "ab" and a 17-character name are
			// each rejected with their own toast.
			if(name == null || name.length() < 3){
				ToastHelper.show(mContext, R.string.user_center_txt1);
				return;
			}
			
			if(name.length() > 16){
				ToastHelper.show(mContext, R.string.user_center_txt2);
				return;
			}
			
			String pwd1 = paswd1Text.getText().toString();
			if(pwd1 == null || pwd1.length() < 6){
				ToastHelper.show(mContext, R.string.user_center_txt3);
				return;
			}
				
			// The confirmation only counts while it is visible; in revealed mode only the first
			// password is checked and sent.
			if(!check.isChecked()){
				String pwd2 = paswd2Text.getText().toString();
				if(!pwd1.equals(pwd2)){
					ToastHelper.show(mContext, R.string.user_center_txt4);
					return;
				}
			}
			
			String email = emailText.getText().toString();
			// An invalid email is sent as null rather than blocking registration, so the email
			// stays optional.
			if(email == null || !StringUtil.IsValidEmail(email)){
				email = null;
			}
			waitFeedback.setMessage(R.string.user_center_txt5);
			
			NBSUserInfo account = new NBSUserInfo(name, pwd1, email);
			// A logged-in account is upgraded through changeUserReg, and otherwise a new account
			// is created through userReg.
			if(ApplicationInfo.nbsApi != null && ApplicationInfo.nbsApi.isAccountLogin()){
				ApplicationInfo.nbsApi.changeUserReg(getContext(), account, callback, waitFeedback);
			}else{
				ApplicationInfo.nbsApi.userReg(getContext(), account, callback, waitFeedback);
			}	
		}
		else if(id == R.id.user_fast_regester){//快速注册
			waitFeedback.setMessage(R.string.user_center_txt6);
			ApplicationInfo.nbsApi.getDefUserName(getContext(), quickRegCallback, waitFeedback);
		}
	}

}
