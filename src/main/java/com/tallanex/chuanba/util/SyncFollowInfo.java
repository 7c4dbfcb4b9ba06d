/*
 * Mirrors the server's follow list for the current user into the local followers table, in two
 * phases chosen by a stored completion flag. Until initial sync completes, requests use synflag
 * "1" and the initial cursor. After that they use synflag "2" and the update cursor, and each
 * entry also refreshes nickname, sex and icon on matching contact rows. DoSync runs getData on a
 * new thread. getData fetches one page, applies it in a transaction, saves the matching cursor,
 * and calls itself while pages come back full. Failures are reported through the handler given at
 * construction.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Update;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.model.DB_MyFollowers;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步关注信息
 *
 */
public class SyncFollowInfo {
    protected Handler baseHandler;
    private Context mContext;

    private String mUserId;
    private int mLastSynId = 0;
    private Users users;
    /**
     * Starts as "1" in each instance and switches to "2" in getData once the stored flag says
     * initial sync is done. Nothing switches it back.
     */
    private String synflag = "1";

    public SyncFollowInfo() {
    }

    /**
     * Only the user id is read here, because cursors and the completion flag are read again in
     * getData for every page.
     */
    public SyncFollowInfo(Context context, Handler handler) {
        mContext = context;
        users = new Users(mContext);
        baseHandler = handler;
        mUserId = users.getUserId();

    }

    /**
     * A null response or any exception sends what=2, and a non-zero code sends what=1 with msg.
     */
    private void getData() {
        try {

            // Two separate cursors are kept. The completion flag picks which one is sent as
            // lastid, and a committed page advances that one.
            int LastId_Inite = users.getLastSyncFollowLastId_Inite(mUserId);
            int LastId_Update = users.getLastSyncFollowLastId_Update(mUserId);

            mLastSynId = LastId_Inite;

            if (users.getIniteFollowComplete(mUserId)) {
                synflag = "2";
                mLastSynId = LastId_Update;
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("method", "chuanba_getsynuserlist"));
            params.add(new BasicNameValuePair("v", "2.0"));
            params.add(new BasicNameValuePair("userid", mUserId));
            params.add(new BasicNameValuePair("lastid", String.valueOf(mLastSynId)));
            params.add(new BasicNameValuePair("sign", users.getEcryptSign()));
            params.add(new BasicNameValuePair("synflag", synflag));

            CBNet syncnet = new CBNet(mContext);

            JSONObject jsonObject = syncnet.postData(params);

            if (jsonObject == null) {
                Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            } else {
                String code = jsonObject.getString("code");
                String strMsg = jsonObject.getString("msg");

                // A non-zero code sends what=1 with the server's msg, and no rows or cursor are
                // written.
                if (!code.equals("0")) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = strMsg;
                    baseHandler.sendMessage(msg);
                } else {

                    JSONObject subJsonObject = jsonObject.getJSONObject("userinfo");
                    JSONArray jsonArray = subJsonObject.getJSONArray("userlist");
                    // pagesize is the server's page length, which is compared below with the
                    // number of rows received to decide whether to fetch again.
                    int intPageSize = subJsonObject.getInt("pagesize");

                    if (jsonArray.length() > 0) {
                        ActiveAndroid.beginTransaction();
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                DB_MyFollowers dbFollowers = new DB_MyFollowers();
                                JSONObject jsonUserInfo = (JSONObject) jsonArray.opt(i);

                                // The delete runs on every update-phase entry and on initial
                                // entries once the cursor is above 0. It removes the previous row
                                // for this follower, so an entry whose syntype is not "10" leaves
                                // that follower absent locally.
                                if (mLastSynId > 0 || synflag == "2") {
                                    // 删除重复记录（对于同步结果不在同一条结果集里的，可能出现重复数据）
                                    new Delete().from(DB_MyFollowers.class)
                                        .where("MUserId = ? and UserId = ?", mUserId,
                                            jsonUserInfo.getString("userid")).execute();
                                }

                                // Only syntype "10" saves a row. Every entry advances progress.
                                if (jsonUserInfo.getString("syntype").equalsIgnoreCase("10")) {
                                    dbFollowers.muserid = mUserId;
                                    dbFollowers.userid = jsonUserInfo.getString("userid");
                                    dbFollowers.nickname = jsonUserInfo.getString("usernickname");
                                    dbFollowers.sex = jsonUserInfo.getString("usersex");
                                    dbFollowers.icon = jsonUserInfo.getString("usericon");

                                    dbFollowers.save();
                                }
                                mLastSynId = jsonUserInfo.getInt("id");
                                /**** 同步数据，多余的数据做了处理 ****/

                                if (synflag == "2") {
                                    // Errors from the contact refresh are printed and dropped, so
                                    // one failed update does not abort the page's transaction.
                                    try {
                                        // 同步最新用户的 昵称、性别、头像型号
                                        new Update(DB_MyContacts.class)
                                            .set(" NickName=?, Sex=?,Icon=? ", dbFollowers.nickname,
                                                dbFollowers.sex, dbFollowers.icon)
                                            .where(" UserId= ?", dbFollowers.userid).execute();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Reached only if every entry parsed. Otherwise endTransaction rolls
                            // back the page, the cursor stays where it was, and the page is
                            // fetched again next time.
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        // Progress is saved once the page is committed, to the cursor it was read from.
                        if (synflag == "2") {
                            users.saveLastSyncFollowLastId_Update(mUserId, mLastSynId);
                        } else {
                            users.saveLastSyncFollowLastId_Inite(mUserId, mLastSynId);
                        }

                        // A full page means more may remain, so the next page runs on this same
                        // thread. With pagesize 20, 20 rows fetch again and 7 rows mark initial
                        // sync complete, switching later runs to synflag "2".
                        if (intPageSize <= jsonArray.length()) {
                            getData();
                        } else {
                            // 设置首次同步完成标记
                            users.setIniteFollowComplete(mUserId, true);
                        }
                    } else {
                        // 同步首次完成
                        users.setIniteFollowComplete(mUserId, true);
                    }

                }
            }
        } catch (Exception ex) {
            // An error on any page, including follow-on ones, reports what=2 and stops the run.
            // Pages committed earlier keep their saved cursor.
            Message msg = baseHandler.obtainMessage();
            msg.what = 2;
            baseHandler.sendMessage(msg);
        }
    }

    /**
     * Each call starts its own thread, which fetches the follow-on pages too and is returned so a
     * caller can tell when this sync has ended. Nothing stops two runs overlapping.
     */
    public Thread DoSync() {
        // The thread's body is just getData. Its recursion keeps all pages of one sync on this
        // thread, so the thread ends when the sync does.
        Thread trd = new Thread() {
            @Override
            public void run() {
                getData();
            }
        };
        trd.start();
        return trd;
    }
}
