package com.pritadex.ifponto;

import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Callbacks of a device loop (see Device.startLoop). dev is the device's config object, which
 * holds its "codigo".
 */
public interface DeviceListener {
    void onStart(JSONObject dev);
    void onStop(JSONObject dev);
    void onGetTime(JSONObject dev, Date date);
    void onSetTime(JSONObject dev, int timediff);
    void onSendUser(JSONObject dev, JSONObject user, JSONObject res, int pos, int total);
    void onGetBio(JSONObject dev, JSONObject userBios, int pos, int total);
    void onEvents(JSONObject dev, JSONArray offs);
    /**
     * Engine applies res to the pending users when online is true, and returns users to pending
     * when it is false.
     */
    void onFinalize(JSONObject dev, boolean online, JSONArray users, JSONArray res);
}
