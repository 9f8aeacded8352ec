package com.wq.uniplugin_printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.printer.BluetoothPrinter;
import app.printer.PrintJobRunner;
import app.printer.PrintManager;
import app.printer.UsbPrinter;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * Plays the uni-app host for one call of the plug-in, with a stand-in printer.
 * mvn -q test -Dtest=UniAppHost -Dmethod=startPrinter -Dargs='[{"type":0,"text":"hello"}]' -Dprinter=receipt
 * Options: -Dserialno (ro.serialno), -Dgsm.serial, -Dmodel (Build.MODEL).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinters.PermissionDialog.class, StandInPrinters.Cable.class})
public class UniAppHost {
    public Page page;
    public UniModule module;
    public final List<Object> answers = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowSystemProperties.override("ro.serialno", System.getProperty("serialno", "PDA0001"));
        ShadowSystemProperties.override("gsm.serial", System.getProperty("gsm.serial", "5501H0001 A"));
        ShadowBuild.setModel(System.getProperty("model", "P1"));
        UniAppHost host = open();
        StandInPrinters.attach(System.getProperty("printer", "receipt"));
        String method = System.getProperty("method", "startPrinter");
        String args = System.getProperty("args", "[{\"type\":0,\"text\":\"hello\"}]");
        host.call(method, args);
        // Where a printer is left to connect (the Bluetooth screen, or a USB permission that the
        // dialog grants), the person does so, and the page calls again.
        if (host.connectOnScreen() != null || host.answers.isEmpty()) {
            host.call(method, args);
        }
        for (Object answer : host.answers) {
            System.out.println("answer: " + answer);
        }
        System.out.println("printer got: " + show(StandInPrinters.printed()));
        for (Intent broadcast : StandInPrinters.broadcasts) {
            System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getExtras());
        }
    }

    /** A fresh app: builds the page, finds the module by its name in the plug-in's registration and hands it the host instance. */
    public static UniAppHost open() throws Exception {
        PrintManager.instance = null;
        UsbPrinter.instance = null;
        BluetoothPrinter.instance = null;
        PrintJobRunner.instance = null;
        PrintManager5501.printManager = null;
        BTConnectAcivity.printerNotReady = false;
        UniAppHost host = new UniAppHost();
        host.page = Robolectric.buildActivity(Page.class).setup().get();
        try (InputStream in = host.page.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registry = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registry.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    if ("uniplugin_printer".equals(((JSONObject) plugin).getString("name"))) {
                        host.module = (UniModule) Class.forName(((JSONObject) plugin).getString("class"))
                                .getDeclaredConstructor().newInstance();
                    }
                }
            }
        }
        host.module.mUniSDKInstance = new UniSDKInstance(host.page);
        host.module.mWXSDKInstance = host.module.mUniSDKInstance;
        return host;
    }

    /** Calls the module's @UniJSMethod of that name with the JSON it takes, and runs until an answer comes. */
    public void call(String name, String json) throws Exception {
        int before = answers.size();
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module, JSON.parse(json), (UniJSCallback) answers::add);
            }
        }
        runUntil(() -> answers.size() > before);
    }

    /** The person on the Bluetooth screen, if it opened: taps search, then the printer's row. */
    public BTConnectAcivity connectOnScreen() throws Exception {
        Intent intent = shadowOf(page).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        BTConnectAcivity screen = Robolectric.buildActivity(BTConnectAcivity.class, intent).setup().get();
        screen.searchButton.performClick();
        int row = screen.devices.indexOf("BT Printer|" + StandInPrinters.BT_ADDRESS);
        if (row >= 0) {
            screen.listView.performItemClick(null, row, row);
            runUntil(screen::isFinishing);
        }
        return screen;
    }

    /** Lets the main looper run, its clock moving on, until the condition holds or the time is up, then delivers what is due. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's page. Like the system, it sends a broadcast as the intent stands when sent. */
    public static class Page extends Activity {
        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** Printable bytes as text, the others as \xNN. */
    public static String show(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(b >= 0x20 && b < 0x7F ? String.valueOf((char) b) : String.format("\\x%02X", b & 0xFF));
        }
        return text.toString();
    }
}
