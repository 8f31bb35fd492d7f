/*
 * Drives a time clock over TCP with a framed text protocol: each request is a start byte, a
 * two-byte little-endian length, a '+'-separated text body, an XOR checksum and an end byte. Every
 * exchange in this class goes through sendRecv. It connects, sends one frame built by buildPack,
 * reads one reply body with recv and disconnects. It then splits the body on '+' and checks the
 * status token with getError. The overridden device operations each choose a two-letter command,
 * format a body with ']' and '[' separators and read results from the reply tokens after the
 * status. Event and user records are parsed and built through Hexa2.
 */
package com.pritadex.ifponto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.pritadex.utils.Util;

public class PrimmeSF extends DeviceExtended<Object>{

   /**
    * buildPack writes STARTBYTE first and ENDBYTE last; recv consumes both as framing around the
    * body.
    */
   public static byte STARTBYTE = 0x02;
   public static byte ENDBYTE = 0x03;
   /**
    * Applied in open both as the connect timeout and as the read timeout, so a silent device makes
    * recv throw SocketTimeoutException.
    */
   public static int TIMEOUT = 30000; // milisegundos
   public static int HEADER_LEN = 3;
   
   /**
    * Sequence number sent as two digits (modulo 100). buildPack increments it and close resets it
    * to 0, and sendRecv closes after each exchange, so a pack built after a completed exchange
    * carries "00".
    */
   protected int packIndex;
   protected InetAddress hostIP;
   /**
    * A new socket per exchange. sendRecv's cleanup checks for null because open can fail on the
    * first call before any socket exists.
    */
   protected Socket socket;
  
   public PrimmeSF(JSONObject config) {
      super(config);
      packIndex = 0;
      hostIP = null;
   }

   /**
    * Maps the status token (index 2) of a split reply to a message, and callers treat exactly "OK"
    * (code 0) as success. A null array or one with fewer than three tokens gives the
    * corrupted-communication text, and an unlisted code gives the not-found text. Example:
    * {"00","RH","13"} gives the checksum-error message.
    */
   public static final String getError(String[] data) {
      if(data==null || data.length<3)
         return "Comunicação corrompida.";

      switch(Integer.parseInt( data[2] )) {
         case 0  : return "OK";
         case 1  : return "Não há dados";
         case 10 : return "Comando desconhecido";
         case 11 : return "Tamanho do pacote é inválido";
         case 12 : return "Parâmetros informados são inválidos";
         case 13 : return "Erro de checksum";
         case 14 : return "Tamanho dos parâmetros são inválidos";
         case 15 : return "Número da mensagem é inválido";
         case 16 : return "Start Byte é inválido";
         case 17 : return "Erro para receber pacote";
         case 20 : return "Não há empregador cadastrado";
         case 21 : return "Não há usuários cadastrados";
         case 22 : return "Usuário não cadastrado";
         case 23 : return "Usuário já cadastrado";
         case 24 : return "Limite de cadastro de usuários atingido";
         case 25 : return "Equipamento não possui biometria";
         case 26 : return "Index biométrico não encontrado";
         case 27 : return "Limite de cadastro de digitais atingido";
         case 28 : return "Equipamento não possui eventos";
         case 29 : return "Erro na manipulação de biometrias";
         case 30 : return "Documento do empregador é inválido";
         case 31 : return "Tipo do documento do empregador é inválido";
         case 32 : return "Nome do empregador é invalido";
         case 33 : return "Tipo de operação do usuário é inválida";
         case 34 : return "Pis do empregado é inválido";
         case 35 : return "Cei do empregador é inválido";
         case 36 : return "Referencia do empregado é inválido";
         case 37 : return "Endereço do empregador é inválido";
         case 40 : return "Memória está cheia";
         case 41 : return "Erro ao gravar dados na Memória";
         case 42 : return "Erro ao ler dados da Memória";
         case 43 : return "Erro ao gravar dados na Memória";
         case 44 : return "Erro ao ler dados da Memória";
         case 45 : return "Erro ao ler dados da biometria";
         case 46 : return "Digital já cadastrada";

         case 50 : return "Erro desconhecido";
         case 61 : return "Matrícula já existe";
         case 62 : return "Pis já existe";
         case 63 : return "Opção inválida";
         case 64 : return "Matrícula não existe";
         case 65 : return "PIS não existe";



         case 100 : return "Comando desconhecido";
         case 101 : return "Erro de checksum";
         case 102 : return "Start Byte é inválido";
         case 103 : return "Parâmetros informados são inválidos";
         case 104 : return "Tamanho dos parâmetros são inválidos";
         case 105 : return "Comando informado é inválido";
         case 106 : return "Data hora do comando é inválida";
         case 107 : return "Evento é inválido";
         case 108 : return "Tamanho do evento é inválido";
         case 109 : return "Código de inserção é inválido";
         case 110 : return "Parâmetros excedem o limite";
         case 111 : return "Índice inválido";
         case 112 : return "Erro ao inicializar o SD Card";
         case 113 : return "Erro ao detectar o SD Card";
         case 114 : return "Erro ao montar SD Card";
         case 115 : return "Não há espaço na Memória";
         case 116 : return "Erro ao obter informações sobre o SD Card";
         case 117 : return "Erro ao abrir arquivo Memória";
         case 118 : return "Erro ao gravar dados na Memória";
         case 119 : return "Erro ao ler dados da Memória";
         case 120 : return "Erro ao setar posição";
         case 121 : return "Erro ao sincronizar";

         default: return "Codigo de erro não encontrado.";
      }
   }

   public void open() throws IOException, SocketTimeoutException, UnknownHostException {
      hostIP = InetAddress.getByName( ip );

      InetSocketAddress serverAddress = new InetSocketAddress(hostIP, Integer.parseInt(port));
      socket = new Socket();
      // setSoTimeout bounds each blocking read in recv, separately from the connect timeout just
      // used.
      socket.connect(serverAddress, TIMEOUT);
      socket.setSoTimeout(TIMEOUT);
   }

   public void close() throws IOException {
      socket.close();
      packIndex = 0;
   }

   public void send(byte[] pack) throws IOException {
      DataOutputStream dos = new DataOutputStream( socket.getOutputStream() );

      // Log
      verboseDEBUG("Pack Request ---------------->");
      verboseDEBUG(hexlog(pack));

      dos.write(pack, 0, pack.length);
   }

   /**
    * Reads one reply frame and returns only its body, without start byte, length, checksum or end
    * byte, so callers get the '+'-separated text. Returns null if the stream ends early; open must
    * have run first.
    */
   public byte[] recv() throws IOException {
      int bytesRead;
      DataInputStream dis = new DataInputStream( socket.getInputStream() );
      byte[] header = new byte[HEADER_LEN];
      // A frame may arrive in several TCP segments, so reading goes on until all bytes are in; only
      // a stream that ends first gives a short count, and then null.
      bytesRead = dis.readNBytes(header, 0, HEADER_LEN);

      if(bytesRead<HEADER_LEN)
         return null;

      // Little-endian, the same layout buildPack writes: header bytes 0x02 0x0A 0x00 give 10 body
      // bytes, and 0x00 0x01 would give 256.
      int dataLen = Byte.toUnsignedInt(header[1]) + 256 * Byte.toUnsignedInt(header[2]);
      byte[] data = new byte[dataLen];
      bytesRead = dis.readNBytes(data, 0, dataLen);

      if(bytesRead<dataLen)
         return null;

      // Log
      verboseDEBUG("Response Data <---------------");
      verboseDEBUG(hexlog(data));

      dis.readByte(); // Checksum (not used)
      dis.readByte(); // ENDBYTE
      return data;
   }

   /**
    * Returns every reply token, with the payload from index 3 on. It returns null on an I/O
    * failure, a short or missing reply, or a non-zero status, after logging the reason, so callers
    * only need to test for null.
    */
   public String[] sendRecv(byte[] pack) {
      try
      {
         open();
         send(pack);
         byte[] data = recv();
         close();

         String[] res = getHenryData(data);
         String msgErr = getError(res);

         if(!msgErr.equals("OK")) {
            verboseERROR(msgErr);
            return null;
         } else  {
            // Debug
            for(int i=3; i<res.length; i++)
               verboseDEBUG("-->"+ res[i]+"<--");
            return res;
         }

      }
      catch (UnknownHostException e) { verboseERROR(e.getMessage());
      } catch (SocketTimeoutException ex) { verboseERROR(ex.getMessage());
        verboseERROR("Falha comunicação");
      } catch (IOException ex) {verboseERROR(ex.getMessage());
        verboseERROR("Falha comunicação");
      }
      // Reached only after an exception; closes the socket field (which also resets packIndex) and
      // ignores a second failure.
      try { if(socket!=null) close(); } catch (IOException e) {}
      return null;
   }

   /**
    * Returns null if cmd is null or shorter than 2 characters; only its first two characters are
    * sent.
    */
   protected byte[] buildPack(String cmd, byte[] data) {

      if(cmd==null || cmd.length()<2)
         return null;

      // packIndex 7 gives "07", and 123 gives "23".
      String sindex = String.format("%02d", packIndex%100);
      int dataLen = 0;

      // The extra byte is the '+' before the data. With null data no separator is sent, while an
      // empty array still sends a lone '+'.
      if(data!=null)
         dataLen = 1 + data.length;

      // 11 fixed bytes (start, two length bytes, two index digits, '+', two command bytes, '+',
      // "00") plus data, checksum and end byte. With no data the frame is 13 bytes.
      int packLen = 11 + dataLen + 1 + 1;
      byte[] pack = new byte[packLen];
      int pos = 0;
      pack[pos++] = STARTBYTE;
      // Counts the body only: 13 - 5 = 8 for a bare command, the text "00+RH+00".
      pack[pos++] = (byte) ((packLen-5) & 0xFF);        // LSB
      pack[pos++] = (byte) (((packLen-5)>> 8) & 0xFF);  // MSB
      pack[pos++] = sindex.getBytes()[0];
      pack[pos++] = sindex.getBytes()[1];
      pack[pos++] = '+';
      pack[pos++] = cmd.getBytes()[0];
      pack[pos++] = cmd.getBytes()[1];
      pack[pos++] = '+';
      pack[pos++] = '0';
      pack[pos++] = '0';

      if(data!=null) {
         pack[pos++] = '+';
         System.arraycopy(data, 0, pack, pos, data.length);
      }

      // Checksum
      byte checksum = pack[1];
      // XOR of the length bytes and the whole body, from pack[1] to the byte before the checksum;
      // the start byte is left out.
      for(int i=2; i<packLen-2; i++)
         checksum = (byte) (checksum ^ pack[i]);

      pack[packLen-2] = checksum;
      pack[packLen-1] = ENDBYTE;

      packIndex++;
      return pack;
   }

   /**
    * Decodes with the platform default charset; fewer than three tokens means no status token, so
    * the result is null.
    */
   protected String[] getHenryData(byte[] pack) {
      if(pack==null)
         return null;

      String res = new String(pack);
      String tk[] = res.split("\\+");

      if(tk.length<3)
         return null;

      return tk;
   }

   // Sobrescrita de metodos basicos --------------------
   @Override
   public void getInfo(JSONObject conf) {

      // Joined with ']' into "NR_FAB]LEITOR_CARTAO]...]MODELO"; the reply lists "key[value"
      // entries, also separated by ']'.
      String configs[] = {"NR_FAB", "LEITOR_CARTAO", "LEITOR_BIOMETRIA","VERSAO_PRODUTO", "VERSAO_PROTOCOLO", "MODELO"};
      String msg = configs[0];
      for(int k=1; k<configs.length; k++)
         msg += "]" + configs[k];

      byte[] pack = buildPack("RC", msg.getBytes());
      String[] res = sendRecv(pack);

      if(res==null)
         return;

      String field[] = res[3].split("\\]");

      for(String e: field) {
         // Entries without '[' are skipped; values are stored as strings.
         String f[] =  e.split("\\[");
         if(f.length > 1)
            conf.put(f[0], f[1]);
      }
   }

   @Override
   public Date getTime() {
      byte[] pack = buildPack("RH", null);
      String[] res = sendRecv(pack);

      if(res==null)
         return null;

      try {
         // Two-digit year; the text is parsed in the host's default time zone.
         SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
         return sdf.parse(res[3]);
      }
      catch (ParseException e) {
         verboseERROR(e.getMessage());
      }

      return null;
   }

   @Override
   public boolean setTime(int timediff) {

      // Same layout getTime parses. Each hour is 3600000 ms, so timediff -3 subtracts 10800000 ms.
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
      // The host clock shifted by timediff hours is sent. The two trailing all-zero dates are sent
      // as fixed fields.
      String msg = sdf.format(new Date(new Date().getTime() + 3600000L*timediff)) + "]00/00/00]00/00/00";
      byte[] pack = buildPack("EH", msg.getBytes());
      String[] res = sendRecv(pack);

      if(res==null)
         return false;
      else
         return true;
   }
    
   
   @Override
   public int getEvents(JSONArray offs) {
      
      int nsr = getNsr();
      // The clock numbers its records from 1.
      if(nsr < 1) 
         nsr = 1;
     
      String msg; 
      // For example, nsr 120 gives the body "N]50]120".
      msg = String.format("N]50]%d", nsr);
      byte[] pack = buildPack("RR", msg.getBytes());
      String[] res = sendRecv(pack);

      if(res==null) {        
         return -1;
      }

      // Each reply line is an AFD record, read as Hexa2 reads them.
      return res.length > 3 ? Hexa2.readEvents(res[3], offs) : 0;
   }

   @Override
   public JSONArray getUsers() {
      byte[] pack = buildPack("RU", "1000]0".getBytes());
      String[] res = sendRecv(pack);

      if(res==null)
         return null;

      return null;
   }

   /** Each exchange opens its own connection, so the driver itself is the context. */
   @Override
   public Object openContext() { return this; }
   @Override
   public void closeContext(Object ctx) {}
   
   /**
    * EU with Hexa2's user record, op "I" inserts and "E" deletes. Returns 0, the code of a record
    * that cannot be built, 500 without an OK reply, or the clock's status for the user (its text:
    * getError).
    */
   protected int sendUser(JSONObject juser, String op) {
      // One-element array through which Hexa2.buildUser hands back an error code when it returns
      // null.
      int ret[] = {0};
      String data;
      try {
         data = Hexa2.buildUser(juser, ret);
      } catch (NumberFormatException e) {
         // A NumberFormatException from Hexa2.buildUser is reported as an invalid parameter
         // instead of propagating.
         return IFPONTO_config.PARAMETRO_INVALIDO;
      }
      if(data==null)
         return ret[0];
      String[] res = sendRecv(buildPack("EU", ("1+" + op + "[" + data).getBytes()));
      if(res==null)
         return IFPONTO_config.ERRO_COMUNICACAO;
      // The user's status follows the record number: "1+NN".
      String[] st = {res[0], res[1], res.length > 4 ? res[4].trim() : "0"};
      String msgErr = getError(st);
      if(msgErr.equals("OK"))
         return 0;
      verboseERROR(msgErr);
      // Returns the clock's own code: a status of 23 returns 23.
      return Integer.parseInt(st[2]);
   }

   @Override
   public int updateUser(Object ctx, JSONObject juser) { return sendUser(juser, "I"); }
   @Override
   public int deleteUser(Object ctx, JSONObject juser) { return sendUser(juser, "E"); }

   /** Each suprema template as its own ED "D]card}1}finger{" and its bytes, as Hexa2 sends them. */
   @Override
   public int sendUserBio(Object ctx, JSONObject juser) {
      byte[][] temps = getTemplates((JSONArray)juser.get("templates"), "suprema");
      if(temps==null)
         return IFPONTO_config.BIO_NAO_ENCONTRADA;
      if(!juser.containsKey("cracha"))
         return IFPONTO_config.FALTA_PARAMETRO_CRACHA;
      for(int i=0; i<temps.length; i++) {
         // i is the position in temps, so the first template is sent as "D]<cracha>}1}0{" followed
         // by its raw bytes.
         byte[] query = Util.concatArrays(("D]" + juser.get("cracha") + "}1}" + i + "{").getBytes(), temps[i]);
         // Stops at the first failed template; templates sent before it are not removed here.
         if(sendRecv(buildPack("ED", query))==null)
            return IFPONTO_config.ERRO_INSERT_BIO;
      }
      return 0;
   }

   /** ED "E]card" for each card, as Hexa2; each result is only logged. */
   @Override
   public int deleteUserBio(Object ctx, JSONObject juser){
      // Nothing is sent unless nro_cartao is a JSONArray. Each element must be a JSONObject or the
      // cast throws ClassCastException.
      if(juser.get("nro_cartao") instanceof JSONArray)
         for(Object o : (JSONArray)juser.get("nro_cartao")) {
            Object nro = ((JSONObject)o).get("nro");
            if(nro!=null)
               verboseINFO((sendRecv(buildPack("ED", ("E]" + nro).getBytes()))==null
                  ? "Falha ao tentar excluir biometria: " : "Biometria excluida: ") + nro);
         }
      // Always 0, even when a deletion fails.
      return 0;
   }   
   @Override
   public int getUserBio(Object ctx, JSONObject juser){return 0;}    
    
}
