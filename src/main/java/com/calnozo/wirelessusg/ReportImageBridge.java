/*
 * Passes images between the app and a WebView page as Base64 strings. setContext and setWebView
 * must be called before the instance methods run, because those methods use the static context
 * (cast to Activity) and the static webView. sendRawImageToWebView takes a snapshot of the main
 * activity's content view, encodes it as JPEG Base64, and runs it through ScriptBridge. The
 * resulting json is then loaded into the page through a javascript: URL on the UI thread.
 * saveReportImage goes the other way: it decodes a data-URI string from the page and saves it to
 * the gallery, then finishes the activity.
 */
package com.calnozo.wirelessusg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import common.ScriptBridge;
import app.common.StringIds;
import common.ViewSnapshots;

public class ReportImageBridge {
    private static ReportImageBridge instance  = null;
    private static Context context = null;
    private static WebView webView = null;

    /**
     * Keeps everything after the 7-character "base64," marker: in "data:image/jpeg;base64,AAAA"
     * the marker is at 16, so decoding starts at 23 with "AAAA". BitmapFactory returns null if the
     * bytes are not a decodable image.
     */
    public static Bitmap decodeBase64Image(String base64String) {
        // Skip past the data URI prefix ("...base64,")
        String base64Image = base64String.substring(base64String.indexOf("base64,") + 7);

        // Decode the Base64 string into a byte array
        byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);

        // Decode the byte array into a Bitmap
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        return bitmap;
    }

    /**
     * Returns null for a null bitmap or when an IOException is caught. NO_WRAP produces a single
     * line with no newline characters. Closing a ByteArrayOutputStream has no effect, so the
     * second flush and close in finally are harmless.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        String base64EncryptResult = null;
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
                byte[] res = byteArrayOutputStream.toByteArray();
                base64EncryptResult = Base64.encodeToString(res, Base64.NO_WRAP);
            } catch (IOException e) {
              e.printStackTrace();
            } finally {
                if (byteArrayOutputStream != null) {
                    try {
                      byteArrayOutputStream.flush();
                      byteArrayOutputStream.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                }
            }
        }
        return base64EncryptResult;
    }

    public static void setContext(Context _context) {
        context = _context;

    }

    public static void setWebView(WebView _webView) {
        webView = _webView;
    }

    /**
     * Creates the single instance on first call and returns the same one afterwards.
     */
    public static ReportImageBridge getInstance() {
        if (instance == null) {
            instance = new ReportImageBridge();
        }

        return instance;
    }

    private ReportImageBridge() {
    }

    public void sendRawImageToWebView() {
        Bitmap bitmap = ViewSnapshots.capture(MainActivity.instance.contentView);
        String base64String = encodeBitmapToBase64(bitmap);
        String[] args = {base64String};
        ScriptBridge.prepare("loadRawImage", args);
        final String json = ScriptBridge.invoke("loadRawImage", args);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The json text is placed inside a single-quoted JavaScript string literal in the
                // URL.
                webView.loadUrl("javascript:loadMTForJSWithJson('"+json+"')");
            }
        });
    }

    public void saveReportImage(String base64ImageString) {
        Bitmap decodedBitmap = decodeBase64Image(base64ImageString);

        MediaSaver.saveImageToGallery(context, decodedBitmap, MainActivity.selectedName+"_report.jpg");
        Activity instance = (Activity) context;
        // The context activity is finished first, and the toast is then shown against
        // MainActivity.instance rather than that activity.
        instance.finish();
        Toast.makeText(MainActivity.instance, StringIds.reportSavedMessage, Toast.LENGTH_LONG).show();
    }
}
