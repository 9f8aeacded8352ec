/*
 * Drives a USB label printer through PrinterHelper CPCL calls. The constructor registers
 * usbReceiver for a permission action and for device detachment. requestPrinterPermission asks for
 * access to attached devices that expose a printer-class interface, and the receiver then opens
 * the port and sets connected when permission is granted. printCells prints only once connected:
 * it renders each cell as a text, blank-line, separator, QR-code or bitmap print job, using
 * printText or direct PrinterHelper calls. The connected flag and usbDevice are shared between the
 * receiver and the request path.
 */
package app.printer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.wq.uniplugin_printer.model.PrintCell;

import app.printer.util.BitmapUtil;

import cpcl.PrinterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 打印管理...
 */
public class PrintManager{

    /**
     * printCells clears and refills this list on every call before checking the connection, so it
     * holds the last requested rows even when nothing was printed.
     */
    public List<PrintCell> cells = new ArrayList<>();
    /**
     * Built once in the constructor; the system delivers the permission result as a broadcast with
     * ACTION_USB_PERMISSION, which usbReceiver matches.
     */
    public PendingIntent permissionIntent = null;
    public UsbManager usbManager = null;
    /**
     * Overwritten by the permission branch, the detach branch and requestPrinterPermission's loop,
     * so after a request it holds the last device iterated, not necessarily a printer.
     */
    public UsbDevice usbDevice = null;
    public Activity activity;
    /**
     * Set true only after portOpenUSB returns 0; cleared on open failure or on a printer-class
     * detach.
     */
    public boolean connected = false;

    // USB 权限结果与设备拔出的广播接收
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        // Takes the device whose permission result arrived, which may differ from
                        // the one last stored by requestPrinterPermission.
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // A denied request leaves connected unchanged and shows no message.
                        if (intent.getBooleanExtra(
                                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            Log.d("Print", "Name:" + usbDevice.getProductName() + " Number:" + usbDevice.getSerialNumber());
                            int rel = PrinterHelper.portOpenUSB(activity, usbDevice);

                            if (rel != 0)//rel!=0 说明端口未打开
                            {

                                connected = false;
                                Toast.makeText(activity,
                                               "连接失败!",
                                               Toast.LENGTH_SHORT).show();
                                return;
                            }
                            connected = true;
                            Toast.makeText(activity,
                                           "连接成功!",
                                           Toast.LENGTH_SHORT).show();
                        }


                    }
                }


                // Any detached device with a USB printer-class interface closes the
                // port, even if it is not the device that was opened.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Replaces usbDevice with the detached device, even when it has no printer
                    // interface.
                    usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {

                        int interface_count = usbDevice.getInterfaceCount();
                        // The loop does not break, so a device with two printer-class interfaces
                        // closes the port and shows the toast twice.
                        for (int i = 0; i < interface_count; i++) {
                            UsbInterface intf = usbDevice.getInterface(i);
                            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                                PrinterHelper.portClose();
                                connected = false;
                                Toast.makeText(activity, "请连接打印机!",
                                               Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in either branch is only logged, leaving connected as it was at
                // that point.
                Log.e("SDKSample", "Activity_Main --> mUsbReceiver "
                      + e.getMessage());
            }
        }
    };

    /**
     * The same string is used for the PendingIntent and the IntentFilter; both must match for the
     * permission result to reach usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.HPRTSDKSample";




    public static PrintManager instance;

    /**
     * Needs an Activity because the receiver, the toasts and the USB service lookup all use it.
     */
    public PrintManager(Activity activity){
        this.activity = activity;
        permissionIntent = PendingIntent.getBroadcast(activity, 0,
                                                      new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        activity.registerReceiver(usbReceiver, filter);

    }


    /**
     * Each newline-separated line of title becomes its own print job. Style 1 sets bold and 0
     * clears it; alignment 0, 1 and 2 give left, center and right. Any other value skips that
     * call, so the printer keeps its previous setting.
     */
    public final void printText(String title, int style, int alignment){
        try
        {
            //标题
            String[] strs = title.split("\n");
            //每行
            for(String line : strs) {
                //行高，默认34
                final int rowheight = 34;
                //行宽
                final int rowWidth = 200;
                final int maxLineCharSize = 25;
                // Ceiling of the trimmed length over 25. For example, 60 characters gives 2 + 1 =
                // 3 rows and an area height of 102. An empty or all-space line gives 0, which is
                // raised to 1 so the area is 34 high.
                int rowCount = (line.trim().length() / maxLineCharSize) + (line.trim().length() % maxLineCharSize > 0 ? 1 : 0);
                if(rowCount == 0)
                    rowCount = 1;

                PrinterHelper.printAreaSize("0",
                                            rowWidth + "",
                                            rowWidth + "",
                                            rowheight * rowCount + "", "1");//标签纸张打印区域设置
                //标题加粗
                switch (style) {
                    case 0:
                        PrinterHelper.SetBold("0");
                        break;

                    case 1:
                        PrinterHelper.SetBold("1");
                        break;


                }

                //对齐方式
                switch (alignment) {
                    case 0:
                        PrinterHelper.Align(PrinterHelper.LEFT);
                        break;

                    case 1:
                        PrinterHelper.Align(PrinterHelper.CENTER);
                        break;

                    case 2:
                        PrinterHelper.Align(PrinterHelper.RIGHT);
                        break;
                }



                // The untrimmed line is drawn at offset 10,10 in font "7"; wrapping within the
                // enlarged area is left to the printer.
                PrinterHelper.Text(PrinterHelper.TEXT, "7", "0", "10","10", line);//打印内容
                PrinterHelper.Print();

            }
        }
        catch(Exception e) {
            // One exception aborts the remaining lines of this title, and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when not connected and no printer-class device is attached, 1 when a permission
     * request was sent (nothing printed, so the caller must call again after the receiver
     * connects), and 2 after printing and invoking the callback.
     */
    public int printCells(List<PrintCell> rows, PrintCallback callback) {
        cells.clear();
        cells.addAll(rows);

        if(!connected) {
            boolean hasPrinter = requestPrinterPermission();
            if(hasPrinter)
                return 1;
            else
                return 0;	// 无打印机
        }


        // Cell types other than 0–4 are skipped silently.
        for(PrintCell cell : cells) {
            switch (cell.getType()) {
                case 0:
                    //文本
                    printText(cell.getText(), cell.isTextBold()?1:0, cell.getAlignment());
                    break;

                case 1:
                    //空行
                    int lineNum = cell.getLineNum();
                    // Each blank line is a separate single-space job 34 high; a lineNum of zero or
                    // less prints nothing.
                    for(int i=0;i<lineNum;i++)
                        printText(" ", 0,0);
                    break;

                case 2:
                    //分割线
                    String splitLineStr = "---------------------------------------";
                    printText(splitLineStr, 0, 1);
                    break;

                case 3:
                    //二维码
                    String qrCodeContent = cell.getText();
                    int alignment = cell.getAlignment();
                    try
                    {
                        // QR codes and images use a fixed 200-wide, 280-high area regardless of
                        // content size.
                        PrinterHelper.printAreaSize("0", "200", "200", "280", "1");//标签纸张打印区域设置

                        // An alignment outside 0–2 sends no Align call, so the previous job's
                        // alignment carries over.
                        if(alignment == 0)
                            PrinterHelper.Align(PrinterHelper.LEFT);
                        else if(alignment == 1)
                            PrinterHelper.Align(PrinterHelper.CENTER);
                        else if(alignment == 2)
                            PrinterHelper.Align(PrinterHelper.RIGHT);
                        PrinterHelper.PrintQR(PrinterHelper.BARCODE,
                                              "0", "0", "2", "6", qrCodeContent);//二维码的打印 的格式
                        PrinterHelper.Print(); //开始打印任务
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;

                case 4:
                    //打印图片
                    Bitmap bitmap = BitmapUtil.decodeBitmap(cell.getText());
                    Bitmap newBitmap = BitmapUtil.resizeBitmap(bitmap, 300, 300, 80);
                    alignment = cell.getAlignment();
                    try
                    {
                        PrinterHelper.printAreaSize("0", "200", "200", "280", "1");//标签纸张打印区域设置
                        if(alignment == 0)
                            PrinterHelper.Align(PrinterHelper.LEFT);
                        else if(alignment == 1)
                            PrinterHelper.Align(PrinterHelper.CENTER);
                        else if(alignment == 2)
                            PrinterHelper.Align(PrinterHelper.RIGHT);
                        PrinterHelper.printBitmapCPCL(newBitmap, 0, 0, 0,0, 0);//打印图像
                        PrinterHelper.Print();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
            }
        }

        // Two trailing single-space jobs feed paper past the last cell.
        for(int i=0;i<2;i++)
            printText(" ", 0,0);

        // Reached only on the connected path; the 0 and 1 returns never invoke the callback.
        callback.onPrinted();
        return 2;
    }


    /**
     * Scans every attached device and requests permission for each one with a printer-class
     * interface. It returns true if any was found. The result arrives asynchronously in
     * usbReceiver, not through this return value.
     */
    public boolean requestPrinterPermission() {
        boolean hasHPRTPrinter = false;
        usbManager = (UsbManager)activity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext(); ) {

            usbDevice = iterator.next();

            int count = usbDevice.getInterfaceCount();

            for (int i = 0; i < count; i++) {
                UsbInterface intf = usbDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    // No break follows, so a device with several printer-class interfaces gets one
                    // request per interface.
                    usbManager.requestPermission(usbDevice, permissionIntent);
                    hasHPRTPrinter = true;
                }
            }
        }

        return hasHPRTPrinter;
    }


}
