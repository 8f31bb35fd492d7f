/*
 * Adds a configurable biometric vendor on top of Hexa2: config "vendor", suprema by default,
 * selects how templates are converted and sent. Only suprema is sent, through sendSuprema; any
 * other vendor gets ERRO_INTERNO. Reading templates back is not supported, and getUserBio returns
 * ERRO_INTERNO once a cracha is present.
 */
package com.pritadex.ifponto;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HexaAdv extends Hexa2
{
    public HexaAdv(JSONObject config)
    { super(config); }

    protected String getBioVendor(HenryContext conn)
    {
        String vendor = "suprema";

        if (config.containsKey("vendor"))
        { vendor = (String)config.get("vendor"); }
        return vendor;
    }

    protected int sendGenericBio(HenryContext conn, String id, byte [][]temps, String vendor)
    {
        if (vendor.equals("suprema"))
        { return sendSuprema(conn, id, temps); }

        return IFPONTO_config.ERRO_INTERNO;
    }

    @Override
    public int sendUserBio(HenryContext conn, JSONObject juser)
    {
        // A missing cracha is checked before templates and gets its own code,
        // FALTA_PARAMETRO_CRACHA.
        if (!juser.containsKey("cracha"))
        { return IFPONTO_config.FALTA_PARAMETRO_CRACHA; }

        if (!juser.containsKey("templates"))
        { return IFPONTO_config.FALTA_PARAMETRO; }

        String vendor = getBioVendor(conn);
        String id = juser.get("cracha").toString();
        int r = IFPONTO_config.BIO_NAO_ENCONTRADA;

        // Null from getTemplates leaves r at BIO_NAO_ENCONTRADA.
        byte [][]temps = getTemplates((JSONArray)juser.get("templates"), vendor);

        if (temps != null)
        { r = sendGenericBio(conn, id, temps, vendor); }

        return r;
    }

    @Override
    public int getUserBio(HenryContext ctx, JSONObject juser)
    {
        if (!juser.containsKey("cracha"))
        { return IFPONTO_config.FALTA_PARAMETRO_CRACHA; }

        // nao implementado
        return IFPONTO_config.ERRO_INTERNO;
    }
}
