/*
 * Exposes printer functions to uni-app JavaScript: each @UniJSMethod runs on the UI thread, turns
 * its JSON input into PrintCell lists with fastjson and hands them to one of several printer back
 * ends. Every method answers through its UniJSCallback with a JSONObject whose "code" holds a
 * status text or a serial number. getPrinterInfo picks a serial source by the requested type, and
 * startPrinter picks a print path by Build.MODEL. PrintManager.instance and
 * PrintJobRunner.instance are static singletons, created by whichever method first needs them and
 * shared afterwards. Caught failures reply with an "error" text built from the message, cause and
 * localized message.
 */
package com.wq.uniplugin_printer;

import app.printer.PrintCallback;
import app.printer.BluetoothPrinter;
import app.printer.UsbPrinter;
import app.printer.PrintJobRunner;
import app.printer.PrintManager;
import app.printer.PrintResultListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.wq.uniplugin_printer.model.PrintCell;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import cpcl.PrinterHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.List;

public class PrinterModule extends UniModule {

    /**
     * Replies with {type, code}, where code is the serial. The PDA branch reads the system
     * property ro.serialno by reflection on android.os.SystemProperties, 5501H asks
     * PrintManager5501, and any other type goes through PrintManager/PrinterHelper or UsbPrinter.
     * params must be non-null, because getString runs before the try. A null type makes the string
     * switch throw, and the outer catch then replies with type null and code "".
     */
    @UniJSMethod(uiThread = true)
    public void getPrinterInfo(JSONObject params,UniJSCallback uniCallback){
        String printSN = "";
        String type = params.getString("type");
        try {
            Context context = mWXSDKInstance.getContext();
            switch (type){
                case "PDA":
                    // Set to null so that a failed reflective lookup replies with code null
                    // instead of "".
                    printSN = null;
                    try {
                        Class<?> c = Class.forName("android.os.SystemProperties");
                        Method get = c.getMethod("get", String.class);
                        printSN = (String) (get.invoke(c, "ro.serialno"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    if (uniCallback != null) {
                        JSONObject rspData = new JSONObject();
                        rspData.put("type", type);
                        rspData.put("code", printSN);
                        uniCallback.invoke(rspData);
                    }
                    break;
                case "5501H":
                    printSN = PrintManager5501.getSerialNumber();
                    if (uniCallback != null) {
                        JSONObject rspData = new JSONObject();
                        rspData.put("type", type);
                        rspData.put("code", printSN);
                        uniCallback.invoke(rspData);
                    }
                    break;
                default:{
                    // printSN is still "" on this path, so this check always passes.
                    if (TextUtils.isEmpty(printSN)) {
                        // The SDK context must be an Activity. If the cast throws, the outer catch
                        // sends the reply.
                        Activity activity = (Activity) context;
                        if (PrintManager.instance == null) {
                            PrintManager.instance = new PrintManager(activity);
                        }
                        PrintManager printManager = PrintManager.instance;
                        // Only when a fresh connection attempt fails or throws is the serial number read through UsbPrinter
                        boolean connectFailed = false;
                        try {
                            // When a permission request is made on this call, nothing is sent back; a serial
                            // is reported only if the printer was already connected. An exception
                            // here counts as a failed connect, so the USB fallback answers.
                            if (!printManager.connected) {
                                connectFailed = !printManager.requestPrinterPermission();
                            } else {
                                String helperSN = PrinterHelper.getPrintSN();
                                if (uniCallback != null) {
                                    JSONObject rspData = new JSONObject();
                                    // The type is reported as HYZ3 here, not as the requested
                                    // type.
                                    rspData.put("type", "HYZ3");
                                    rspData.put("code", helperSN);
                                    uniCallback.invoke(rspData);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            connectFailed = true;
                        }
                        if (connectFailed) {
                            // The listener passes its own state string as the type, so the JS side
                            // sees what UsbPrinter reports, not the type it asked for.
                            UsbPrinter.getInstance(activity).connect(new PrintResultListener() {
                                @Override
                                public void onResult(String state, String serialNumber) {
                                    if (uniCallback != null) {
                                        JSONObject rspData = new JSONObject();
                                        rspData.put("type", state);
                                        rspData.put("code", serialNumber);
                                        uniCallback.invoke(rspData);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Replies with whatever printSN held when the failure happened, which is "" if no
            // lookup had run yet.
            if (uniCallback != null) {
                JSONObject rspData = new JSONObject();
                rspData.put("type", type);
                rspData.put("code", printSN);
                uniCallback.invoke(rspData);
            }
        }
    }

    /**
     * Prints through the shared PrintJobRunner. Success is reported as soon as printCells returns
     * without throwing. A null array, a parse error or a print exception all end in the catch,
     * which replies "打印失败" with the error text.
     */
    @UniJSMethod(uiThread = true)
    public void printTextTemplate(JSONArray cells, UniJSCallback uniCallback){
     try {
         // Round-trips the array through a JSON string so that fastjson maps each object onto a
         // PrintCell by its @JSONField names.
         List<PrintCell> printCells = JSON.parseObject(cells.toJSONString(), new TypeReference<List<PrintCell>>() {});
         if (PrintJobRunner.instance == null) {
             PrintJobRunner.instance = new PrintJobRunner();
         }
         PrintJobRunner.instance.printCells(printCells);
         if (uniCallback != null) {
             JSONObject rspData = new JSONObject();
             rspData.put("code", "打印成功");
             uniCallback.invoke(rspData);
         }
     }catch (Exception e){
         e.printStackTrace();
         if (uniCallback != null) {
             JSONObject rspData = new JSONObject();
             rspData.put("code", "打印失败");
             rspData.put("error", e.getMessage() + "   Cause：" + e.getCause()  + "   LocalizedMessage：" + e.getLocalizedMessage());
             uniCallback.invoke(rspData);
         }
     }
    }

    /**
     * Does nothing, and never calls back, when mUniSDKInstance is null. With no BtService set on
     * BluetoothPrinter, it only opens the connect screen and replies "连接打印机". The cells in params
     * are not kept in that case, so the caller must call again once connected.
     */
    @UniJSMethod(uiThread = true)
    public void startBtPrinter(JSONArray params,UniJSCallback uniCallback){

        if (mUniSDKInstance != null) {
            try {
                if (BluetoothPrinter.getInstance().printer == null) {
                    Intent intent = new Intent(mUniSDKInstance.getContext(), BTConnectAcivity.class);
                    mUniSDKInstance.getContext().startActivity(intent);
                    if (uniCallback != null) {
                        JSONObject rspData = new JSONObject();
                        rspData.put("code", "连接打印机");
                        uniCallback.invoke(rspData);
                    }
                } else {
                    final Context context = mWXSDKInstance.getContext();
                    List<PrintCell> cells = JSON.parseObject(params.toJSONString(), new TypeReference<List<PrintCell>>() {});
                    BluetoothPrinter printer = BluetoothPrinter.getInstance();
                    PrintCallback callback = new PrintCallback(){

                        @Override
                        public void onPrinted() {
                            if (uniCallback != null) {
                                JSONObject rspData = new JSONObject();
                                rspData.put("code", "打印成功");
                                uniCallback.invoke(rspData);
                            }
                        }
                    };
                    // All four fields are set before printNextCell runs. Clearing cells drops
                    // those of an earlier call, and cellIndex 0 makes printing start at the first
                    // new cell.
                    printer.context = context;
                    printer.callback = callback;
                    printer.cells.clear();
                    printer.cells.addAll(cells);
                    printer.cellIndex = 0;
                    printer.printNextCell();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (uniCallback != null) {
                    JSONObject rspData = new JSONObject();
                    rspData.put("code", "操作失败");
                    rspData.put("error", e.getMessage() + "   Cause：" + e.getCause()  + "   LocalizedMessage：" + e.getLocalizedMessage());
                    uniCallback.invoke(rspData);
                }
            }
        }
    }

    /**
     * Does nothing when mUniSDKInstance is null. PrintManager gets the cells first. When its
     * printCells returns 0, the same cells also go to UsbPrinter, and each back end has its own
     * PrintCallback that replies "打印成功".
     */
    @UniJSMethod(uiThread = true)
    public void startUsbPrinter(JSONArray params,UniJSCallback uniCallback){

        if (mUniSDKInstance != null) {
            try {
                final Context context = mWXSDKInstance.getContext();
                List<PrintCell> cells = JSON.parseObject(params.toJSONString(), new TypeReference<List<PrintCell>>() {});
                // A context that is not an Activity makes this cast throw, and the catch replies
                // "操作失败".
                Activity activity = (Activity) context;
                if (PrintManager.instance == null) {
                    PrintManager.instance = new PrintManager(activity);
                }
                int code = PrintManager.instance.printCells(cells, new PrintCallback() {
                    @Override
                    public void onPrinted() {
                        if (uniCallback != null) {
                            JSONObject rspData = new JSONObject();
                            rspData.put("code", "打印成功");
                            uniCallback.invoke(rspData);
                        }
                    }
                });
                // A non-zero code means PrintManager took the job, and UsbPrinter is left out.
                if (code == 0){
                    UsbPrinter.getInstance(activity).print(cells, new PrintCallback() {

                        @Override
                        public void onPrinted() {
                            if (uniCallback != null) {
                                JSONObject rspData = new JSONObject();
                                rspData.put("code", "打印成功");
                                uniCallback.invoke(rspData);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (uniCallback != null) {
                    JSONObject rspData = new JSONObject();
                    rspData.put("code", "操作失败");
                    rspData.put("error", e.getMessage() + "   Cause：" + e.getCause()  + "   LocalizedMessage：" + e.getLocalizedMessage());
                    uniCallback.invoke(rspData);
                }
            }
        }
    }

    /**
     * Hands the context and cells to the PrintManager5501 singleton. Success is reported only from
     * its PrintCallback, while parse or call failures reply "打印失败" at once.
     */
    @UniJSMethod(uiThread = true)
    public void printTextTemplate5501(JSONArray params,UniJSCallback uniCallback){
        try {
            Context context = mWXSDKInstance.getContext();
            List<PrintCell> cells = JSON.parseObject(params.toJSONString(), new TypeReference<List<PrintCell>>() {});
            PrintManager5501.getInstance().printerParse(context, cells, new PrintCallback() {
                @Override
                public void onPrinted() {
                    if (uniCallback != null) {
                        JSONObject rspData = new JSONObject();
                        rspData.put("code", "打印成功");
                        uniCallback.invoke(rspData);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            if (uniCallback != null) {
                JSONObject rspData = new JSONObject();
                rspData.put("code", "打印失败");
                rspData.put("error", e.getMessage() + "   Cause：" + e.getCause()  + "   LocalizedMessage：" + e.getLocalizedMessage());
                uniCallback.invoke(rspData);
            }
        }
    }

    /**
     * Routes by device model. Build.MODEL "PDA" or "5501H" goes to printTextTemplate5501, and
     * every other model goes to startUsbPrinter. For example, a device reporting "5501H" prints
     * through PrintManager5501. startBtPrinter and printTextTemplate are never chosen here.
     */
    @UniJSMethod(uiThread = true)
    public void startPrinter(JSONArray params,UniJSCallback uniCallback){
        String model=Build.MODEL;
        switch (model){
            case "PDA":
            case "5501H":
                printTextTemplate5501(params, uniCallback);
                break;
            default:
                startUsbPrinter(params, uniCallback);
        }
    }
}
