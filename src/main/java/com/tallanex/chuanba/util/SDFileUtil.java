/*
 * Reads and writes bitmaps as files under the external storage root. Every path argument is joined
 * to that root by plain string concatenation, so callers supply the leading and joining separators
 * themselves. writeFile checks for a bitmap and mounted storage, creates the folder, then
 * JPEG-compresses the bitmap into filePath + fileName. readFileToBitmap decodes a file only if it
 * exists and otherwise returns null. getSdCardDirectory returns the root, or an empty string when
 * storage is not mounted.
 */
package com.tallanex.chuanba.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SDFileUtil {
    /** 标记 */
    private static final String TAG = "SDFileUtil";

    /**
     * Read once when the instance is constructed, so every later path is built on the root as it
     * was at that time.
     */
    private final String CACH_PATH = Environment.getExternalStorageDirectory().toString();

    /**
     * 判断系统的SD卡状态是否可用
     * 
     * @return boolean
     */
    public boolean sdCardIsAvailable() {
        // Only the fully mounted state counts, so a read-only mount or any other state gives
        // false.
        return (Environment.getExternalStorageState()
            .equals(Environment.MEDIA_MOUNTED));
    }

    /**
     * 将Bitmap写入SD卡内文件中
     * 
     * @param filePath String 文件保存路径(根据文件名)
     * @param fileName String 文件名
     * @param bitmap Bitmap 文件内容
     * @param compressLevel int 图片压缩等级
     */
    public void writeFile(String filePath, String fileName, Bitmap bitmap,
                          int compressLevel) {
        File file = null;
        // Joined without a separator: with filePath "/pics/", this becomes root + "/pics/", and
        // fileName is appended straight after it, so filePath must end with a separator.
        String filePathAll = this.CACH_PATH + filePath;
        BufferedOutputStream buffOut = null;

        // A null bitmap is rejected before storage is checked, and both early returns only log a
        // warning, so the caller gets nothing back.
        if (null == bitmap) {
            Log.w(TAG, "Can't write file. Bitmap is null.");
            return;
        }

        if (!this.sdCardIsAvailable()) {
            Log.w(TAG, "Can't write file. SD card is not abailable.");
            return;
        }

        // 创建文件夹
        File dirFile = new File(filePathAll);
        if (!dirFile.exists()) {
            // mkdirs creates any missing parent levels too. If it cannot, opening the stream below
            // throws, and the write ends with only a stack trace.
            dirFile.mkdirs();
        }

        try {
            file = new File(filePathAll + fileName);
            buffOut = new BufferedOutputStream(new FileOutputStream(file));
            // compressLevel is passed to compress as the JPEG quality, from 0 to 100, where higher
            // keeps more detail. FileOutputStream truncates an existing file of the same name
            // before writing.
            bitmap.compress(Bitmap.CompressFormat.JPEG, compressLevel, buffOut);

            buffOut.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Every failure, including runtime ones, is printed and swallowed, so the caller
            // cannot tell whether the file was written.
            e.printStackTrace();
        } finally {
            try {
                if (buffOut != null) {
                    // Closing in finally releases the file even when compress or flush threw.
                    buffOut.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

    }

    /**
     * 读取SD卡内内容为Bitmap
     * 
     * @param filePath String 文件路径(含文件名)
     */
    public Bitmap readFileToBitmap(String filePath) {
        Bitmap bitmap = null;
        String tempPath = this.CACH_PATH + filePath;
        File file = new File(tempPath);

        // A missing file gives null without any decode attempt, and decodeFile itself can also
        // return null for a file it cannot decode.
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(tempPath);
        }

        return bitmap;
    }

    /**
     * 获取SDCard的目录路径功能
     * 
     * @return String SD卡目录路径
     */
    public String getSdCardDirectory() {
        // The empty string signals that storage is not mounted, so callers must check for it
        // before building paths on the result.
        String strReturn = "";
        if (this.sdCardIsAvailable()) {
            strReturn = this.CACH_PATH;
        }
        return strReturn;
    }
}
