/*
 * Runs a countdown for a verification-code button by posting one message to a main-looper Handler
 * each second. startSmsCount stores the listener and the limit, posts the first message at once
 * and calls onSmsStart. handleMessage reports each tick through onSmsCount and, once the limit is
 * reached, resets the count and calls onSmsFinish. releaseHandler drops any pending tick and the
 * listener.
 */
package com.torsaza.framework.os.android.ui.page.userpage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/****************************************************************************************************************************
* Summary: 获取验证码按钮点击后的倒计时效果，通过handler每秒发送一次消息计数
*****************************************************************************************************************************/  
public class SmsCountManager implements Handler.Callback {
	private Context mContext;
	private Handler mHandler;
	private onCountChangedListener mListener;
	private static final int MESSAGE_GET_SMS_INTERVAL = 1000;
	private int SMS_COUNT_TIME = 60;
	private int mCountTime=0;
	private static final int MESSAGE_WHAT_GET_SMS = 201;
	public static SmsCountManager INSTANCE = null;
	
	/**
	 * The handler built from the context of the first call is used for every later call.
	 */
	public static SmsCountManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new SmsCountManager(context);
		}
		return INSTANCE;
	}
	
	public SmsCountManager(Context context){
		this.mContext = context;
		mHandler = new Handler(mContext.getMainLooper(), this);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// With a limit of 60, the first message arrives at once, the count goes from 0 to 1, and
		// the next message is posted 1000 ms later. The message that finds the count at 60 resets
		// it and calls onSmsFinish, about 60 seconds after the start.
		if(msg.what == MESSAGE_WHAT_GET_SMS){
			if(mCountTime < SMS_COUNT_TIME){ 
				mHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_GET_SMS, MESSAGE_GET_SMS_INTERVAL);
				mCountTime++; 
				if (mListener != null) {
					mListener.onSmsCount(mCountTime);
				}
			} else {
				mCountTime = 0;
				mHandler.removeMessages(MESSAGE_WHAT_GET_SMS);
				if (mListener != null) {
					mListener.onSmsFinish();
				}
			}
		}
		return true;
	}
	
	public void startSmsCount(onCountChangedListener listener, int time) {
		mListener = listener;
		SMS_COUNT_TIME = time;
		mHandler.sendEmptyMessage(MESSAGE_WHAT_GET_SMS);
		if (mListener != null) {
			mListener.onSmsStart();
		}
	}
	
	/**
	 * INSTANCE is not cleared, so later getInstance calls return this same object with its
	 * existing handler.
	 */
	public void releaseHandler() {
		mCountTime = 0;
		if (mHandler != null) {
			mHandler.removeMessages(MESSAGE_WHAT_GET_SMS);
		}
		mListener = null;
		mContext = null;
	}
	
	public interface onCountChangedListener {
		void onSmsStart();
		void onSmsFinish();
		void onSmsCount(int count);
	}
}
