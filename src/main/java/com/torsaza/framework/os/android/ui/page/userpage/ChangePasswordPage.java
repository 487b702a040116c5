/*
 * Builds a page where a signed-in user changes the account password, and also offers a request to
 * reset a forgotten one. InitalPage inflates the layout and greets the user by the name held in
 * ApplicationInfo.nbsApi. It also wires a show-password checkbox that switches the fields between
 * plain and masked text and hides or shows the confirmation field. onClick validates the entries,
 * then either calls doChange directly or, when no user name is known, first calls getUserInfo,
 * whose success callback calls doChange. Network calls run through nbsApi with a WaitDialog, and
 * results arrive in NBSApiCallback methods that show toasts or errors.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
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
import com.torsaza.framework.os.android.model.nbs.NBSError;
import com.torsaza.framework.os.android.net.nbs.NBSApiCallback;
import com.torsaza.framework.os.android.net.nbs.WaitDialog;
import com.torsaza.framework.os.android.ui.page.ManangerPage;
import com.torsaza.framework.os.android.ui.page.XBasePage;
import com.torsaza.framework.os.android.ui.uicontrols.ToastHelper;
import com.torsaza.framework.os.android.util.StringUtil;

//修改密码
public class ChangePasswordPage extends XBasePage implements View.OnClickListener{

    /**
     * Kept from the constructor because the anonymous listeners and callbacks use it to show
     * toasts and errors after construction.
     */
    private Context	mContext;
    /**
     * Both constructors build the full view tree at once, so no separate setup call is needed
     * before the page is shown.
     */
    public ChangePasswordPage(Context context, XBasePage root){
        super(context, root);
        this.mContext = context;
        InitalPage();
    }
    
    public ChangePasswordPage(Context context, AttributeSet attrs){
        super(context, attrs);
        this.mContext = context;
        InitalPage();
    }

    @Override
    public void InitalPage() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        LinearLayout.LayoutParams pl = null;
        View mContentView = mLayoutInflater.inflate(R.layout.page_change_password, null);
        
        ((TextView)mContentView.findViewById(R.id.change_tips)).setText(Html.fromHtml(ApplicationInfo.nbsApi.getUserName() + ",您好！"));
        ((TextView)mContentView.findViewById(R.id.top_msg)).setText(Html.fromHtml("新密码由<U>不小于6位的数字或字母</U>组成，如果您使用的是书苑默认分配的账号，账号原始密码为" +
        		"<U>账号名称的最后6位数字</U>。"));
        
        CheckBox mShowPwd = (CheckBox) mContentView.findViewById(R.id.show_pswd);
        // Checked means revealed: all three fields get plain single-line text, and the
        // confirmation field and its tip are hidden, since visible text needs no retyping.
        // Unchecked restores masked password input and shows the confirmation again. The fields
        // are looked up through the page itself rather than the inflated view.
        mShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				 EditText edit0 = (EditText)findViewById(R.id.user_pswd_older);
				 EditText edit1 = (EditText)findViewById(R.id.change_pswd1);
				 EditText edit2 = (EditText)findViewById(R.id.change_pswd2);
				 View	  viewComfirm = findViewById(R.id.pswd2_tips);
				 if(isChecked){
					edit0.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
					edit1.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
					edit2.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
					viewComfirm.setVisibility(View.GONE);
					edit2.setVisibility(View.GONE);
					edit0.setInputType(InputType.TYPE_CLASS_TEXT);
					edit1.setInputType(InputType.TYPE_CLASS_TEXT);
					edit2.setInputType(InputType.TYPE_CLASS_TEXT);
				 }else{
					edit0.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edit1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					edit2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					viewComfirm.setVisibility(View.VISIBLE);
					edit2.setVisibility(View.VISIBLE);
				    edit0.setTransformationMethod(PasswordTransformationMethod.getInstance());
					edit1.setTransformationMethod(PasswordTransformationMethod.getInstance());
					edit2.setTransformationMethod(PasswordTransformationMethod.getInstance());
				 }
				
			}
        	
        });
        
        // Starts in revealed mode. The matching states are also set here directly on the inflated
        // view, because the listener looks fields up through the page, which holds the content
        // only after addView at the end.
        mShowPwd.setChecked(true);
        EditText pwd1 = (EditText)mContentView.findViewById(R.id.change_pswd1);
        pwd1.setTransformationMethod((SingleLineTransformationMethod.getInstance()));
        pwd1.setInputType(InputType.TYPE_CLASS_TEXT);
        EditText pwd2 = (EditText)mContentView.findViewById(R.id.change_pswd2);
        View viewCofirm = mContentView.findViewById(R.id.pswd2_tips);
        viewCofirm.setVisibility(View.GONE);
        pwd2.setVisibility(View.GONE);
        TextView mChkView = (TextView) mContentView.findViewById(R.id.change_ok);
        mChkView.setOnClickListener(this);
        
        TextView mGetPSwdView = (TextView)mContentView.findViewById(R.id.get_pswd);
        mGetPSwdView.setText(Html.fromHtml("<u>忘记密码？</u>"));
    	mGetPSwdView.setOnClickListener(this);

        // The content fills the page, and the page fills its own parent.
        pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(pl);

        pl = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(pl);

        addView(mContentView);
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
		// Checks run in order, and the first failure shows its toast and stops. The old password
		// must be at least 6 characters, then the new one at least 6. Only while the confirmation
		// field is shown must the two new entries match and the new one differ from the old; in
		// revealed mode those two checks are skipped.
		if(id == R.id.change_ok){
			String pwdOlder = ((EditText)findViewById(R.id.user_pswd_older)).getText().toString();
			if(pwdOlder == null || pwdOlder.length() < 6){
				ToastHelper.show(mContext, R.string.user_center_txt10);
				return;
			}	
			
			String pwd1 = ((EditText)findViewById(R.id.change_pswd1)).getText().toString();
			if(pwd1 == null || pwd1.length() < 6){
				ToastHelper.show(mContext, R.string.user_center_txt11);
				return;
			}
				
			if(!((CheckBox)findViewById(R.id.show_pswd)).isChecked()){
				String pwd2 = ((EditText)findViewById(R.id.change_pswd2)).getText().toString();
				if(!pwd1.equals(pwd2)){
					ToastHelper.show(mContext, R.string.user_center_txt12);
					return;
				}
				if(pwd1.equals(pwdOlder)){
					ToastHelper.show(mContext, R.string.user_center_txt15);
					return;
				}
			}
			// With a known user name the change is sent at once; otherwise getUserInfo runs first,
			// and doChange follows only if that request succeeds.
			if(!StringUtil.isEmpty(ApplicationInfo.nbsApi.getUserName())){
				//修改密码
				doChange(pwdOlder, pwd1);
			}else{//获取用户
				getUserInfo(pwdOlder, pwd1);
			}
			
		}
		else if(id == R.id.get_pswd){
			// A reset request needs the user name; without one a toast is shown and nothing is
			// sent. On success a fixed toast is shown, and on failure the server error is shown.
			String userName = ApplicationInfo.nbsApi.getUserName();
			if(StringUtil.isEmpty(userName)){
				ToastHelper.show(mContext, R.string.user_center_txt18);
				return;
			}
			
			WaitDialog wait = new WaitDialog(mContext, true);
			wait.setMessage(R.string.user_center_txt16);
			NBSApiCallback callback = new NBSApiCallback(){

				@Override
				public void onFailed(NBSError error) {
					 showErr(mContext, error);
					
				}

				@Override
				public void onFinished(Object obj) {
					ToastHelper.show(mContext, R.string.user_center_txt17);
				}};
			
			ApplicationInfo.nbsApi.forgetPassword(mContext, userName, callback, wait);
		}	
	}
	
	/**
	 * The server result is compared with the string "1" for success, which shows a toast and calls
	 * ManangerPage's finish. Any other result is cast to String and shown as the toast text, so
	 * the callback expects a String on that path.
	 */
	private void doChange(String pwdOlder, String pwd1){
		NBSApiCallback callback = new NBSApiCallback() {
			
			@Override
			public void onFailed(NBSError error) {
				showErr(mContext, error);
				
			}

			@Override
			public void onFinished(Object result) {
				if(result.equals("1")){
					ToastHelper.show(mContext, R.string.user_center_txt13);
					ManangerPage.getInstance().finish();
				}else{
					ToastHelper.show((Activity)mContext, (String)result);
				}
				
			}
		};
		
		WaitDialog feedBack = new WaitDialog(mContext, true);
		ApplicationInfo.nbsApi.changePassword(mContext, pwdOlder, pwd1, callback, feedBack);
	}
	
	/**
	 * The parameters are final so the anonymous callback can pass them on to doChange once the
	 * user info arrives; on failure the error is shown and no change is sent.
	 */
	private void getUserInfo(final String pwdOlder, final String pwd1){
		NBSApiCallback callback = new NBSApiCallback() {
			
			@Override
			public void onFinished(Object result) {
				doChange(pwdOlder, pwd1);
			}
			
			@Override
			public void onFailed(NBSError error) {
				 showErr(mContext, error);
			}
		};
		
		WaitDialog feedBack = new WaitDialog(mContext, true);
		
		ApplicationInfo.nbsApi.getUserInfo(mContext, callback, feedBack);
	}

	
}
