/*
 * Builds batch user and biometric operations on a context that lasts one batch. Each batch method
 * opens a context, runs one iterator over the user array with Util.jsonIter, and closes the
 * context in a finally block even if the iteration throws. Subclasses supply the context type T
 * and the single-user operations. A null context ends the batch at once with a count of 0 and no
 * results. The counters live in an int array passed through jsonIter, and the batch method returns
 * what the iterator accumulated there.
 */
package com.pritadex.ifponto;

import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class DeviceExtended<T> extends Device {

    public DeviceExtended(final JSONObject c) {
        super(c);
    }

    public abstract T openContext();
    public abstract void closeContext(T ctx);
    public abstract int updateUser(T ctx, final JSONObject juser);
    public abstract int deleteUser(T ctx, final JSONObject juser);
    public abstract int sendUserBio(T ctx, final JSONObject juser);
    public abstract int deleteUserBio(T ctx, final JSONObject juser);
    public abstract int getUserBio(T ctx, final JSONObject juser);
    
    @Override
    public int sendUsers(final JSONArray jusers, final JSONArray results) {
        // Picks a badge number from a user's card list. Cards marked ativo "0" and cards without
        // nro are skipped, and an accepted card's nro is written into slot 0 of the String array
        // passed as pars.
        final IfaceJSONIter iterCracha = new IfaceJSONIter() {
	    @Override
	    public int perform(JSONObject jcard, Object[] pars, int[] c) {
	        if (jcard.containsKey("ativo") && jcard.get("ativo").toString().equals("0"))
	            return 0;
	        if (!jcard.containsKey("nro"))
	            return 0;
	        final String[] cracha = (String[])pars;
	        cracha[0] = jcard.get("nro").toString();
	        return 1;
	    }
	};
        final IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(final JSONObject juser, final Object[] pars, final int[] c) {
                final T ctx = (T)pars[0];
                final JSONArray res = (JSONArray)pars[1];
                int ret;
                String action;
                
                String[] cracha = new String[1];
                // A badge is taken from the cards only when the user has none yet, and it is
                // stored only if some card qualified.
                if (juser.containsKey("nro_cartao") && !juser.containsKey("cracha")) {
                    JSONArray jcards = (JSONArray)juser.get("nro_cartao");
                    Util.jsonIter(jcards, iterCracha,(Object[])(Object)cracha, null);
                    if (cracha[0]!=null)
                    	juser.put("cracha", cracha[0]);
                }
                
                // For a deletion the biometric delete runs first, but deleteUser's code then
                // replaces its return value. Only the user deletion's outcome is reported.
                if (juser.containsKey("tipo") && juser.get("tipo").toString().equals("excluir")) {
                    ret = deleteUserBio( ctx, juser);
                    ret = deleteUser( ctx, juser);
                    action = "exclusao";
                    c[1]++;
                } else {
                	ret = updateUser( ctx, juser);
                    action = "inclusao";
                    c[0]++;
                }
                final String msg = makeResultMsg(juser, action, ret);
                // c[0] counts inclusions, c[1] counts deletions and c[2] holds the batch size. The
                // position passed is therefore 1-based: the third user handled is reported as 3 of
                // c[2].
                addResult(juser, res, msg, ret, c[0]+c[1], c[2]);
                return 0;
            }
        };
        final T ctx = openContext();
        if (ctx==null)
            return 0;
        final int[] count = new int[]{0, 0, jusers.size()};
        try {
            Util.jsonIter(jusers, iter, new Object[]{ctx, results}, count);
        } finally {
            closeContext(ctx);
        }
        // Returns the number of inclusions and deletions attempted, whatever their return codes.
        return count[0]+count[1];
    }

    @Override
    public int sendBio(final JSONArray jusers, final JSONArray results) {
        final IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(final JSONObject juser, final Object[] pars, final int[] c) {
                final T ctx = (T)pars[0];
                final JSONArray res = (JSONArray)pars[1];
                if (juser.containsKey("tipo") && juser.get("tipo").toString().equals("excluir"))
                    return 0;
                final int ret = sendUserBio( ctx, juser);
                // A BIO_NAO_ENCONTRADA result is dropped silently: no result entry is added and the
                // counter does not move.
                if (ret==BIO_NAO_ENCONTRADA) {
                	return 0;
                }
                final String msg = makeResultMsg(juser, "inclusao bio", ret);
                // Here the position is read before c[0] is incremented, so the first reported user
                // is 0 of c[1]. Users marked excluir are skipped with no result.
                addResult(juser, res, msg, ret, c[0], c[1]);
                c[0]++;
                return 0;
            }
        };
        final T ctx = openContext();
        if (ctx==null)
            return 0;
        final int[] count = new int[]{0, jusers.size()};
        try {
            Util.jsonIter(jusers, iter, new Object[]{ctx, results}, count);
        } finally {
            closeContext(ctx);
        }
        return count[0];
    }
    
    @Override
    public int getBio(final JSONArray jusers) {
        final IfaceJSONIter iter = new IfaceJSONIter() {
            @Override
            public int perform(final JSONObject juser, final Object[] pars, final int[] c) {
                final T ctx = (T)pars[0];
                final int r = getUserBio(ctx, juser);
                // Only users for which getUserBio returns 0 are counted, and getBio returns that
                // count.
                if (r==0)
                    c[0]++;
                return 0;
            }
        };
        final T ctx = openContext();
        if (ctx==null)
            return 0;
        final int[] count = new int[]{0};
        try {
            Util.jsonIter(jusers, iter, new Object[]{ctx}, count);
        } finally {
            closeContext(ctx);
        }
        return count[0];
    }
}
