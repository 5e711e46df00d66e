/*
 * Saves media to the shared MediaStore collections through the application ContentResolver. Each
 * save first inserts an entry with a display name, then streams the content to the Uri that the
 * insert returns. An image is compressed from a Bitmap. A video is copied byte for byte from a
 * file path, and that file is deleted once the copy succeeds. Both methods return false when the
 * insert yields no Uri.
 */
package com.calnozo.wirelessusg;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class MediaSaver {
    /**
     * Writes bm as a quality-100 JPEG into a new image entry named imageName. It returns false
     * only when the insert returns a null Uri; exceptions while writing are printed and leave the
     * result true.
     */
    public static Boolean saveImageToGallery(Context context, Bitmap bm, String imageName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);

        Uri imageUri = context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (imageUri == null) {
            return false;
        }
        try {
            OutputStream out = context.getApplicationContext().getContentResolver().openOutputStream(imageUri);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        return true;
    }

    /**
     * Copies the file at sourcePath into a new video entry, then deletes the source; if the copy
     * threw, the source is kept and false is returned.
     */
    public static Boolean saveVideoToGallery(Context context, String sourcePath, String videoName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, videoName);

        Uri videoUri = context.getApplicationContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        if (videoUri == null) {
            return false;
        }
        try {
            OutputStream out = context.getApplicationContext().getContentResolver().openOutputStream(videoUri);
            File sourceFile = new File(sourcePath);
            InputStream in = new FileInputStream(sourceFile);
            // Copies in 1024-byte chunks until read returns -1, writing only len bytes of each
            // chunk; for example, a 2500-byte file is written as 1024, 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          return false;
        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }
        // This runs only after the copy completed without throwing, so the source is kept on a
        // failed copy.
        File f = new File(sourcePath);
        f.delete();
        return true;
    }

}
