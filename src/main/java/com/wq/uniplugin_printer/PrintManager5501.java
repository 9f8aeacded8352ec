/*
 * Prints a list of cells on a QS5501-series printer by sending broadcast intents. printerParse
 * stores the context, callback and a copy of the cells, then printNext takes one cell per call and
 * calls itself again after broadcasting. Bold text is the only delayed step: it posts its print
 * and resumes the walk from that task. All of this state lives in shared fields, so a new
 * printerParse call restarts it.
 */
package com.wq.uniplugin_printer;

import app.printer.PrintCallback;
import app.printer.util.BitmapUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.wq.uniplugin_printer.model.PrintCell;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 通过 COM.QS5501 系列广播进行打印
 */

public class PrintManager5501 {


  public static PrintManager5501 printManager;


  /**
   * Creates the shared instance lazily on first call; the constructor is public too, so other
   * instances can exist.
   */
  public static PrintManager5501 getInstance() {

    if (printManager == null) {

      printManager = new PrintManager5501();

    }
    return printManager;
  }


  public PrintManager5501() {
    new Intent("COM.QS5501.PRINTBARCODE");
  }

  public PrintCallback callback;
  public Context context;
  // 打印文字的广播

  public Intent textIntent = new Intent("COM.QS5501.PRINTTEXT");

  // 打印QrCode码的广播
  public Intent qrCodeIntent = new Intent("COM.QS5501.PRINTQRCODE");

  // 打印图片的广播
  public Intent bitmapIntent = new Intent("COM.QS5501.PRINTBITMAP");

  // 发送指令的广播
  public Intent sendCmdIntent = new Intent("COM.QS5501.PRINTSENDCMD");


  /**
   * Calls the hidden SystemProperties.get through reflection and keeps only the text before the
   * first space; any exception yields an empty string.
   */
  public static String getSerialNumber() {
    // 通过反射读取系统属性 gsm.serial 作为设备编号
    String serial = null;
    try {
      Class<?> aClass = Class.forName("android.os.SystemProperties");
      Method method = aClass.getMethod("get", String.class);
      serial = (String) (method.invoke(aClass, "gsm.serial"));
      serial = serial.split(" ")[0];

    } catch (Exception e) {
      e.printStackTrace();
      serial = "";
    }
    return serial;
  }

  /**
   * Holds the cells of the current run in print order; cellIndex is the position of the next one
   * printNext will take.
   */
  public List<PrintCell> cells = new ArrayList<>();
  public int cellIndex = 0;

  /**
   * 按顺序打印 list 中的 PrintCell,全部打印完后回调 callback
   *
   * @param context
   * @param list     要打印的 PrintCell 列表
   * @param callback
   */
  public void printerParse(Context context, List<PrintCell> list,
                           PrintCallback callback) {
    this.context = context;
    this.callback = callback;
    cells.clear();
    cells.addAll(list);
    cellIndex = 0;
    printNext();
  }

  public final void printNext() {
    // Reaching exactly the end reports completion, then sends three newlines after the last cell.
    if (cellIndex == cells.size()) {
      this.callback.onPrinted();
      printText("\n\n\n", 0);
      return;
    }
    if (cellIndex < cells.size()) {
      final PrintCell cell = cells.get(cellIndex);

      // The index moves on before the cell is handled, so the printNext call inside each branch
      // sees the next cell.
      cellIndex++;
      switch (cell.getType()) {
        case 0: //文本
          if (cell.isTextBold()) {

            final int align = cell.getAlignment();
            Runnable printTask = new Runnable() {
              @Override
              public void run() {
                // Sends the text as GBK bytes through the raw command intent, clears bold, then
                // continues with the next cell.
                String text = cell.getText() + "\n";
                try {
                  byte[] sendData = text.getBytes("GBK");
                  sendCmdIntent.putExtra("cmd", sendData);
                  context.sendBroadcast(sendCmdIntent);
                  // 取消加粗
                  sendCmdIntent.putExtra("cmd", new byte[]{0x1b, 0x45, 0x00});
                  context.sendBroadcast(sendCmdIntent);
                  printNext();
                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }


              }
            };

            try {
              // 设置字体为加粗
              byte[] data = {0x1b, 0x45, 0x01};
              sendCmdIntent.putExtra("cmd", data);
              context.sendBroadcast(sendCmdIntent);

              // 设置对齐方式
              data = new byte[]{0x1b, 0x61, 0x00};
              if (align == 0) {
                data = new byte[]{0x1b, 0x61, 0x00};
              } else if (align == 1) {
                data = new byte[]{0x1b, 0x61, 0x01};
              } else if (align == 2) {
                data = new byte[]{0x1b, 0x61, 0x02};
              }
              sendCmdIntent.putExtra("cmd", data);
              context.sendBroadcast(sendCmdIntent);
              // new Handler() binds to the calling thread's Looper, so this path needs a thread
              // that has one, and the delayed task runs there.
              Handler handler = new Handler();

              //延迟200毫秒执行，以免字体和对齐方式还未设置好，就已经打印出来。
              handler.postDelayed(printTask, 200);
            } catch (Exception e) {
              e.printStackTrace();
            }

          } else {
            printText(cell.getText(), cell.getAlignment());
            printNext();
          }
          break;
        case 1: //换行
          // A lineNum of 3 builds "\n\n\n"; zero or less prints a single space instead.
          String lineStr = " ";
          if (cell.getLineNum() > 0) {
            lineStr = "";
            for (int i = 0; i < cell.getLineNum(); i++) {
              lineStr += "\n";
            }
          }
          printText(lineStr, cell.getAlignment());
          printNext();
          break;

        case 2: // 虚线
          printText("-----------------------------", cell.getAlignment());
          printNext();
          break;
        case 3://二维码
          // Each QR cell is preceded by a space line; null or empty text skips the code but still
          // moves on.
          printText(" ", cell.getAlignment());
          String qrStr = cell.getText();
          int newlandQrAlign = cell.getAlignment();
          if (qrStr != null && qrStr.length() > 0) {
            qrCodeIntent.putExtra("text", qrStr.trim());
            qrCodeIntent.putExtra("align", newlandQrAlign);
            qrCodeIntent.putExtra("width", 300);
            qrCodeIntent.putExtra("height", 300);
            qrCodeIntent.putExtra("showStr", false);
            qrCodeIntent.putExtra("size", 25);

            context.sendBroadcast(qrCodeIntent);
          }
          printNext();
          break;

        case 4: {//图片

          Bitmap bitmap = BitmapUtil.decodeBitmap(cell.getText());
          // Decodes the cell text into a bitmap and scales it to 300 by 300 before broadcasting.
          bitmap = BitmapUtil.resizeBitmap(bitmap, 300, 300, 80);
          //5501广播图片的传递
          int bitmapAlign = cell.getAlignment();
          bitmapIntent.putExtra("bitmap", bitmap);
          bitmapIntent.putExtra("align", bitmapAlign);
          bitmapIntent.putExtra("width", 300);
          bitmapIntent.putExtra("height", 300);
          context.sendBroadcast(bitmapIntent);
          printNext();

        }
        break;
      }
    } else {
      this.callback.onPrinted();
    }
  }

  /**
   * Reuses the shared text intent with size fixed at 1, overwriting the previous text and align
   * extras.
   */
  public final void printText(String msg, int align) {
    textIntent.putExtra("text", msg);
    textIntent.putExtra("align", align);
    textIntent.putExtra("size", 1);
    context.sendBroadcast(textIntent);
  }

}
