/*
 * Talks to a family of HTTP terminals through fcgi endpoints that exchange JSON. Every device call
 * goes through exec, which first runs login to get or reuse a session token, then posts a JSON
 * body with that token in the query string. login keeps the token in session and the time of the
 * last successful login in last_session, and all calls on the instance share both fields. execList
 * clears session, so the next exec logs in afresh. The clock and info methods build on exec, and a
 * null reply turns into a null result or a skipped step.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Getopts;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class ControlID extends DeviceExtended<Object[]> {

    protected String session=null;
    protected long   last_session=0;

    /**
     * Splits a decimal card number into its last five digits and the rest, and puts the rest above
     * bit 32: "12345678" gives 45678 + 123*4294967296. Input of five digits or fewer is returned
     * as parsed, and any non-numeric input yields 0.
     */
    public static long convertRFID_nominal2code(String nominal){
        try {
            long in = Long.parseLong(nominal);
            int len = nominal.length();
            if (len<=5)
                return in;
            long suffix = Long.parseLong(nominal.substring(len-5));
            long prefix = Long.parseLong(nominal.substring(0, len-5));
            return suffix + 0x100000000L*prefix;
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }
    /**
     * Undoes convertRFID_nominal2code: the upper 32 bits, then the low 32 bits as five digits; a
     * code without upper bits is the number itself.
     */
    public static String convertRFID_code2nominal(long code){
        long prefix = code >> 32;
        long suffix = code & 0xffffffffL;
        return prefix==0 ? "" + suffix : prefix + String.format("%05d", suffix);
    }
    
    public ControlID(JSONObject config){
        super(config);
    }
    /**
     * Port 80 gives http and port 443 gives https. Any other port gives https only for IDClass
     * devices and http otherwise. The query always follows a '?', so an empty query leaves a
     * trailing '?'.
     */
    protected URL getURL(final String ip, final String port, final String path, final String query)
            throws java.io.IOException {
    	String proto = "http://";
        if (port.equals("80"))
            proto = "http://";
        else if (port.equals("443"))
            proto = "https://";
        else if (this instanceof IDClass)
        	proto = "https://";
        final String url = proto+ip+":"+port+
                    "/"+path+"?"+query;
        return new URL(url);
    }
    
    public void login() throws java.io.IOException,ClassCastException {
        final JSONObject json = new JSONObject();
        String login = "admin";
        String pass = "admin";
        final long now = new Date().getTime();
        // A token younger than five minutes, counted from the last successful login and not from
        // the last check, is first tested with session_is_valid. A null reply keeps it, and only a
        // false answer falls through to a new login.
        if (session!=null && now-last_session<5*60*1000) {
            final URL url = getURL(ip, port, "session_is_valid.fcgi", "session="+session);
            final JSONArray res = Getopts.httpJsonPost(this,url, "{}");
            if (res==null)
                return;
            boolean isValid = (Boolean)(((JSONObject)res.get(0)).get("session_is_valid"));
            if (isValid)
                return;
        }
        // The config credentials replace the admin defaults only when both user and pass are
        // present and neither is empty.
        if (       config.containsKey("user") && config.containsKey("pass")
                && !config.get("user").equals("") && !config.get("pass").equals("") ) {
            login = config.get("user").toString();
            pass  = config.get("pass").toString();
        }
        json.put("login", login);
        json.put("password", pass);
        final URL url = getURL(ip, port, "login.fcgi", "");
        final JSONArray res = Getopts.httpJsonPost(this,url, json.toJSONString());
        if (res==null)
            return;
        // Only a non-null login reply reaches this point. It replaces the token and restarts the
        // five-minute reuse window.
        session = (String)((JSONObject)res.get(0)).get("session");
        last_session = new Date().getTime();
    }
    /**
     * Returns the device's JSON reply. It returns null when the post yields nothing, or when login
     * or the post throws IOException or ClassCastException; those exceptions are only logged. A
     * null body is sent as an empty object.
     */
    protected JSONArray exec(final String path, String json) {
        try {
            login();
            if (json==null)
                json = "{}";
            final String query = "session="+session;
            final URL url = getURL(ip, port, path, query);
            return Getopts.httpJsonPost(this,url, json);
        } catch (java.io.IOException ioe) {
            verboseWARN(ioe.getMessage());
        } catch (ClassCastException cce) {
            verboseWARN(cce.getMessage());
        }
        return null;
    }
    // waits, then drops the session so the call logs in again
    protected JSONArray execList(final String path, final String json) {
        try {
            Thread.sleep(20*1000);
        } catch (InterruptedException ie){
        }
        // With session null, login skips the validity check and always posts credentials.
        session = null;
        return exec(path, json);
    }
    @Override
    public Object[] openContext() {
        // Resets the token to a non-null empty value, so on the next login only the five-minute
        // age decides between a validity check and a new login.
        session = "";
        return new Object[]{session, 0l, null};
    }
    @Override
    public void closeContext(Object[] ctx) {
    }

    @Override
    public Date getTime() {
        return getTime("get_system_date_time.fcgi");
    }
    public Date getTime(final String uri) {
        final JSONArray res = exec(uri, null);
        final Calendar c = Calendar.getInstance();
        if (res==null)
            return null;
        try {
            final JSONObject timestamp = (JSONObject)res.get(0);
            c.set(Calendar.YEAR,        (int)((Long)timestamp.get("year"  )).longValue());
            // Device months are 1-based and Calendar.MONTH is 0-based, so month 3 becomes index 2
            // (March). Milliseconds are zeroed, so the result holds whole seconds.
            c.set(Calendar.MONTH,       (int)((Long)timestamp.get("month" )).longValue()-1);
            c.set(Calendar.DAY_OF_MONTH,(int)((Long)timestamp.get("day"   )).longValue());
            c.set(Calendar.HOUR_OF_DAY, (int)((Long)timestamp.get("hour"  )).longValue());
            c.set(Calendar.MINUTE,      (int)((Long)timestamp.get("minute")).longValue());
            c.set(Calendar.SECOND,      (int)((Long)timestamp.get("second")).longValue());
            c.set(Calendar.MILLISECOND, 0);
        } catch (NumberFormatException nfe) {
            verboseWARN(nfe.getMessage());
            return null;
        }
        return c.getTime();
    }
    @Override
    public boolean setTime(final int timediff) {
        return setTime("set_system_date_time.fcgi", timediff);
    }
    public boolean setTime(final String uri, final int timediff) {
        final JSONObject json = new JSONObject();
        final Calendar now = Calendar.getInstance();
        // timediff is a number of hours added to local time: at 10:30 with timediff -1 the device
        // is set to 9:30. The month is sent 1-based, and true is returned whatever exec replies.
        now.add(Calendar.HOUR, timediff);
        json.put("day"   , now.get(Calendar.DAY_OF_MONTH));
        json.put("month" , now.get(Calendar.MONTH)+1);
        json.put("year"  , now.get(Calendar.YEAR));
        json.put("hour"  , now.get(Calendar.HOUR_OF_DAY));
        json.put("minute", now.get(Calendar.MINUTE));
        json.put("second", now.get(Calendar.SECOND));
        exec(uri, json.toJSONString());
        return true;
    }
    @Override
    public void getInfo(final JSONObject config) {
        getInfo("get_about.fcgi", config);
    }
    public void getInfo(final String uri, final JSONObject config) {
        final JSONArray arr = exec(uri, null);
        if (arr==null) {
            verboseDEBUG("arr is null");
            return;
        }
        // Copies every key of the first reply object into config, overwriting any existing value
        // with the same key.
        final JSONObject obj = (JSONObject)arr.get(0);
        for (Object key : obj.keySet())
            config.put(key, obj.get(key));
    }

    @Override
    protected int getEndIterDelay() {
        return -1;
    }

}
