/*
 * Prints a message to standard output only when its level is at or below the instance's verbosity
 * threshold; each verboseXXX method fixes one level from 1 to 5 and routes through verbose.
 */
package com.pritadex.utils;

/**
 * Leveled log messages: 1 fatal, 2 error, 3 warning, 4 info, 5 debug.
 */
public class Verbosity {
	/**
	 * The default of 4 prints levels 1 to 4, so debug output, including hexlog dumps, stays silent
	 * until this is raised to 5.
	 */
	public int verbosity = 4;

	public static void println(String msg) {
		System.out.println(msg);
	}

	protected void verbose(int level, String msg) {
		if (level <= verbosity)
			println(msg);
	}

	public void verboseFATAL(String msg) { verbose(1, msg); }
	public void verboseERROR(String msg) { verbose(2, msg); }
	public void verboseWARN(String msg) { verbose(3, msg); }
	public void verboseINFO(String msg) { verbose(4, msg); }
	public void verboseDEBUG(String msg) { verbose(5, msg); }

	public void verboseDEBUG(String msg, byte[] data) {
		if (5 <= verbosity)
			verbose(5, msg + (data == null ? " null" : " " + hexlog(data)));
	}

	public String hexlog(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X ", b & 0xff));
		return sb.toString().trim();
	}
}
