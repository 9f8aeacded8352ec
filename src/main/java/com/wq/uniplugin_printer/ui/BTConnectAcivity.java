/*
 * Lets the user pick a Bluetooth printer and connects the shared BluetoothPrinter to it. Tapping
 * search lists the bonded devices and starts discovery, and discoveryReceiver appends newly found
 * unbonded ones. Each list entry is "name|address", which the item click splits to get the address
 * to connect to. onCreate installs a fresh BtService that reports through mainHandler, so
 * connection states (what 1) and printer replies (what 2) come back here. Those replies update the
 * PrintService flags, printerNotReady and the serial listener. onDestroy unregisters the receiver
 * and drops the BtService unless a connection is up.
 */
package com.wq.uniplugin_printer.ui;

import app.printer.BluetoothPrinter;
import app.printer.connect.ConnectWatcher;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qs.helper.printer.Device;
import com.qs.helper.printer.PrintService;
import com.qs.helper.printer.bt.BtService;
import com.wq.uniplugin_printer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import zicox.esc.ClsUtils;

public class BTConnectAcivity extends Activity {

	public Button searchButton;
	public ListView listView;
	public ArrayAdapter<String> deviceAdapter;
	public BluetoothAdapter bluetoothAdapter;
	public RadioButton neverRadioButton;
    public TextView deviceNameView;
    /**
     * Backing list of deviceAdapter, so every change must be followed by notifyDataSetChanged. A
     * device with no known name is listed as "null|address".
     */
    public List<String> devices = new ArrayList<String>();
	public Handler mainHandler = null;
    public Handler statusHandler = null;
    /**
     * Written to the printer when a what==1 message reports CONECT_OK.
     */
    public static final byte[] CMD_CONNECT = new byte[]{27, 43};
    /**
     * Compared against msg.arg1 of what==1 messages in mainHandler; any other arg1 value shows
     * nothing.
     */
    public static final int STATE_CONNECTING = 2;
    public static final int FAILED_CONNECT = 5;
    public static final int LOST_CONNECT = 4;
    public static final int CONECT_OK = 6;

	/** 最近一次连接的打印机MAC地址 */
	public String connectedAddress;

	public boolean enabled = true;

	/**
	 * Static, so it outlives this screen. While set, the printers skip text and images. It is
	 * cleared on every what==2 message and set again only by a matching third byte.
	 */
	public static boolean printerNotReady = false;

	/**
	 * A ConnectWatcher for this activity, started in onCreate.
	 */
	public Thread connectThread;

	/**
	 * 广播接收器，当远程蓝牙设备被发现时，回调函数onReceive()会被执行
	 */
	public BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		// Logs every extra of every registered action. Only ACTION_FOUND and
		// ACTION_BOND_STATE_CHANGED go on to further handling; the other actions registered in
		// onCreate stop after logging.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle b = intent.getExtras();
			Object[] lstName = b.keySet().toArray();// 显示所有收到的消息及其细节
			for (int i = 0; i < lstName.length; i++) {
				String keyName = lstName[i].toString();
				Log.e(keyName, String.valueOf(b.get(keyName)));

			}
			BluetoothDevice device = null;
			// 搜索发现设备时，取得设备的信息；注意，这里有可能重复搜索同一设备
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only unbonded devices are added here, because bonded ones are already listed by
				// the search click.
				if (device.getBondState() == BluetoothDevice.BOND_NONE)

				{
					String entry = device.getName() + "|" + device.getAddress();
					// 新设备入列
					if (devices.indexOf(entry) == -1)// 防止重复添加
						devices.add(entry); // 获取设备名称和mac地址
					deviceAdapter.notifyDataSetChanged();
					try {
						// Each ClsUtils call has its own try, so a failing setPin still lets
						// cancelPairingUserInput run, and neither failure stops the listing.
						ClsUtils.setPin(device.getClass(), device, "0000"); // 手机和蓝牙采集器配对
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						ClsUtils.cancelPairingUserInput(device.getClass(),
								device);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Every bond state only logs; the device list is left as it is.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					Log.e("BlueToothTestActivity", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.e("BlueToothTestActivity", "完成配对");
					break;
				case BluetoothDevice.BOND_NONE:
					Log.e("BlueToothTestActivity", "取消配对");
				default:
					break;
				}
			}
		}
	};

	/**
	 * Connecting tears down the current link first. The connected flag is cleared and the
	 * BtService disconnected before the new address is passed to connect. Any exception stops the
	 * rest of the steps, so connectedAddress keeps its old value.
	 */
	public class DeviceClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 调用 cancelDiscovery()方法停止搜寻蓝牙设备
			boolean isDiscovering = bluetoothAdapter.isDiscovering();
			if (isDiscovering) {
				bluetoothAdapter.cancelDiscovery();
			}
			// 获得item中关于蓝牙的信息
			String entry = devices.get(position);
			// Index 1 of the split is the address and index 0 the name, matching the
			// "name|address" form built by the receiver and the search click.
			String parts[] = entry.split("\\|");
			String address = parts[1];// 取得mac地址
			Log.e("address", parts[1]);
			Device device = new Device();
			device.deviceAddress = address;
			device.deviceName = parts[0];

			// The BluetoothDevice is looked up from the address only to read the address back for
			// connect and connectedAddress.
			BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(address);
			try {
				BluetoothPrinter.getInstance().connected = false;
				BluetoothPrinter.getInstance().printer.disconnect();
				neverRadioButton.setChecked(false);
				deviceNameView.setText("已连接端口号：null");
				// The MAC address; on Android 14 and later toString() masks it.
				BluetoothPrinter.getInstance().printer
						.connect(dev.getAddress());
				connectedAddress = dev.getAddress();
				Log.e("", "地址：" + dev.getAddress());

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}


	/**
	 * Does nothing while Bluetooth is off, apart from the toast. Otherwise it stops any running
	 * discovery, rebuilds the list from bonded devices, and then starts a new discovery whose
	 * results the receiver appends.
	 */
	public class SearchClickListener implements View.OnClickListener {

		@Override

		public void onClick(View v) {// 消息处理 搜索打印机
			if (v == searchButton) { // 判断点击的是不是本按鈕
				int connectState = bluetoothAdapter.getState();
				if (connectState == BluetoothAdapter.STATE_OFF) {
					Toast.makeText(BTConnectAcivity.this, "请先开启蓝牙", 1000).show();
					return;
				}
				// 如果本机正在搜索设备，就调用 cancelDiscovery()方法停止搜索
				boolean isDiscovering = bluetoothAdapter.isDiscovering();
				// 停止搜索
				if (isDiscovering)
					bluetoothAdapter.cancelDiscovery();
				// 清空存放蓝牙设备信息的存放列表
				devices.clear();
				// 获得已配对的远程蓝牙设备的集合
				// 都是在search动作前调用的
				Set<BluetoothDevice> bondedDevices = bluetoothAdapter
						.getBondedDevices();
				// 遍历所有的已配对的设备，将相应的信息放入list装配器中
				Object[] devs = bondedDevices.toArray();
				// Bonded devices are added without the duplicate check, which is not needed
				// because the list was just cleared.
				for (int i = 0; i < devs.length; i++) {
					// 存放配对成功的蓝牙设备
					BluetoothDevice device = (BluetoothDevice) devs[i];

					String entry = device.getName() + "|" + device.getAddress();
					devices.add(entry);
					deviceAdapter.notifyDataSetChanged();
				}
				// 开始搜索
				bluetoothAdapter.startDiscovery();

			}

		}

	}


	/**
	 * Views and deviceAdapter are set up before the receiver is registered, because the receiver
	 * and the listeners use them. mainHandler and statusHandler are built before BtService, which
	 * receives both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_connect_layout);

		searchButton = findViewById(R.id.btnSearch);// 搜索蓝牙设备
		searchButton.setOnClickListener(new SearchClickListener());// 搜索蓝牙设备
		neverRadioButton = findViewById(R.id.rb_never);
        deviceNameView = findViewById(R.id.dev_name);
        listView = findViewById(R.id.listView1);// 列表框
		deviceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, devices);// android内置的列表样式，将devices数组作为内容组织和显示数据源
		listView.setAdapter(deviceAdapter);// 列表框将外观和数据源绑定
		listView.setOnItemClickListener(new DeviceClickListener());
		// 获得蓝牙设配器
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// what 1 carries a connection state in arg1 and shows a toast for it. what 2 carries the
		// bytes read from the printer in obj, with the valid length in arg1. A reply whose first
		// byte is 0x01, 0x04 or 0x02 falls into an empty branch and is only logged.
		mainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        switch (msg.arg1){
                            case CONECT_OK:
                                // CMD_CONNECT is written before the toast, on the BtService that
                                // onCreate installed.
                                BluetoothPrinter.getInstance().printer.write(CMD_CONNECT);
                                Toast.makeText(getApplicationContext(), "连接成功", Toast.LENGTH_SHORT).show();
                                break;
                            case STATE_CONNECTING:
                                Toast.makeText(getApplicationContext(),
                                        "STATE_CONNECTING", Toast.LENGTH_SHORT)
                                        .show();
                                break;

                            case LOST_CONNECT:
                                Toast.makeText(getApplicationContext(), "连接丢失",
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case FAILED_CONNECT:
                                Toast.makeText(getApplicationContext(),
                                        "FAILED_CONNECT", Toast.LENGTH_SHORT)
                                        .show();
                                break;
                        }
                        break;
                    case 2:
                        // 判断打印机是否就绪
                        byte[] readBuf = (byte[]) msg.obj;
                        printerNotReady = false;
                        for (int i = 0; i < readBuf.length; i++) {
                            Log.e("MainActivity", "readBuf:" + readBuf[i]);
                        }
                        // Tests run in order. Byte 2 is read only when byte 0 matched neither of
                        // the first two values and at least three bytes came.
                        if (readBuf[0] == 0x13) {
                            PrintService.isFUll = true;
                        } else if (readBuf[0] == 0x11) {
                            PrintService.isFUll = false;
                        } else if (msg.arg1 > 2 && readBuf[2] == 0x0C) {
                            printerNotReady = true;
                        } else if (readBuf[0] == 0x01 || readBuf[0] == 0x04 || readBuf[0] == 0x02) {
                        } else {
                            // 处理蓝牙打印的大小类型
                            String readMessage = new String(readBuf, 0, msg.arg1);
                            // Handles replies that match none of the earlier byte tests.
                            Log.e("", "readMessage" + readMessage);
                            BluetoothPrinter bluetoothPrinter = BluetoothPrinter.getInstance();
                            // msg.arg1 is taken as the number of valid bytes. A reply starting
                            // with "machine : " hands the trimmed serial to the waiting
                            // listener as type "5501BT".
                            if (bluetoothPrinter.serialListener != null && readMessage.startsWith("machine : ")){
                                // replace and trim turn a reply such as "machine : X1 \r\n" into
                                // "X1".
                                String SN = readMessage.replace("machine : ","").trim();
                                    bluetoothPrinter.serialListener.onResult("5501BT",SN);
                            }
                            // "800" is tested before "580", so a reply containing both sets the
                            // width to 72. This runs after the serial check, so a serial reply can
                            // change the width too.
                            if (readMessage.contains("800")) // 80printer
                                PrintService.imageWidth = 72;
                            else if (readMessage.contains("580")) // 58printer
                                PrintService.imageWidth = 48;
                        }
                        break;
                }
                super.handleMessage(msg);
            }
		};

        // Only defers to the default Handler; it is passed to BtService as its second handler.
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

		// Replaces any previous BtService each time this screen is created. startBtPrinter opens
		// this screen only while the printer is null.
		BluetoothPrinter.getInstance().printer = new BtService(BTConnectAcivity.this, mainHandler, statusHandler);
		connectThread = new ConnectWatcher(BTConnectAcivity.this);
		connectThread.start();
		// 设置广播信息过滤
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The pairing-request, scan-mode and adapter-state actions reach the receiver only to have
		// their extras logged.
		intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		intentFilter
				.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(discoveryReceiver, intentFilter);

	}

	/**
	 * 退出时注销广播；打印机未连接时释放打印服务
	 */
	@Override
	public void onDestroy() {
		// 注销组件
		unregisterReceiver(discoveryReceiver);
		// When a connection is up, the BtService is kept, so a later startBtPrinter call prints
		// without reopening this screen.
		if (!BluetoothPrinter.getInstance().connected) {
            BluetoothPrinter.getInstance().printer = null;
        }
		super.onDestroy();

	}


}
