/*
 * Stands in for a device with no hardware behind it. Info and clock calls return fixed or current
 * values, and the user and biometric operations return 0 codes, with updateUser reading a counter
 * kept in an int array context. getEvents emits one synthetic record on its first call only,
 * tracked by the last field.
 */
package com.pritadex.ifponto;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DummyDevice extends DeviceExtended<Object> {
	private int last = 1;
    public DummyDevice(final JSONObject config) {
        super(config);
    }

    @Override
    public void getInfo(final JSONObject conf) {
        long now = (new java.util.Date()).getTime()/1000;
        String[] values = new String[]{"msg", "Teste OK",
                                       "notificacoes", "Teste ok", "unixtime", now+""};
        // values holds key/value pairs. The loop steps by two and stops before any key that has no
        // value.
        for (int i=0;i+1<values.length;i+=2)
            conf.put(values[i], values[i+1]);
    }

    @Override
    public java.util.Date getTime() {
        return new java.util.Date();
    }

    @Override
    public boolean setTime(int timediff) {
        return true;
    }

    @Override
    public JSONArray getUsers() {
        return null;
    }

    @Override
    public int getEvents(final org.json.simple.JSONArray offs) {
    	// only the first call produces an event
    	if (last > 1){
    		return 0;
    	}
    	last++;

    	// The low 16 bits of the current Unix seconds give a value from 0 to 65535. The record
    	// carries nsr+1, while the method returns nsr.
    	int nsr = (int) ((new java.util.Date()).getTime()/1000) & 0xFFFF;

    	SimpleDateFormat format_date = new SimpleDateFormat("ddMMyyyy");
    	SimpleDateFormat format_hour = new SimpleDateFormat("HHmm");
    	Date date = new Date(System.currentTimeMillis());

    	String data = format_date.format(date);
    	String hora = format_hour.format(date);


    	// Each row alternates field names and values. The afd field joins "000", nsr+1, the record
    	// type 3, the date (ddMMyyyy), the time (HHmm) and a fixed tail.
    	final String[][] voffs = new String[][]{
    		{"data", data, "hora", hora, "pis", "021009632215",     "nsr", (nsr+1)+"", "tipo_registro", "3",
    			"afd", "000"+(nsr+1)+"3" + data + hora + "0210096322158ADA"}
    	};

        for (final String[] reg : voffs) {
            final JSONObject jreg = new JSONObject();
            offs.add(jreg);
            for (int i=0;i+1<reg.length;i+=2)
                jreg.put(reg[i], reg[i+1]);
        }

        return nsr;
    }

    @Override
    public Object openContext() {
        return new int[]{0};
    }
    @Override
    public void closeContext(final Object ctx) {
    }
    
    @Override
    public int updateUser(final Object ctx, final JSONObject juser) {
        final int[] count = (int[])ctx;
        // An even counter returns success. An odd counter is incremented and reported as
        // ERRO_INTERNO.
        if (count[0]%2==0)
            return 0;
        count[0]++;
        return IFPONTO_config.ERRO_INTERNO;
    }
    @Override
    public int deleteUser(final Object ctx, final JSONObject juser){
        return 0;
    }
    @Override
    public int sendUserBio(Object ctx, JSONObject juser) {
        return 0;
    }
    @Override
    public int deleteUserBio(Object ctx, JSONObject juser) {
        return 0;
    }
    @Override
    public int getUserBio(Object ctx, JSONObject juser) {
        return 0;
    }
}
