/*
 * Talks to a device over a HenryContext connection, using command and reply packs framed by
 * MessageManager. init_in opens the socket, reads an RSA key with RA, and logs in with EA, sending
 * the user, the password and a fresh AES key; init retries it up to three times. The key is stored
 * in the aes field, and every later send_recv call made with with_aes set encrypts with it, so a
 * login must come before encrypted commands. getInfo, getTime, setTime, getEvents, getUsers and
 * getBioList open and close their own connection, while user and biometric calls take one from
 * openContext.
 */
package com.pritadex.ifponto;

import com.henry.hexa.Auth;
import com.henry.hexa.MessageManager;
import com.henry.hexa.MessagePack;
import com.pritadex.utils.IfaceJSONIter;
import com.pritadex.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Hexa2 extends DeviceExtended<HenryContext>
{
    /**
     * Size in bytes of one biometric template; getUserBio cuts the raw RD reply into blocks of
     * this size.
     */
    public static final int SUPREMA_BIO_LEN = 384;
    /**
     * Largest number of records requested in one RR call by getEvents.
     */
    public static final int  QTD_EVENTS = 10;

    /**
     * Session key set by init_in at each login; an empty value makes send_recv send and read
     * without encryption, as in the RA and EA handshake.
     */
    private String aes = "";

    public Hexa2(JSONObject config)
    {
        // Port 3000 is put into config after super only when it has no porta key.
        super(config);
        // valores default
        if (!config.containsKey("porta"))
        { config.put("porta", 3000); }
    }

    protected MessagePack send_recv(HenryContext conn, String cmd, int timeout, boolean with_aes, int []err)
    {
        return send_recv(conn, cmd, "", timeout, with_aes, err);
    }

    protected MessagePack send_recv(HenryContext conn, String cmd, String data, int timeout, boolean with_aes, int []err)
    { return send_recv(conn, cmd, data.getBytes(), timeout, with_aes, err); }

    /**
     * Sends one command and collects the reply until it is complete and carries a non-blank error
     * code, then returns the decoded pack. errout[0] gets that code, or stays 1001 if none
     * arrives. Null means the send failed, the reply would not decode, or an unexpected exception
     * occurred.
     */
    protected MessagePack send_recv(HenryContext conn, String cmd, byte []data, int timeout, boolean with_aes, int []errout)
    {
        MessagePack pack = null;
        String code = "";
        byte [][]bdata = new byte[1][];

        // Drops bytes already waiting on the connection so leftovers from an earlier reply are not
        // taken as the start of this one.
        if (conn.availableData() > 0)
        {
            byte trash[] = conn.receiveData(conn.availableData());
            verboseDEBUG("Hexa ===> pritaDex (lixo)", trash);
        }

        // Stays 1001 if the loop ends without a parsed code: on timeout, on a non-numeric code or
        // when no code is ever found.
        errout[0] = 1001;

        if (with_aes)
        { code = aes; }
        // bdata[0] receives the plain payload, which is used only for the "aberto" debug log and
        // the EU error bytes.
        byte []req = MessageManager.loadHeader(conn.next(), cmd.getBytes(), data, code, bdata);

        verboseDEBUG("pritaDex ===> Hexa (trafegado)", req);
        if (!code.equals("") ) // para EA nao tem criptografia
        { verboseDEBUG("pritaDex ===> Hexa (aberto)", bdata[0]); }
        boolean has_sent = conn.sendData(req);
        if (!has_sent)
        {
            verboseERROR("Falha ao tentar enviar pack.");
            return null;
        }

        byte result[] = new byte[0];
        int pack_len = -1;
        // Times are whole seconds, and start is reset whenever data arrives, so timeout limits
        // idle time rather than total time.
        long now, start = new Date().getTime() / 1000;
        try
        {
        while (true)
        {
            now = new Date().getTime() / 1000;

            if (now - start > timeout)
            { break; }
            // A decoded pack without a usable error code is still returned once 2 s pass with no
            // further data.
            if (pack != null && (now - start) > 2) // pacote recebido, deixa o tempo de executar e sair
            { break; }

            if (conn.availableData() < 1)
            {
                Thread.sleep(100);
                continue;
            }
            start = new Date().getTime() / 1000;

            byte []chunk = conn.receiveData(conn.availableData());

            if (chunk == null)
            { continue; }

            // The length comes from bytes 1 and 2 of the first chunk, low byte first. For example,
            // 0x10 and 0x01 give 16 + 256 = 272, and the reply is complete at 275 bytes, since 3
            // leading bytes are not counted.
            if (pack_len < 0)
            {
                pack_len = chunk[1] & 0xFF;
                pack_len += (chunk[2] & 0xFF)*256;
            }

            verboseDEBUG("Hexa ===> pritaDex (trafegado)", chunk);
            result = Util.concatArrays(result, chunk);

            // monta o pack
            if (result.length-3 < pack_len)
            {
                verboseDEBUG(result.length-3 + " / " + pack_len);
                continue;
            }

            // Decodes with the same key used to send, so an encrypted command expects an encrypted
            // reply.
            pack = MessageManager.loadObject(result, code, bdata);
            if (pack == null) // desencriptando deu erro?
            { return pack; }

            if (!code.equals("")) // para EA nao tem criptografia
            { verboseDEBUG("Hexa ===> pritaDex (aberto)", bdata[0]); }

            // pega o codigo de ERRO
            String err = pack.getErro();
            if (err == null)
            { continue; }
            // The EU reply carries its error code as two characters at bytes 12 and 13 of the
            // plain payload, in place of the one the pack reports.
            if (cmd.equals("EU")) // no EU o codigo de erro vem nos bytes 12 e 13
            {
                char [] e = new char[2];
                e[0] = (char)bdata[0][12];
                e[1] = (char)bdata[0][13];
                err = new String(e);
            }
            err = err.trim();
            // A blank code keeps the loop reading until the timeout or the 2 s idle limit.
            if (err.length() != 0)
            {
                // A non-numeric code throws NumberFormatException, which the first catch absorbs;
                // the pack is then returned with errout still 1001.
                errout[0] = Integer.parseInt(err);
                break;
            }
		}
        }
        catch (java.lang.NumberFormatException nf)
        {}
        catch (Exception e)
        {
            // Any other exception, including an interrupted sleep, makes the call return null.
            verboseFATAL("Exception: " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        return pack;
    }

    /**
     * Performs one connect-and-login attempt and returns the connection, or null after
     * disconnecting on any failure.
     */
    private HenryContext init_in() throws InterruptedException
    {
        HenryContext conn = new HenryContext();

        int timeout = 2000; // 2 s
        boolean has_conn = conn.connect(ip, Integer.parseInt(port), timeout);
        if (!has_conn)
        {
            verboseERROR("Falha ao tentar conectar...");
            return null;
        }
        int err[] = new int[1];
        // RA is sent unencrypted because no session key exists yet; its data is expected to be
        // "modulus]exponent".
        MessagePack pack = send_recv(conn, "RA", "00", 30, false, err);

        if (pack == null || pack.getData().length() < 1)
        {
            conn.disconnect();
            return null;
        }

        Thread.sleep(1000);

        String data = pack.getData();

        String []mod_and_exp = data.split("\\]");
        if (mod_and_exp.length < 2)
        {
            conn.disconnect();
            return null;
        }

        // A new key is made for each login and stored in the field before EA, so encrypted calls
        // after this login use it.
        aes = Auth.generateAESKey();
        String login = "1]" + config.get("user") + "]" + config.get("pass") + "]" + aes;
        verboseDEBUG("Login: " + config.get("user"));
        // The login is "1]user]pass]key", encrypted with the device's RSA modulus and exponent.
        String login_encoded = Auth.encodeRSA(mod_and_exp[0], mod_and_exp[1], login);
        conn.reset();
        pack = send_recv(conn, "EA", login_encoded, 30, false, err);
        if (pack == null)
        {
            verboseWARN(IFPONTO_config.getMsg(IFPONTO_config.ERRO_COMUNICACAO));
            config.put("msg", "Falha conexao");
            conn.disconnect();
            return null;
        }

        // Any non-zero code counts as a rejected login, including 1001 when EA returned no code.
        if (err[0] != 0)
        {
            verboseWARN(IFPONTO_config.getMsg(IFPONTO_config.ERRO_LOGIN_SENHA));
            config.put("msg", "Falha login/senha");
            conn.disconnect();
            return null;
        }
        verboseDEBUG("Login confirmado.");
        conn.reset();
        return conn;
    }

    protected HenryContext init()
    {
        // Makes up to three attempts, waiting 10 s after each failure and 2 s after a success;
        // null after three failures or on interruption.
        int tries = 3;
        try
        {
        for (int i = 0; i < tries; i++)
        {
            HenryContext conn = init_in();
            if (conn == null)
            {
                Thread.sleep(10000); // 10s
                continue;
            }
            Thread.sleep(2000);
            return conn;
        }
        }
        catch (InterruptedException ie)
        { verboseFATAL(ie.getMessage()); }

        return null;
    }

    protected void terminate(HenryContext conn)
    { conn.disconnect(); }

    /**
     * Builds the "pis[nome[verbio[count[cards" record, with cards joined by '}'. For example, pis
     * 123, nome Ana, verbio 1 and cards 11 and 22 give "123[Ana[1[2[11}22". Without pis, ret gets
     * FALTA_PARAMETRO_PIS and null is returned. A non-numeric verificar_biometria throws to the
     * caller.
     */
    public static String buildUser(JSONObject juser, int ret[]) throws NumberFormatException
    {
        String mask = "%s[%s[%d";
        String data = null;

        String nome = "", cracha = "";
        int verbio = 0;
        if (juser.containsKey("pis"))
        {
            String pis = juser.get("pis").toString();
            if (juser.containsKey("verificar_biometria"))
            { verbio = Integer.parseInt(juser.get("verificar_biometria").toString()); }

            if (juser.containsKey("nome"))
            { nome = juser.get("nome").toString(); }

            if (juser.containsKey("cracha"))
            { cracha = juser.get("cracha").toString(); }

            data = String.format(mask, pis, nome, verbio);

            IfaceJSONIter iter = new IfaceJSONIter()
            {
                @Override
                public int perform(JSONObject cart, Object []pars, int []c)
                {
                    // From the third active card on, nothing is stored and 1 is returned, so at
                    // most two numbers reach refs.
                    if (c[0] >= 2)
                    { return 1; }
                    
                    // despreza cadastros nao ativos
                    if (cart.containsKey("ativo") && cart.get("ativo").toString().equals("0"))
                    { return 0; }

                    String rs[] = (String [])pars[0];
                    rs[c[0]] = cart.get("nro").toString();
                    c[0]++;
                    return 0;
                }
            };

            // so dois cartoes
            int [] count = new int[1];
            count[0] = 0;
            String[] refs;
            if (juser.containsKey("nro_cartao"))
            {
                JSONArray nros = (JSONArray)juser.get("nro_cartao");
                // Sized to the whole nro_cartao array, so it has a slot for every card that can be
                // stored.
                refs = new String[nros.size()];
                Util.jsonIter(nros, iter, new Object[]{refs}, count);
            }
            else
            {
                // Without nro_cartao, cracha (empty if absent) is sent as the only card.
                refs = new String[]{cracha};
                count[0] = 1;
            }

            // When no card was kept, for example because all were inactive, the record ends in
            // "[0[".
            if (count[0] > 0)
            {
                data = data + "[" + count[0] + "[";
                data = data + refs[0];
                for (int i = 1; i < count[0]; i++)
                { data = data + "}" + refs[i]; }
            }
            else
            { data = data + "[0["; }

            ret[0] = 0;
            return data;
        }
        ret[0] = IFPONTO_config.FALTA_PARAMETRO_PIS;
        return null;
    }

    /**
     * op "I" inserts and "E" deletes. Result codes: buildUser's code when the record cannot be
     * built (100 for a non-numeric verificar_biometria), 500 for no reply, 600 for a device error,
     * 1500 when interrupted, 0 on success.
     */
    public int updateUser(HenryContext conn, JSONObject juser, String op)
    {
        // The full EU query is, for example, "1+I[123[Ana[1[1[11".
        String query = "1+" + op + "[";
        int ret[] = {0};
        String data = null;
        try
        { data = buildUser(juser, ret); }
        catch (NumberFormatException e)
        { ret[0] = IFPONTO_config.PARAMETRO_INVALIDO; }

        if (data == null)
        { return ret[0]; }

        query = query + data;
        
        int []err = new int[1];
        MessagePack pack = send_recv(conn, "EU", query, 5, true, err);

        if (pack == null)
        { return IFPONTO_config.ERRO_COMUNICACAO; }

        // Any device code, including 1001 when no code came back, is reported as ERRO_INSERT.
        if (err[0] != 0)
        { return IFPONTO_config.ERRO_INSERT; }

        try
        {
        // Waits 2 s after a successful EU before the caller may send the next command.
        Thread.sleep(2000);
        }
        catch (InterruptedException ie)
        { return IFPONTO_config.ERRO_INTERNO; }

        return 0;
    }

    /**
     * Sends each template in its own ED command, "D]id}1}i{" followed by the raw bytes; for id 55
     * the first is "D]55}1}0{" plus the template. It stops at the first failure and returns its
     * code; with no templates, ERRO_INSERT_BIO is returned.
     */
    protected int sendSuprema(HenryContext conn, String id, byte [][]temps)
    {
        int r = IFPONTO_config.ERRO_INSERT_BIO;

        try
        {
        Thread.sleep(2000);
        }
        catch (InterruptedException ie)
        { return IFPONTO_config.ERRO_INTERNO; }

        for (int i = 0; i < temps.length; i++)
        {
            byte [] buf = ("D]" + id + "}").getBytes();
            byte [] query = Util.concatArrays(buf, ("1}" + i + "{").getBytes(), temps[i]);
            int err[] = new int[1];
            MessagePack pack = send_recv(conn, "ED", query, 5, true, err);

            if (pack == null)
            {
                r = IFPONTO_config.ERRO_COMUNICACAO;
                break;
            }

            if (err[0] != 0)
            {
                verboseERROR("Erro ao tentar inserir biometria: " + err[0] + ")");
                r = IFPONTO_config.ERRO_INSERT_BIO;
                break;
            }
            // Each success resets the result to 0.
            r = 0;
        }
        return r;
    }

    @Override
    protected int getEndIterDelay()
    { return 10; }

    @Override
    public void getInfo(JSONObject conf)
    {
        // The RC query is "MODELO]TAM_BOB]LEITOR_CARTAO]..." naming every field in this list.
        String [] fields = {"TAM_BOB", "LEITOR_CARTAO", "LEITOR_BIOMETRIA", "ID_SOFTWARE", "VERSAO_PRODUTO", "VERSAO_MEM", "VERSAO_PROTOCOLO", "DNS", "GATEWAY", "NR_REP", "SERVER_PORT"};

        HenryContext conn = init();
        if (conn == null)
        { return; }

        String query = "MODELO";
        for (String f : fields)
        { query += "]" + f; }

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "RC", query, 10, true, err);

        // The connection is closed before parsing, so a parse problem leaves nothing open.
        terminate(conn);

        if (pack == null)
        { return; }

        String [][]translate = {{"TAM_BOB", "bobina"}};

        // The reply is parsed as "key[value]key[value". Pairs without '[' are skipped, TAM_BOB is
        // stored as bobina, values are trimmed and anything after a second '[' is dropped.
        String []pairs = pack.getData().split("]");
        for (String pair : pairs)
        {
            String key_val[] = pair.split("\\[");
            if (key_val.length < 2)
            { continue; }
            // traducao de parametros
            for (String [] from_to : translate)
            {
                if (key_val[0].equals(from_to[0]))
                { key_val[0] = from_to[1]; }
            }
            conf.put(key_val[0], key_val[1].trim());
        }
    }

    @Override
    public Date getTime()
    {
        SimpleDateFormat dtfmt = new SimpleDateFormat("dd/MM/yy HH:mm:ss");

        HenryContext conn = init();
        if (conn == null)
        { return null; }

        int []err = new int[1];
        // The first ']' field of the RH reply is parsed as dd/MM/yy HH:mm:ss. The error code is
        // not checked; null is returned on no connection, no reply or a bad date.
        MessagePack pack = send_recv(conn, "RH", 10, true, err);

        terminate(conn);

        if (pack == null)
        { return null; }

        try
        {
        String tk[] = pack.getData().split("]");
        return dtfmt.parse(tk[0]);
        }
        catch (ParseException pe)
        { verboseERROR(pe.getMessage()); }

        return null;
    }

    @Override
    public boolean setTime(int timediff)
    {
      	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      	Date now = new Date();

        // Shifts now by timediff hours; -3 gives now minus 10,800,000 ms.
        long shifted = now.getTime() + 3600000*timediff;

        HenryContext conn = init();
        if (conn == null)
        { return false; }

        now.setTime(shifted);
        // The EH query is the shifted date and time followed by two all-zero dates.
        String query = sdf.format(now) + "]00/00/00]00/00/00";

        int []err = new int[1];
        MessagePack pack = send_recv(conn, "EH", query, 5, true, err);

        terminate(conn);

        if (pack == null || err[0] != 0)
        { return false; }

        return true;
    }

    // retorna o ultimo nsr encontrado
    @Override
    public int getEvents(JSONArray offs)
    {
      	// Asks for records starting just after currentNSR. Returns -1 when there is no connection,
      	// -2 for no RQ reply, -3 for no RR reply and 0 when nothing is new; otherwise it returns
      	// the last NSR read.
      	int nsr = this.currentNSR+1;
        int qtdTotal = 0;
        int qtdEvents = QTD_EVENTS;

        HenryContext conn = init();
        if (conn == null)
        { return -1; }

        int []err = new int[1];

        // The RQ reply is expected to hold the device's total record count right after its first
        // ']'.
        MessagePack pack = send_recv(conn, "RQ", "R", 120, true, err);

        if (pack == null)
        {
            terminate(conn);
            return -2;
        }

        String data = pack.getData();
        int initPos = data.indexOf("]") + 1;
        int finalPos = initPos;
        // Extends over the digits that follow the first ']', so "x]1234]..." yields 1234.
        while(finalPos < data.length() && data.substring(initPos,finalPos+1).matches("\\d+"))
        { finalPos++; }

        qtdTotal = Integer.parseInt(data.substring(initPos,finalPos));

        if (qtdTotal >= nsr)
        {
            // Near the end, the records from nsr up to qtdTotal are requested. For example,
            // qtdTotal 105 and nsr 100 give 6 records.
            if (qtdTotal - nsr < QTD_EVENTS && qtdTotal - nsr >= 0)
            { qtdEvents = qtdTotal - nsr + 1; }

            if (qtdEvents < 0)
            { qtdEvents = 0; }
            // For example, nsr 100 with 10 records to read gives "N]10]100".
            String query = "N]" + qtdEvents + "]" + nsr;
            pack = send_recv(conn, "RR", query, 120, true, err);
        }

        terminate(conn);
        if (pack == null)
        { return -3; }

        // When nothing is new, RR is never sent and pack still holds the RQ reply, so this returns
        // 0 rather than -3.
        if (qtdTotal < nsr)
        { return 0; }

        return readEvents(pack.getData(), offs);
    }

    /**
     * Adds each AFD line of an RR reply "qty]line\r\nline..." to offs; returns the last NSR read,
     * 0 for none. PrimmeSF reads its records with it too.
     */
    public static int readEvents(String data, JSONArray offs)
    {
        int r = 0;
        String [] lines = null;
        int pos = data.indexOf("]");
        lines = data.substring(pos+1).split("\r\n");

        for (String line : lines)
        {
            // Lines too short to hold an NSR and a type are skipped.
            if (line.length() < 11) // pula lixo
            { continue; }
            JSONObject reg = new JSONObject();
            // The first nine characters are the NSR; lines where they are not numeric are skipped
            // and leave r unchanged.
            try
            { r = Integer.parseInt(line.substring(0, 9)); }
            catch (java.lang.NumberFormatException nf)
            { continue; }

            reg.put("afd", line);
            reg.put("nsr", r);
            reg.put("tipo_registro", line.substring(9, 10));
            // Only type 3 lines are split into data (chars 10-17), hora (18-21) and pis (22-33).
            if (reg.get("tipo_registro").toString().equals("3"))
            {
                reg.put("data", line.substring(10, 18));
                reg.put("hora", line.substring(18, 22));
                reg.put("pis", line.substring(22, 34));
            }

            offs.add(reg);
        }
        // The check is on offs as a whole, so entries the caller added earlier also count.
        if (offs.size() < 1)
        { return 0; }
        return r;
    }

    @Override
    public JSONArray getUsers()
    {
        // Reads users in pages of 50 with RU "50]index" and returns null only when no connection
        // is made. A page reply is "count+user]user", and each user is "pis[nome[verbio[?[cards",
        // with the fourth field unused. For example, 120 users come in pages of 50, 50 and 20, and
        // the short page ends the loop.
        String [] fields = {"pis", "nome", "verificar_biometria"};
        JSONArray jusers = new JSONArray();
        String mask = "%d]%d";
        int qty = 50;
        int tot;
        int index = 0;

        HenryContext conn = init();
        if (conn == null)
        { return null; }

        while (true)
        {
            String query = String.format(mask, qty, index);

            int []err = new int[1];
            MessagePack pack = send_recv(conn, "RU", query, 5, true, err);

            if (pack == null)
            { break; }

            String resp = pack.getData();

            String [] tk = resp.split("\\+");
            int i = 0;
            tot = Integer.parseInt(tk[i++]);
            // index advances by the count returned, so the next page starts after the last user
            // read.
            index += tot;

            if (tot < 1)
            { break; }

            String [] users = tk[i].split("\\]");

            for (String user : users)
            {
                JSONObject juser = new JSONObject();
                // The -1 limit keeps empty trailing fields, so a user with no cards still has an
                // (empty) vals[4].
                String []vals = user.split("\\[", -1);
                for (int f = 0; f < fields.length; f++)
                { juser.put(fields[f], vals[f]); }
                // inclui o nro do cartao na posicao 4
                String [] cards = vals[4].split("\\}");
                JSONArray jcards = new JSONArray();
                juser.put("nro_cartao", jcards);
                for (String card : cards)
                {
                    JSONObject jcard = new JSONObject();
                    jcards.add(jcard);
                    jcard.put("nro", card.trim());
                }
                jusers.add(juser);
            }

            if (tot != qty)	// fim da lista
            { break; }
        }
        terminate(conn);
        return jusers;

    }

    @Override
    public HenryContext openContext()
    { return init(); }

    @Override
    public void closeContext(HenryContext ctx)
    { terminate(ctx); }

    /**
     * "I" makes updateUser send an insert.
     */
    @Override
    public int updateUser(HenryContext conn, JSONObject juser)
    { return updateUser(conn, juser, "I"); }

    /**
     * "E" makes updateUser send a delete.
     */
    @Override
    public int deleteUser(HenryContext conn, JSONObject juser)
    { return updateUser(conn, juser, "E"); }

    @Override
    public int sendUserBio(HenryContext conn, JSONObject juser)
    {
        for (String f : new String[]{"cracha", "templates"})
        {
            if (!juser.containsKey(f))
            { return IFPONTO_config.FALTA_PARAMETRO; }
        }

        // Requires cracha and templates; the templates are converted for the suprema vendor, and
        // cracha is the biometric id.
        byte [][]temps = getTemplates((JSONArray)juser.get("templates"), "suprema");
        if (temps == null)
        { return IFPONTO_config.BIO_NAO_ENCONTRADA; }

        String id = juser.get("cracha").toString();

        return sendSuprema(conn, id, temps);
    }

    @Override
    public int deleteUserBio(HenryContext conn, JSONObject juser)
    {
        // Sends "E]nro" through ED with a 2 s timeout for each card that has a number, recording
        // the number and the result code (-1 for no reply). Results are only logged, and 0 is
        // always returned.
        IfaceJSONIter iter = new IfaceJSONIter()
        {
            @Override
            public int perform(JSONObject cart, Object[] pars, int []c)
            {
                // despreza cartoes sem numero
                if (!cart.containsKey("nro"))
                { return 0; }

                HenryContext conn = (HenryContext)pars[0];
                String []nros = (String[])pars[1];
                int []errs = (int[])pars[2];
                String n;
                String mask = "E]%s";
                n = cart.get("nro").toString();
                String query = String.format(mask, n);
                int []err = new int[1];
                MessagePack pack = send_recv(conn, "ED", query, 2, true, err);
                // ajusta erro e nro
                nros[c[0]] = n;
                if (pack == null)
                { errs[c[0]] = -1; return 0; }
                errs[c[0]] = err[0];
                c[0]++;
                return 0;
            }
        };

        // A user without nro_cartao has nothing to delete and returns 0.
        if (!juser.containsKey("nro_cartao"))
        { return 0; }
        int []count = new int[1];
        JSONArray jnros = (JSONArray)juser.get("nro_cartao");
        String []nros = new String[jnros.size()];
        int []errs = new int[jnros.size()];

        Util.jsonIter(jnros, iter, new Object[]{conn, nros, errs}, count);
        for (int i = 0; i < nros.length; i++)
        {
            String nro = nros[i];
            if (errs[i] < 0)
            { verboseERROR("Falha na comunicacao ao tentar excluir biometria: " + nro); }
            else
            if (errs[i] == 0)
            { verboseINFO("Biometria excluida: " + nro); }
            else
            { verboseINFO("Falha ao tentar excluir: " + nro + " - (" + errs[i] + ")"); }
        }

        return 0;
    }

    @Override
    public int getUserBio(HenryContext conn, JSONObject juser)
    {
        if (!juser.containsKey("cracha"))
        { return IFPONTO_config.FALTA_PARAMETRO_CRACHA; }

        String cracha = juser.get("cracha").toString();
        String mask = "D]%s";
        String query = String.format(mask, cracha);
        String hex;

        int []err = new int[1];

        // The RD reply is expected to hold each template after a '{' as SUPREMA_BIO_LEN raw bytes.
        MessagePack pack = send_recv(conn, "RD", query, 2, true, err);

        if (pack == null)
        { return IFPONTO_config.ERRO_COMUNICACAO; }

        if (err[0] != 0)
        { return IFPONTO_config.BIO_NAO_ENCONTRADA; }

        byte []resp_raw = pack.getRawData();
        // The template count is the reply length divided by 384, so an 800-byte reply counts 2.
        int qty = resp_raw.length/SUPREMA_BIO_LEN;
        byte [][]temps = new byte[qty][];

        verboseDEBUG("Qtd biometrias lidas: " + qty);

        int i;
        // procura o inicio do primeiro template
        for (i = 0; i < resp_raw.length && resp_raw[i] != (byte)'{'; i++)
        { ; }

        if (i >= resp_raw.length)
        { return IFPONTO_config.BIO_NAO_ENCONTRADA; }
        i++;

        for (int j = 0; j < qty; j++)
        {
            temps[j] = new byte[SUPREMA_BIO_LEN];
            System.arraycopy(resp_raw, i, temps[j], 0, SUPREMA_BIO_LEN);
            verboseDEBUG("Salva bio: " + (j+1) + " / " + qty);
            i += SUPREMA_BIO_LEN;

            // Moves past the next '{'; if none is left, copying stops and later slots stay null.
            for (; i < resp_raw.length && resp_raw[i] != (byte)'{'; i++)
            { ; }
            if (i >= resp_raw.length)
            { break; }
            i++;
        }

        JSONArray jtemps = new JSONArray();
        // Replaces any existing templates on juser with the ones just read.
        juser.put("templates", jtemps);
        for (int j = 0; j < qty; j++)
        {
            if (temps[j] == null)
            { break; }
            JSONObject jtemp = new JSONObject();
            jtemps.add(jtemp);

            String [][]fields = {{"encode", "hex"}, {"vendor", "suprema"}};
            for (String [] pair : fields)
            { jtemp.put(pair[0], pair[1]); }
            hex = "";
            // Each template becomes 768 uppercase hex characters.
            for (int k = 0; k < SUPREMA_BIO_LEN; k++)
            { hex = hex + String.format("%02X", temps[j][k] & 255); }
            jtemp.put("template", hex);
        }

        return 0;
    }

    @Override
    public JSONArray getBioList()
    {
        // Asks for the list in pages with RD "L]50}index". A device error closes the connection
        // and returns null; otherwise the reply is printed to stderr and jlist is returned.
        String mask = "L]%d}%d";
        int qty = 50;
        int tot = 0, index = 0;
        int []err = new int[1];

        HenryContext conn = init();
        if (conn == null)
        { return null; }

        JSONArray jlist = new JSONArray();
        while (true)
        {
            String query = String.format(mask, qty, index);
            MessagePack pack = send_recv(conn, "RD", query, 30, true, err);

            if (pack == null)
            { break; }

            if (err[0] != 0)
            {
                verboseERROR("Falha ao tentar recuperar lista. (" + err[0] + ")");
                terminate(conn);
                return null;
            }

            String resp = pack.getData();
            index += tot;
            System.err.println(resp);

            if (tot != qty)	// fim da lista
            { break; }
        }

        terminate(conn);
        return jlist;
    }
}
