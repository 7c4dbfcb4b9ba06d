/*
 * Serves waterfall images from three tiers in turn: an in-memory map of soft references, a copy on
 * the SD card, then a download. getBitmap walks the tiers, writes downloaded images to the card
 * and puts every bitmap it finds into the map. Cleared soft references arrive on a reference
 * queue, which cleanCache drains to drop their map entries.
 */
package com.tallanex.chuanba.waterfall;

import android.graphics.Bitmap;
import android.util.Log;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.SDFileUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Hashtable;

public class BitmapCache {

    private static BitmapCache cache;
    private Hashtable<String, BtimapRef> bitmapRefs;
    /**
     * Receives each BtimapRef once the collector clears its bitmap; cleanCache reads it.
     */
    private ReferenceQueue<Bitmap> q;

    private BitmapCache() {
        bitmapRefs = new Hashtable<String, BtimapRef>();
        q = new ReferenceQueue<Bitmap>();
    }

    /**
     * Creates the single shared instance on the first call and returns that same one afterwards.
     */
    public static BitmapCache getInstance() {
        if (cache == null) {
            cache = new BitmapCache();
        }

        return cache;
    }

    private void addCacheBitmap(Bitmap bmp, String key) {
        // Purging first keeps entries for already-collected bitmaps from piling up in the map.
        cleanCache();

        BtimapRef ref = new BtimapRef(bmp, q, key);
        bitmapRefs.put(key, ref);
    }

    public Bitmap getBitmap(String filename) {
        // The key is the name between the last slash and the last dot, e.g. "a/b/photo.jpg" gives
        // "photo"; a name with no dot there makes substring(0, -1) throw before any try block.
        String localFileName = filename
                .substring(filename.lastIndexOf("/") + 1);
        localFileName = localFileName.substring(0,
                localFileName.lastIndexOf("."));
        Log.i("localFileName = ", localFileName);
        Bitmap bitmapImage = null;
        // 从内存cache中获取图片
        if (bitmapRefs.containsKey(localFileName)) {
            try {
                BtimapRef ref = bitmapRefs.get(localFileName);
                if (ref != null) {
                    bitmapImage = ref.get();
                    // An entry can still hold nothing once the collector has cleared it, or it can
                    // hold a recycled bitmap; both fall through to the card and the network.
                    if (bitmapImage == null || bitmapImage.isRecycled()) {
                        bitmapImage = null;
                        cleanCache();
                    }
                } else {
                    cleanCache();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // 从本地找
        if (bitmapImage == null) {
            try {
                String localFilePath = "/ChuanBa/Images/" + localFileName;
                bitmapImage = new SDFileUtil().readFileToBitmap(localFilePath);
                // 服务器取
                if (bitmapImage == null) {
                    String path = Location.getInstance()
                            .formatImgUrl(filename);
                    bitmapImage = new CBNet().getBitmap(path);
                    // 写到SD卡
                    if (bitmapImage != null) {
                        new SDFileUtil().writeFile("/ChuanBa/Images/",
                                localFileName, bitmapImage, 60);
                    }
                }
                if (bitmapImage != null) {
                    addCacheBitmap(bitmapImage, localFileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bitmapImage;
    }

    public void cleanCache() {
        BtimapRef ref = null;
        while ((ref = (BtimapRef) q.poll()) != null) {
            // _key maps the queued reference back to the entry it was stored under.
            bitmapRefs.remove(ref._key);
        }
    }

    public void clearCache() {
        cleanCache();
        bitmapRefs.clear();
        System.gc();
        System.runFinalization();
    }

    private class BtimapRef extends SoftReference<Bitmap> {

        private String _key = "";

        public BtimapRef(Bitmap bmp, ReferenceQueue<Bitmap> q, String key) {
            super(bmp, q);
            _key = key;
        }
    }
}
