/*
 * Talks to a device over RPC on the local host. Each request flattens the inherited config's
 * non-null key/value pairs, followed by the method arguments, into one string array. That array
 * goes to dev_port, and the reply is kept in response. The public methods then read named fields
 * from the reply through Util helpers. A missing reply becomes -1, null or false, and list results
 * are added to caller-supplied JSON arrays.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.Producer;
import com.pritadex.utils.RPC;
import com.pritadex.utils.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class RPCDevice<T> extends Device
{
	protected String[] response = null;
	public RPCDevice(JSONObject c)
	{
		super( c );
		addObserver( this );
	}
	public static String[] getModels( Producer prod, String ip, int port )
	{
		String[] pack = { "method", "getModels" };
		return RPC.call( ip, port, pack );
	}

	protected String[] sendRecv( String[] args )
	{
		String host = "127.0.0.1";

		// Sized for every config entry, so null values leave trailing null slots; with three
		// entries, one null, and two args, 8 slots are made and 6 filled.
		int pack_len = 2*config.size() + args.length;
		String[] pack = new String[ pack_len ];
		int k = 0;
		for( Object key: config.keySet() )
		{
			if( config.get( key ) == null )
				continue;
			pack[k++] = key.toString();
			pack[k++] = config.get( key ).toString();
		}
		for( int i = 0; i < args.length; i++ )
		{
			pack[k++] = args[i];
		}
		// drop the slots left unused by skipped null config values
		String[] cleanedPack = Arrays.stream(pack).filter(Objects::nonNull).toArray(String[]::new);
		response = RPC.call( host, dev_port, cleanedPack, 600000 );
		return response;
	}
	public void getInfo( JSONObject c )
	{
		String[] resp = sendRecv( new String[]{ "method", "getInfo" } );
		if( resp == null ) return;
		JSONObject info = (JSONObject) Util.getJSONFromArgs( resp, "info" );
		if( info == null ) return;
		for (Object key: info.keySet() )
			c.put( key, info.get( key ) );
	}
	public Date getTime()
	{
		String[] resp = sendRecv( new String[]{ "method", "getTime" } );
		if( resp == null ) return null;
		// The reply carries seconds, scaled by 1000 because Date holds milliseconds.
		long unixtime = 1000*Util.getLongFromArgs( resp, "unixtime" );

		Date dt = new Date();
		dt.setTime( unixtime );

		return dt;
	}
	public boolean setTime( int diff )
	{
		// diff is never sent, and true only means some reply arrived.
		String[] resp = sendRecv( new String[]{ "method", "setTime" } );
		if( resp == null ) return false;

		return true;
	}

	/**
	 * Returns -1 with no reply, -2 with no result array, otherwise the reply's return field;
	 * entries are appended to results without clearing it first.
	 */
	public int sendGenericUsers( String meth, JSONArray usrs, JSONArray results )
	{
		String[] pack = { "method", meth, "users", usrs.toJSONString() };

		String[] resp = sendRecv( pack );
		if( resp == null ) return -1;
		JSONArray res = (JSONArray) Util.getJSONFromArgs( resp, "result" );
		if( res == null ) return -2;
		JSONObject reg = null;
		Iterator<JSONObject> iter = res.iterator();
		 while (iter.hasNext()) 
		 {
			 reg = iter.next();
			 results.add( reg );
		 }
		return Util.getIntFromArgs( resp, "return" );
	}
	public int sendUsers( JSONArray usrs, JSONArray results )
	{
		return sendGenericUsers( "sendUsers", usrs, results );
	}
	public int sendBio( JSONArray usrs, JSONArray results )
	{
		return sendGenericUsers( "sendBio", usrs, results );
	}
	public JSONArray getUsers()
	{
		String[] pack = { "method", "getUsers" };
		String[] resp = sendRecv( pack );
		if( resp == null ) return null;
		JSONArray users = (JSONArray) Util.getJSONFromArgs( resp, "users" );
		if( users == null ) return null;
		return users;
	}
	public int getBio( JSONArray usrs )
	{
		String[] pack = { "method", "getBio", "users", usrs.toJSONString() };
		String[] resp = sendRecv( pack );
		if( resp == null ) return -1;
		JSONArray res = (JSONArray) Util.getJSONFromArgs( resp, "users" );
		if( res == null ) return -1;
		// Cleared only after a valid reply, so on failure the caller's list stays unchanged.
		usrs.clear();
		JSONObject reg = null;
		Iterator<JSONObject> iter = res.iterator();
		 while (iter.hasNext())
		 {
			 reg = iter.next();
			 usrs.add( reg );
		 }
		return Util.getIntFromArgs( resp, "return" );
	}
	public int getEvents( JSONArray offs )
	{
		// Passes currentNSR and returns the reply's nsr, or -1/-2 on failure; events are appended
		// to offs.
		String[] pack = { "method", "getEvents", "currentNSR", "" + currentNSR };
		String[] resp = sendRecv( pack );
		if( resp == null ) return -1;
		JSONArray res = (JSONArray) Util.getJSONFromArgs( resp, "offs" );
		if( res == null ) return -2;
		JSONObject reg = null;
		Iterator<JSONObject> iter = res.iterator();
		 while (iter.hasNext())
		 {
			 reg = iter.next();
			 offs.add( reg );
		 }
		return Util.getIntFromArgs( resp, "nsr" );
	}
}
