/*
 * Pulls the server's conversation list for the current user page by page on a background thread
 * and stores it in the local contacts table. DoSync starts a thread that sets the static isRun
 * flag and calls getData. getData posts a request with the saved last id, writes the returned
 * entries in one transaction, saves the last entry's id as progress, and calls itself until a page
 * comes back empty. Problems are reported through the handler given at construction: what=1
 * carries the server message, and what=2 means no response or an exception.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.tallanex.chuanba.model.DB_MyContacts;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncContactInfo {
    /**
     * Static, so it is shared by every instance. It is set true when a sync thread starts and set
     * back to false after a response with code "0" has been handled.
     */
    public static Boolean isRun = false;

    protected Handler baseHandler;
    private Context mContext;

    private String mUserId;
    private int mLastSynId = 0;
    private Users users;
    /**
     * Sent as pageindex. It is "1" on an instance's first request and becomes "0" once any row is
     * saved, so follow-on requests carry "0".
     */
    private String strPageIndexString = "1";
    int i = 1;

    public SyncContactInfo() {
    }

    public SyncContactInfo(Context context, Handler handler) {
        mContext = context;
        users = new Users(mContext);
        baseHandler = handler;
        mUserId = users.getUserId();

        // getData reads this value again before each request, so the value loaded here is replaced
        // before it is used.
        mLastSynId = users.getSyncContactLastId(mUserId);
    }

    public void DoSync() {
        // Each call starts a new thread, and the whole sync, including follow-on pages, runs on it
        // rather than on the caller's thread.
        Thread trd = new Thread() {
            @Override
            public void run() {
                isRun = true;
                getData();
            }
        };
        trd.start();
    }

    private void getData() {
        try {
            // 读取上次同步进度
            mLastSynId = users.getSyncContactLastId(mUserId);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "chuanba_getsynnotificationlist"));
            params.add(new BasicNameValuePair("v", "2.0"));
            params.add(new BasicNameValuePair("userid", mUserId));
            params.add(new BasicNameValuePair("lastid", String.valueOf(mLastSynId)));
            params.add(new BasicNameValuePair("sign", users.getEcryptSign()));
            params.add(new BasicNameValuePair("pageindex", strPageIndexString));

            CBNet net = new CBNet(mContext);
            JSONObject jsonObject = net.postData(params);
            // No response from postData is treated as a failure and reported as what=2 with no
            // message.
            if (jsonObject == null) {
                Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            } else {
                String code = jsonObject.getString("code");
                String strMsg = jsonObject.getString("msg");
                // Any code other than "0" passes the server's msg on as obj with what=1, and
                // nothing is stored.
                if (!code.equals("0")) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = strMsg;
                    baseHandler.sendMessage(msg);
                } else {
                    JSONObject subJsonObject = jsonObject.getJSONObject("smsinfo");
                    JSONArray jsonArray = subJsonObject.getJSONArray("smslist");
                    subJsonObject.getInt("pagesize");

                    if (jsonArray.length() > 0) {
                        // All rows of a page are saved in one transaction. A JSON error midway
                        // rolls back the whole page and skips saving progress, so the same page is
                        // requested again next time.
                        ActiveAndroid.beginTransaction();
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DB_MyContacts dbContacts = new DB_MyContacts();
                                JSONObject jsonContactInfo = (JSONObject) jsonArray.opt(i);

                                // The delete is skipped only when last id is 0. After that, an
                                // existing row with the same peer and message type is removed, so
                                // the new entry replaces it rather than duplicating it.
                                if (mLastSynId > 0) {
                                    // 删除重复记录（对于同步结果不在同一条结果集里的情况时。可能出现重复数据）
                                    new Delete().from(DB_MyContacts.class)
                                        .where("MUserId = ? and UserId = ? and MsgType = ?",
                                            mUserId, jsonContactInfo.getString("userid"),
                                            jsonContactInfo.getString("msgtype")).execute();
                                }

                                dbContacts.xiaoxiid = jsonContactInfo.getLong("id");
                                dbContacts.muserid = mUserId;
                                dbContacts.userid = jsonContactInfo.getString("userid");
                                dbContacts.nickname = jsonContactInfo.getString("usernickname");
                                dbContacts.sex = jsonContactInfo.getString("usersex");
                                dbContacts.icon = jsonContactInfo.getString("usericon");
                                dbContacts.msgtype = jsonContactInfo.getString("msgtype");
                                dbContacts.msgcontent = jsonContactInfo.getString("lastmsgcontent");
                                dbContacts.mktime = jsonContactInfo.getString("lastmsgtime");
                                dbContacts.newmsgcount = jsonContactInfo.getString("noreadnum");
                                // isread is derived from the unread count: "0" gives "0", and any
                                // other value, such as "3", gives "1".
                                dbContacts.isread = (dbContacts.newmsgcount.equals("0") ? "0" : "1");
                                dbContacts.receiveuserid = jsonContactInfo.getString("ReceiveUserId");

                                dbContacts.save();
                                strPageIndexString = "0";

                                // Progress becomes the id of the last entry processed, so the
                                // server's list order decides the cursor. For example, ids 41, 42
                                // and 45 leave it at 45.
                                mLastSynId = jsonContactInfo.getInt("id");
                            }

                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        // Progress is saved once the page is committed, so the next call asks the
                        // server only for ids after the last saved row.
                        if (mLastSynId > 0) {
                            // 保存本次同步进度
                            users.saveSyncContactLastId(mUserId, mLastSynId);
                        }

                        // 递归同步，直到没有新数据为止
                        if (jsonArray.length() > 0) {
                            getData();
                        }

                    }

                    isRun = false;

                }
            }
        } catch (Exception e) {
            // Any exception, whether from JSON parsing, a missing key or the database, is reported
            // as what=2 and ends this run, including all follow-on pages.
            Message msg = baseHandler.obtainMessage();
            msg.what = 2;
            baseHandler.sendMessage(msg);
        }
    }

}
