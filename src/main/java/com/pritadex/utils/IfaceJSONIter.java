package com.pritadex.utils;

import org.json.simple.JSONObject;

/**
 * Callback of Util.jsonIter: perform is called for each element; a non-zero return stops the walk.
 */
public class IfaceJSONIter {
	/**
	 * The default ignores count, forwards to iter and always returns 0, so the walk never stops
	 * early.
	 */
	public int perform(JSONObject o, Object[] pars, int[] count) {
		iter(o, pars);
		return 0;
	}

	public void iter(Object o, Object[] pars) {
	}
}
