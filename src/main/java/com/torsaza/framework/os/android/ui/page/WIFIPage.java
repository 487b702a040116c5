/*
 * Lets the user start and stop a file-transfer server on port 9090 while the device is on a Wi-Fi
 * network. The button flips between open and close according to isOpen. open either sends the user
 * to Wi-Fi settings, to be retried in onActivityResult, or posts a message so startServer runs
 * later on the handler's thread, filling in the address label, starting the server and setting
 * isOpen. onResume, onActivityResult and finish are for the host screen to call; finish stops the
 * server.
 */
package com.torsaza.framework.os.android.ui.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaza.framework.hd.R;
import com.torsaza.framework.os.android.net.wifi.service.WifiTransferServer;
import com.torsaza.framework.os.android.ui.main.config.AndroidHardware;
import com.torsaza.framework.os.android.util.IntentActionUtil;

/**
 * Runs a WifiTransferServer rooted at "/TorsaZa" and shows the URL other devices should open.
 */
public class WIFIPage extends LinearLayout {
	private TextView wifi_title;
	private ImageView start_wifi_btn;
	private TextView ip_show_text;
	private Context mContext;
	/**
	 * True until the first onResume, which is the only call of it that acts.
	 */
	private boolean isStart = true;
	private  String serverIp = null;
	private final int PORT = 9090;
	/**
	 * Whether the server is running; set by startServer and cleared by close or by open finding no
	 * Wi-Fi.
	 */
	private boolean isOpen = false;
	private TextView wifiTips;
	private WifiTransferServer mainServer;
	private final static int NO_WIFI = 1000;
	/**
	 * Created with the constructing thread's looper, so message 0 runs startServer on that thread
	 * after the current call returns.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 0:
				startServer();
				break;
			}
		}
	};
	public WIFIPage(Context context) {
		this(context, null);
	}

	public WIFIPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initContentView();
	}

	// 初始化界面
	private void initContentView() {
		this.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService("layout_inflater");
		View view = factory.inflate(R.layout.page_lfy_wifi_io,this,true);
		// 获得控件
		wifi_title = (TextView) view.findViewById(R.id.wifi_title);
		start_wifi_btn = (ImageView) view.findViewById(R.id.wifi_butn);
		wifiTips = (TextView)view.findViewById(R.id.wifi_ip_tips);
		ip_show_text = (TextView) view.findViewById(R.id.wifi_ip);
		inital();

	}

	private void inital() {
		// The port is written here as 9090 while the shown URL uses PORT; the two must stay equal
		// for the URL to reach the server.
		mainServer = new WifiTransferServer(mContext, 9090, "/TorsaZa");
		start_wifi_btn.setSelected(false);
		wifi_title.setText(R.string.wifi_ui_txt5);
		if (wifiAvailable())// 判断是否连接wifi网络
		{
			open();
		}
		else
		{
			wifi_title.setText(R.string.wifi_ui_txt5);
			wifiTips.setText(R.string.wifi_ui_txt1);
			// GONE frees the address row's space when there is no Wi-Fi at start.
			ip_show_text.setVisibility(View.GONE);
		}

		start_wifi_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (isOpen)
					close();
				else
					open();
			}
		});
	}

	/**
	 * Returns whether Wi-Fi was available; with none it opens Wi-Fi settings with request code
	 * NO_WIFI and leaves the server stopped.
	 */
	private boolean open() {
		boolean wifiAvailable = wifiAvailable();
		if (!wifiAvailable) // 判断是否打开wifi
		{
			GotoOpenNetwork(); // 跳转到打开网络界面
			isOpen = false;
		}
		else
		{
			handler.sendEmptyMessage(0);
		}
		return wifiAvailable;
	}

	private void startServer()
	{
		String ip = getIP();// 得到本地ip
		ip_show_text.setText(ip);
		wifiTips.setText(R.string.wifi_ui_txt2);
		ip_show_text.setVisibility(View.VISIBLE);
		wifi_title.setText(R.string.wifi_ui_txt4);
		mainServer.StartServer();
		isOpen = true;
		start_wifi_btn.setSelected(true);
	}

	private boolean close() {
		isOpen = false;
		wifiTips.setText(R.string.wifi_ui_txt1);
		// INVISIBLE keeps the row's space so the layout does not shift on stop.
		ip_show_text.setVisibility(View.INVISIBLE);
		wifi_title.setText(R.string.wifi_ui_txt5);
		mainServer.finishServer();
		start_wifi_btn.setSelected(false);
		return true;
	}

	private boolean wifiAvailable()// 判断wifi网络是否可用
	{
		return AndroidHardware.networkIsWifi(mContext);
	}

	private String getIP() {
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi is switched on if it is off before the address is read.
		if(!wifiManager.isWifiEnabled())
		{
			wifiManager.setWifiEnabled(true); //没有连接上可用wifi的时候开启wifi设备
		}
		final int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		serverIp = intToIp(ipAddress);
		String address = "http://" + serverIp + ":" + PORT;
		return address;
	}

	/**
	 * The connection address packs the lowest octet first; for example 0x0101A8C0 gives
	 * 192.168.1.1.
	 */
	private String intToIp(int i) {
		return (i & 0xFF) + "." +
				((i >> 8) & 0xFF) + "." +
				((i >> 16) & 0xFF) + "." +
				(i >> 24 & 0xFF);
	}

	public void onResume()
	{
		if (isStart) {
			isStart = false;
			if (wifiAvailable())
				open();
		}
	}

	private void GotoOpenNetwork() // 跳转到网络打开界面
	{
		Intent intent = IntentActionUtil.getWifiSetting();
		((Activity) mContext).startActivityForResult(intent, NO_WIFI);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the Wi-Fi settings screen retries open, and only once Wi-Fi is
		// connected.
		if (requestCode == NO_WIFI) {
			if (wifiAvailable())
				open();
		}


	}


	public void finish()
	{
		mainServer.finishServer();
	}
}
