/*
 * A two-button channel chooser inflated from a layout. A click marks its button selected,
 * unselects the other, stores its index (wxpay button 0, alipay button 1) and reports that index
 * to an optional listener. setSelect applies the same mapping from code without notifying anyone.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torsaza.framework.hd.R;

public class SinglePayChannalSelector extends LinearLayout implements  View.OnClickListener{

	private Button alipayBtn,wxpayBtn;
	private OnChannalListener channallistener;
	/**
	 * Stays -1 until a click or setSelect picks something.
	 */
	private int mSelectedIndex = -1;
	private Context ctx;
	
	private final String PAY_CHANNAL[] = {
			"支付宝快捷支付",
			"微信支付"
	};

	public SinglePayChannalSelector(Context context) {
		super(context);
		ctx = context;
		inital();
	}
	
	public SinglePayChannalSelector(Context context,AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		inital();
	}

	private void inital(){
		LayoutInflater ll = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll.inflate(R.layout.ctrl_paychannal_item , this , true);
		alipayBtn = (Button)findViewById(R.id.alipay);
		wxpayBtn = (Button)findViewById(R.id.wxpay);
		alipayBtn.setOnClickListener(this);
		wxpayBtn.setOnClickListener(this);

	}


	/**
	 * Index 0 highlights the wxpay button and 1 the alipay button, matching onClick; 2 clears both
	 * and stores 3, and any other value changes nothing.
	 */
	public void setSelect(int selectindex){
		switch (selectindex) {
		case 0:
			mSelectedIndex = 0;
			alipayBtn.setSelected(false);
			wxpayBtn.setSelected(true);
			break;
		case 1:
			mSelectedIndex = 1;
			alipayBtn.setSelected(true);
			wxpayBtn.setSelected(false);
			break;
		case 2:
			mSelectedIndex = 3;
			alipayBtn.setSelected(false);
			wxpayBtn.setSelected(false);
		}
	}

	public int getSelect(){
		return mSelectedIndex;
	}
	
	public void setShowDefaut(boolean show){
	}
	
	public void setOnChannalListener(OnChannalListener l){
		channallistener = l;
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if(id == R.id.wxpay){
			v.setSelected(true);
			mSelectedIndex = 0;
			alipayBtn.setSelected(false);
		}else if(id == R.id.alipay){
			v.setSelected(true);
			mSelectedIndex = 1;
			wxpayBtn.setSelected(false);
		}
		// The listener hears every click, including a repeat click on the already selected button,
		// which reports the same index again.
		if(channallistener != null){
			channallistener.onChannal(mSelectedIndex);
		}
	}
	

	public interface OnChannalListener {
		void onChannal(int whichButton);
	}
}
