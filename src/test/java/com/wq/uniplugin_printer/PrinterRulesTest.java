/*
 * Robolectric tests of the printers' formatting rules and error paths, each starting from a fresh
 * host built by UniAppHost.open. They drive the plug-in either through host.call or directly
 * through printer classes, then read what StandInPrinters captured: label text as bytes, 5501
 * cells as broadcasts. The Bluetooth test posts fake replies straight to the connect screen's
 * handler and checks the statics they set. PrintJobRunner.startNumber is not reset between tests,
 * so the counting test compares it with its own value from before the call.
 */
package com.wq.uniplugin_printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.qs.helper.printer.PrintService;
import com.wq.uniplugin_printer.ui.BTConnectAcivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.printer.BluetoothPrinter;
import app.printer.PrintJobRunner;
import app.printer.PrintManager;
import app.printer.UsbPrinter;
import cpcl.PrinterHelper;

import static org.robolectric.Shadows.shadowOf;

/** The printers' rules and error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInPrinters.PermissionDialog.class, StandInPrinters.Cable.class})
public class PrinterRulesTest {
    UniAppHost host;

    @Before
    public void open() throws Exception {
        host = UniAppHost.open();
    }

    @Test
    public void labelTextTakesARowPer25CharactersAndKeepsBoldAndAlignment() throws Exception {
        // Worked example: the first line, " " plus 60 x plus " ", has 62 characters and needs
        // three rows, which gives a height of 3 × 34 = 102. The "  " after the newline needs one
        // row, giving 34. Bold 1 and alignment 2 come out as SETBOLD 1 and RIGHT on each label,
        // and the leading and trailing spaces are kept.
        StandInPrinters.attach("label");
        UsbManager usb = (UsbManager) host.page.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        // Opens the label port directly, with no permission round trip, because PrintManager is
        // used here without host.call; the test expects 0.
        assertEquals(0, PrinterHelper.portOpenUSB(host.page, device));
        // Builds a string of 60 'x' by replacing the nulls of a fresh char array.
        String line = new String(new char[60]).replace('\0', 'x');
        new PrintManager(host.page).printText(" " + line + " \n  ", 1, 2);
        assertEquals("! 0 200 200 102 1\r\nSETBOLD 1\r\nRIGHT\r\nTEXT 7 0 10 10  " + line + " \r\nPRINT\r\n"
                        + "! 0 200 200 34 1\r\nSETBOLD 1\r\nRIGHT\r\nTEXT 7 0 10 10   \r\nPRINT\r\n",
                new String(StandInPrinters.printed(), StandardCharsets.US_ASCII));
    }

    @Test
    public void bluetoothRepliesSetPaperWidthReadinessAndSerial() throws Exception {
        // The screen is built without an intent, only so that its mainHandler can take replies.
        // Each reply below is checked against the static it should change: isFUll,
        // printerNotReady, imageWidth, or the serial listener.
        BTConnectAcivity screen = Robolectric.buildActivity(BTConnectAcivity.class).setup().get();
        List<String> results = new ArrayList<>();
        reply(screen, new byte[]{0x13, 0, 0});
        assertTrue(PrintService.isFUll);
        reply(screen, new byte[]{0x11, 0, 0});
        assertFalse(PrintService.isFUll);
        reply(screen, new byte[]{0, 0, 0x0C});
        assertTrue(BTConnectAcivity.printerNotReady);
        // A width reply clears printerNotReady as well as setting imageWidth: "w800 580" gives 72
        // and "w580" gives 48.
        reply(screen, "w800 580".getBytes());
        assertFalse(BTConnectAcivity.printerNotReady);
        assertEquals(72, PrintService.imageWidth);
        reply(screen, "w580".getBytes());
        assertEquals(48, PrintService.imageWidth);
        reply(screen, "machine : SN9 ".getBytes());
        assertTrue(results.isEmpty());
        // The first serial reply reached no listener and left results empty. With a listener set,
        // the same reply gives state 5501BT and the serial with its trailing space removed.
        BluetoothPrinter.getInstance().serialListener = (state, serial) -> results.add(state + " " + serial);
        reply(screen, "machine : SN9 ".getBytes());
        assertEquals("[5501BT SN9]", results.toString());
    }

    // Copies the reply into a 1024-byte buffer, as a socket read would fill one, and passes the
    // real count as arg1 so the handler knows how much of it is valid. Idling the main looper runs
    // the handler before the caller asserts.
    static void reply(BTConnectAcivity screen, byte[] bytes) {
        byte[] buffer = new byte[1024];
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        screen.mainHandler.obtainMessage(2, bytes.length, -1, buffer).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void print5501SpacesEmptyBlankLinesSendsBoldAsGbkThenEndsBoldAndSkipsEmptyQr() throws Exception {
        // A blank line with lineNum 0 still sends one space. A QR cell sends a spacing line before
        // its code, so the empty QR here still yields a space line but no PRINTQRCODE.
        StandInPrinters.attach("5501");
        host.call("printTextTemplate5501", "[{\"type\":1,\"lineNum\":0},{\"type\":0,\"text\":\"中\",\"textBold\":true},"
                + "{\"type\":3,\"text\":\"\"},{\"type\":0,\"text\":\"Z\"}]");
        // SENDCMD broadcasts carry bytes in "cmd" rather than "text", so sent5501 shows them as
        // null. Bold text takes four commands: bold on, one command not checked here, the GBK
        // bytes, and bold off.
        assertEquals("[PRINTTEXT  , PRINTSENDCMD null, PRINTSENDCMD null, PRINTSENDCMD null, PRINTSENDCMD null, "
                + "PRINTTEXT  , PRINTTEXT Z, PRINTTEXT \n\n\n]", PrinterJobsTest.sent5501());
        assertArrayEquals(new byte[]{0x1b, 0x45, 0x01}, StandInPrinters.broadcasts.get(1).getByteArrayExtra("cmd"));
        assertArrayEquals("中\n".getBytes("GBK"), StandInPrinters.broadcasts.get(3).getByteArrayExtra("cmd"));
        assertArrayEquals(new byte[]{0x1b, 0x45, 0x00}, StandInPrinters.broadcasts.get(4).getByteArrayExtra("cmd"));
        assertEquals("[{\"code\":\"打印成功\"}]", host.answers.toString());
    }

    @Test
    public void usbReceiptPrinterIsMatchedByVendorAndProduct() {
        // Both devices use the same device path, so the second attachUsb replaces the first in the
        // manager. The vendor is the same for both, and only the product differs.
        StandInPrinters.attachUsb(0xFF, 0x0416, 0xAABB, "");
        assertNotNull(UsbPrinter.getInstance(host.page).usbDevice);
        StandInPrinters.attachUsb(0xFF, 0x0416, 0x5012, "");
        assertNull(UsbPrinter.getInstance(host.page).usbDevice);
    }

    @Test
    public void builtInJobIsCountedOnlyWhenThePortTookIt() throws Exception {
        StandInPrinters.attach("pda");
        // Points the built-in port at a directory, where a file write cannot succeed, so the job
        // must not be counted.
        System.setProperty(com.example.print_sdk.PrintUtil.PORT_PROPERTY, StandInPrinters.port.getParent());
        int number = PrintJobRunner.startNumber;
        host.call("printTextTemplate", "[{\"type\":0,\"text\":\"A\"}]");
        assertEquals(number, PrintJobRunner.startNumber);
    }

    @Test
    public void errorsAnswerWithWhatIsKnown() throws Exception {
        // With no printer attached and no type in the argument, the answer still carries a "type"
        // key, holding null, and an empty code.
        host.call("getPrinterInfo", "{}");
        JSONObject answer = (JSONObject) host.answers.get(0);
        assertTrue(answer.containsKey("type"));
        assertNull(answer.get("type"));
        assertEquals("", answer.get("code"));
        StandInPrinters.attach("pda");
        // The built-in printer passes the empty QR text to the encoder. The failure answer carries
        // the encoder's message in "error" instead of skipping the cell.
        host.call("printTextTemplate", "[{\"type\":3,\"text\":\"\"}]");
        answer = (JSONObject) host.answers.get(1);
        assertEquals("打印失败", answer.get("code"));
        assertTrue(answer.getString("error").contains("Found empty contents"));
    }
}
