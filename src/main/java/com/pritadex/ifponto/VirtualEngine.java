package com.pritadex.ifponto;

import com.pritadex.utils.ConcurrentListener;
import com.pritadex.utils.Observer;

import org.json.simple.JSONArray;

/**
 * What a device loop and the applications ask of the engine: devices and their loops, and the
 * database reads behind them.
 */
public interface VirtualEngine {
    <T> Thread call(T context, ConcurrentListener<T> cl, String[] args);
    int initDevices(JSONArray devs);
    int startAllDevices(Observer obs, DeviceListener dl);
    void stopAllDevices();
    /**
     * Device codes are int in startDevice and stopDevice but String in getDeviceUsers and
     * getDBPendingUsers; reader numbers are String throughout.
     */
    boolean startDevice(int codigo, Observer obs, DeviceListener dl, int nsr);
    boolean stopDevice(int codigo);
    JSONArray getDeviceUsers(String codigo);
    JSONArray getDBUsers(String nro);
    JSONArray getDBEvents(String nro, int limit);
    JSONArray getDBDevices();
    JSONArray getDBPendingUsers(String codigo, int limit);
    int getDBNsr(String nro);
    void setDBNsr(String nro, int nsr);
    long getDBLastTimeStamp(String nro);
}
