package com.wq.uniplugin_printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;

import com.wq.manage.wxapi.WXEntryActivity;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.printer.PrintJobRunner;

/** Each call of the plug-in, and the Bluetooth screen, end to end with the stand-in printers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinters.PermissionDialog.class, StandInPrinters.Cable.class})
public class PrinterJobsTest {
    static final String PRINTED = "[{\"code\":\"打印成功\"}]";
    UniAppHost host;

    @Before
    public void open() throws Exception {
        host = UniAppHost.open();
    }

    /** A Base64 PNG, 20 x 10, black. */
    static String image() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    static String printed(Charset charset) throws Exception {
        return new String(StandInPrinters.printed(), charset);
    }

    /** Each 5501 broadcast as its action's last word and its text. */
    static String sent5501() {
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : StandInPrinters.broadcasts) {
            sent.add(broadcast.getAction().substring(11) + " " + broadcast.getStringExtra("text"));
        }
        return sent.toString();
    }

    @Test
    public void deviceSerial() throws Exception {
        ShadowSystemProperties.override("ro.serialno", "PDA42");
        host.call("getPrinterInfo", "{\"type\":\"PDA\"}");
        assertEquals("[{\"code\":\"PDA42\",\"type\":\"PDA\"}]", host.answers.toString());
    }

    @Test
    public void serial5501IsItsFirstWord() throws Exception {
        ShadowSystemProperties.override("gsm.serial", "5501SN 20 1");
        host.call("getPrinterInfo", "{\"type\":\"5501H\"}");
        assertEquals("[{\"code\":\"5501SN\",\"type\":\"5501H\"}]", host.answers.toString());
    }

    @Test
    public void labelPrinterSerialOnceItsPortIsOpen() throws Exception {
        StandInPrinters.attach("label");
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        assertTrue(host.answers.isEmpty());
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        assertEquals("[{\"code\":\"" + StandInPrinters.SERIAL + "\",\"type\":\"HYZ3\"}]", host.answers.toString());
    }

    @Test
    public void receiptPrinterSerialOnceAllowed() throws Exception {
        StandInPrinters.attach("receipt");
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        assertEquals("[{\"code\":\"" + StandInPrinters.SERIAL + "\",\"type\":\"5501BT_usb\"}]", host.answers.toString());
    }

    @Test
    public void builtInPrinterPrintsEveryCellAndCountsTheJob() throws Exception {
        StandInPrinters.attach("pda");
        int number = PrintJobRunner.startNumber;
        host.call("printTextTemplate", "[{\"type\":0,\"text\":\"A\",\"textBold\":true},{\"type\":1,\"lineNum\":2},"
                + "{\"type\":2},{\"type\":3,\"text\":\"Q\"},{\"type\":4,\"text\":\"" + image() + "\"}]");
        assertEquals(PRINTED, host.answers.toString());
        assertEquals(number + 1, PrintJobRunner.startNumber);
        String port = printed(StandardCharsets.ISO_8859_1);
        assertTrue(port.contains("\u001BE\u0001\u001Ba\u0000A\n"));
        assertTrue(port.contains("\u001Bd\u0002"));
        assertTrue(port.contains("--------"));
        // the QR code, 300 dots square, then the image scaled to 300 x 150
        assertTrue(port.contains("\u001Dv0\u0000\u0026\u0000\u002C\u0001"));
        assertTrue(port.contains("\u001Dv0\u0000\u0026\u0000\u0096\u0000"));
    }

    @Test
    public void bluetoothPrintConnectsThenPrintsPastBlankLinesAndBadImages() throws Exception {
        StandInPrinters.attach("bt");
        String cells = "[{\"type\":0,\"text\":\"A\"},{\"type\":1,\"lineNum\":2},{\"type\":4,\"text\":\"x\"},{\"type\":0,\"text\":\"B\"}]";
        host.call("startBtPrinter", cells);
        assertEquals("[{\"code\":\"连接打印机\"}]", host.answers.toString());
        host.connectOnScreen();
        host.call("startBtPrinter", cells);
        UniAppHost.runUntil(() -> false);
        assertEquals("[{\"code\":\"连接打印机\"}, {\"code\":\"打印成功\"}]", host.answers.toString());
        assertEquals("\u001B+A\n \n\nB\n \n\n\n", printed(Charset.forName("GBK")));
    }

    @Test
    public void usbReceiptPrinterPrintsPastBlankLinesAndEmptyCodesOnceAllowed() throws Exception {
        StandInPrinters.attach("receipt");
        String cells = "[{\"type\":0,\"text\":\"A\"},{\"type\":1,\"lineNum\":2},{\"type\":3,\"text\":\"\"},"
                + "{\"type\":0,\"text\":\"B\"},{\"type\":3,\"text\":\"Q\"}]";
        host.call("startUsbPrinter", cells);
        assertTrue(host.answers.isEmpty());
        host.call("startUsbPrinter", cells);
        UniAppHost.runUntil(() -> false);
        assertEquals(PRINTED, host.answers.toString());
        String printer = printed(StandardCharsets.ISO_8859_1);
        assertTrue(printer.startsWith("A \n\nB\u001B3\u0000\u001B*!\u002C\u0001"));
        assertTrue(printer.endsWith(" \n\n\n"));
        // a printer that is not ready skips the code, as it skips text, and the job still ends
        BTConnectAcivity.printerNotReady = true;
        host.call("startUsbPrinter", "[{\"type\":3,\"text\":\"Q\"}]");
        UniAppHost.runUntil(() -> false);
        assertEquals("[{\"code\":\"打印成功\"}, {\"code\":\"打印成功\"}]", host.answers.toString());
    }

    @Test
    public void usbLabelPrinterPrintsCpclLabelsOnceAllowed() throws Exception {
        StandInPrinters.attach("label");
        String cells = "[{\"type\":0,\"text\":\"A\",\"textBold\":true,\"alignment\":2},{\"type\":3,\"text\":\"Q\"},"
                + "{\"type\":4,\"text\":\"" + image() + "\"}]";
        host.call("startUsbPrinter", cells);
        assertTrue(host.answers.isEmpty());
        host.call("startUsbPrinter", cells);
        assertEquals(PRINTED, host.answers.toString());
        String labels = printed(StandardCharsets.US_ASCII);
        assertTrue(labels.startsWith("! 0 200 200 34 1\r\nSETBOLD 1\r\nRIGHT\r\nTEXT 7 0 10 10 A\r\nPRINT\r\n"));
        assertTrue(labels.contains("LEFT\r\nBARCODE QR 0 0 M 2 U 6\r\nMA,Q\r\nENDQR\r\nPRINT\r\n"));
        assertTrue(labels.contains("EG 38 150 0 0 FFFF"));
    }

    @Test
    public void print5501BroadcastsEachCell() throws Exception {
        StandInPrinters.attach("5501");
        host.call("printTextTemplate5501", "[{\"type\":0,\"text\":\"A\",\"alignment\":1},{\"type\":3,\"text\":\" Q \"},"
                + "{\"type\":4,\"text\":\"" + image() + "\"}]");
        assertEquals(PRINTED, host.answers.toString());
        assertEquals("[PRINTTEXT A, PRINTTEXT  , PRINTQRCODE Q, PRINTBITMAP null, PRINTTEXT \n\n\n]", sent5501());
        assertEquals(1, StandInPrinters.broadcasts.get(0).getIntExtra("align", -1));
        Bitmap bitmap = StandInPrinters.broadcasts.get(3).getParcelableExtra("bitmap");
        assertEquals(300, bitmap.getWidth());
    }

    @Test
    public void startPrinterRoutesByModel() throws Exception {
        StandInPrinters.attach("5501");
        ShadowBuild.setModel("PDA");
        host.call("startPrinter", "[{\"type\":2}]");
        assertEquals("-----------------------------", StandInPrinters.broadcasts.get(0).getStringExtra("text"));
        StandInPrinters.attach("receipt");
        ShadowBuild.setModel("P1");
        host.call("startPrinter", "[{\"type\":2}]");
        host.call("startPrinter", "[{\"type\":2}]");
        assertEquals("[{\"code\":\"打印成功\"}, {\"code\":\"打印成功\"}]", host.answers.toString());
        assertTrue(printed(StandardCharsets.US_ASCII).startsWith("-----------------------------"));
    }

    @Test
    public void bluetoothScreenListsConnectsAndCloses() throws Exception {
        StandInPrinters.attach("bt");
        host.call("startBtPrinter", "[]");
        BTConnectAcivity screen = Robolectric.buildActivity(BTConnectAcivity.class,
                shadowOf(host.page).getNextStartedActivity()).setup().get();
        screen.searchButton.performClick();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("New");
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        UniAppHost.runUntil(() -> screen.devices.size() > 1);
        assertEquals("[BT Printer|" + StandInPrinters.BT_ADDRESS + ", New|66:77:88:99:AA:BB]", screen.devices.toString());
        assertEquals("0000", new String(shadowOf(found).getPin()));
        screen.listView.performItemClick(null, 0, 0);
        UniAppHost.runUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(StandInPrinters.BT_ADDRESS, screen.connectedAddress);
        assertEquals("\u001B+", printed(StandardCharsets.US_ASCII));
    }

    @Test
    public void bluetoothPrinterSerialGoesToTheWaitingCall() throws Exception {
        StandInPrinters.attach("bt");
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        BTConnectAcivity screen = Robolectric.buildActivity(BTConnectAcivity.class,
                shadowOf(host.page).getNextStartedActivity()).setup().get();
        host.call("getPrinterInfo", "{\"type\":\"x\"}");
        screen.searchButton.performClick();
        screen.listView.performItemClick(null, 0, 0);
        UniAppHost.runUntil(() -> !host.answers.isEmpty());
        assertEquals("[{\"code\":\"" + StandInPrinters.SERIAL + "\",\"type\":\"5501BT\"}]", host.answers.toString());
    }

    @Test
    public void weChatCallbackScreenStarts() {
        assertNotNull(Robolectric.buildActivity(WXEntryActivity.class).setup().get());
    }
}
