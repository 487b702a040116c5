/*
 * Wraps a SeekBar, a value label and add/subtract buttons, inflated from one layout into a
 * ViewSwitcher whose two children swap with a push-up animation. setProgress moves the bar and
 * rewrites the label as the display base plus the progress. Bar drags and button clicks both go
 * through it and are then passed on to one outside listener. Button clicks step by one within the
 * bar's range, and volume keys are remapped to horizontal D-pad keys.
 */
package com.torsaza.framework.os.android.ui.uicontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torsaza.framework.hd.R;

public class SeekBar2 extends ViewSwitcher implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

	private SeekBar seekbar;
	private TextView txtValue;
	private View  btnAdd,btnSub;
	/**
	 * Offset added to the raw progress only for the label text; the bar itself still runs from 0
	 * to its max, so with base 1 and progress 0 the label reads 1.
	 */
	private int dispBaseValue = 0;
	/**
	 * Outside callback; onClick nulls it briefly so the bar's own change callback does not reach
	 * it during a button step.
	 */
	private SeekBar.OnSeekBarChangeListener listener;
	
	/**
	 * This constructor does not inflate the layout, so the child view fields stay null and
	 * getProgress returns 0.
	 */
	public SeekBar2(final Context ctx) {
		super(ctx);
	}
	public SeekBar2(final Context ctx, final AttributeSet attrs){
		super(ctx, attrs);
		initUI(ctx);
	}
	
	private void initUI(final Context ctx){
		LayoutInflater ll = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll.inflate(R.layout.ctrl_seekbar2 , this , true);
		seekbar = (SeekBar)findViewById(R.id.seekbar);
		btnAdd = findViewById(R.id.add);
		btnSub = findViewById(R.id.sub);
		txtValue = (TextView)findViewById(R.id.value);
		
		btnAdd.setOnClickListener(this);
		btnSub.setOnClickListener(this);
		seekbar.setOnSeekBarChangeListener(this);
		
		// Set Switcher Animation
		setInAnimation(AnimationUtils.loadAnimation(ctx,R.anim.push_up_in));
		setOutAnimation(AnimationUtils.loadAnimation(ctx,R.anim.push_up_out));
	}
	
	public void showSeekbar(){
		setDisplayedChild(0);
	}
	public void showButton(){
		setDisplayedChild(1);
	}
	
	public SeekBar  getSeekBar(){
		return seekbar;
	}
	
	public int getProgress(){
		return seekbar == null ? 0 : seekbar.getProgress();
	}
	
	/**
	 * The label is written here directly because onProgressChanged only refreshes it when a
	 * listener is set; with base 10 and progress 5 it shows 15.
	 */
	public void setProgress(int progress){
		if(seekbar != null){
			seekbar.setProgress(progress);
		}
		if(txtValue != null){
			txtValue.setText(Integer.toString(dispBaseValue + progress));
		}

	}
	
	public void setKeyProgressIncrement(int inc){
		if(seekbar != null){
			seekbar.setKeyProgressIncrement(inc);
		}
	}
	
	public void setMax(int max){
		if(seekbar != null){
			seekbar.setMax(max);
		}
	}
	
	public void setDispBaseValue(int value){
		dispBaseValue = value;
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
		listener = l;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only while the bar itself holds focus does volume up become D-pad left and volume down
		// D-pad right, before the event goes through the normal key handling.
		if(seekbar.isFocused())
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: // Android 按键之音量增加键
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN://Android 按键之音量减小键
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		// Key-up checks this switcher's own focus rather than the bar's, then remaps the same two
		// volume keys the same way.
		if(isFocused()){
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: // Android 按键之音量增加键
				keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN://Android 按键之音量减小键
				keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.add || id == R.id.sub){
			int progress = seekbar.getProgress();
			// Step by one, then clamp: below 0 becomes 0 and above max becomes max, so at progress
			// 10 with max 10 the add button leaves the value at 10.
			int value = progress + (id == R.id.add ? 1 : -1);
			if(value < 0)
				value = 0;
			// The listener is detached during setProgress, so the bar's change callback lands in
			// onProgressChanged, finds it null and forwards nothing.
			SeekBar.OnSeekBarChangeListener l = listener;
			listener = null;
			setProgress(value > seekbar.getMax() ? seekbar.getMax() : value);
			listener = l;
			// One notification, flagged as user-driven, is sent only when the clamped value
			// actually moved the bar; in the 10-of-10 case nothing is sent.
			if(progress != seekbar.getProgress() && listener != null){
				listener.onProgressChanged(seekbar, seekbar.getProgress(), true);
			}
		}

	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Without an attached listener, drags move the bar but leave the label text unchanged.
		if(listener != null){
			setProgress(seekBar.getProgress());
			listener.onProgressChanged(seekBar, progress, fromUser);
		}

	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(listener != null){
			listener.onStartTrackingTouch(seekBar);
		}

	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(listener != null){
			listener.onStopTrackingTouch(seekBar);
		}
	}
}
