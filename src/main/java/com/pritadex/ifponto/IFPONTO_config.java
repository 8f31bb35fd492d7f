/*
 * Shared settings for the ponto module: the path of the ini file, the integer result codes that
 * device classes such as IDClass return, a list of identifier key names, and the default setting
 * values. getMsg turns a result code into its user-facing message.
 */
package com.pritadex.ifponto;

import java.util.HashMap;

public class IFPONTO_config {

	/**
	 * Not final, so it can be reassigned at run time.
	 */
	static public String filename = "conf/ifponto.ini";

	/**
	 * Codes are grouped by hundreds: 1xx input problems (10x invalid values, 11x bad lengths, 12x
	 * duplicates, 13x missing fields and login), 140 bad command, 2xx limits reached, 3xx not
	 * found, 400 incompatible biometrics, 5xx communication, 6xx insert failures, 7xx delete, 8xx
	 * JSON, 900 device not suspended, and 1000 upward for collection, processing, internal and
	 * module states.
	 */
	static public final int OK=0;
	static public final int PARAMETRO_INVALIDO=100;
	static public final int NOME_INVALIDO=101;
	static public final int CRACHA_INVALIDO=102;
	static public final int PIS_INVALIDO=103;
	static public final int TAMANHO_PARAMETRO_INVALIDO=110;
	static public final int TAMANHO_NOME_INVALIDO=111;
	static public final int TAMANHO_CRACHA_INVALIDO=112;
	static public final int TAMANHO_PIS_INVALIDO=113;
	static public final int PARAMETRO_REPETIDO=120;
	static public final int PIS_REPETIDO=121;
	static public final int CRACHA_REPETIDO=122;
	static public final int FALTA_PARAMETRO=130;
	static public final int FALTA_PARAMETRO_NOME=131;
	static public final int FALTA_PARAMETRO_CRACHA=132;
	static public final int FALTA_PARAMETRO_PIS=133;
	static public final int FALTA_PARAMETRO_BIO=134;
	static public final int ERRO_LOGIN_SENHA=135;
	static public final int COMANDO_INVALIDO=140;
	static public final int LIMITE_ATINGIDO=200;
	static public final int LIMITE_USUARIOS_ATINGIDO=201;
	static public final int LIMITE_BIO_ATINGIDO=202;
	static public final int NAO_ENCONTRADO=300;
	static public final int USUARIO_NAO_ENCONTRADO=301;
	static public final int BIO_NAO_ENCONTRADA=302;
	static public final int FACE_NAO_ENCONTRADA=303;
	static public final int BIO_INCOMPATIVEL=400;
	static public final int ERRO_COMUNICACAO=500;
	static public final int ERRO_INSERT=600;
	static public final int ERRO_INSERT_CRACHA=601;
	static public final int ERRO_INSERT_NOME=602;
	static public final int ERRO_INSERT_PIS=603;
	static public final int ERRO_INSERT_BIO=604;
	static public final int ERRO_INSERT_USER=605;
	static public final int ERRO_INSERT_REGRAS_ACESSO=606;
	static public final int ERRO_INSERT_FACE=607;
	static public final int ERRO_DELETE=700;
	static public final int JSON_INVALIDO=800;
	static public final int RELOGIO_NAO_SUSPENSO=900;
	static public final int ERRO_COLETA=1000;
	static public final int ERRO_COLETA_EVENTOS=1100;
	static public final int ERRO_GET_USERS=1200;
	static public final int ERRO_GET_BIO=1300;
	static public final int EM_PROCESSAMENTO=1400;
	static public final int ERRO_INTERNO=1500;
	static public final int ERRO_JAVA_INIT=1600;
	static public final int MODULO_HABILITADO=1700;
	static public final int MODULO_NAO_HABILITADO=1701;
	static public final int CONEXAO_FECHADA=1800;

	/**
	 * Six key names grouped as identifiers; nothing in this class reads the array.
	 */
	static public final String[] IDs={"id", "pis", "cracha", "matricula", "codigo", "code" };

	/**
	 * Builds a new map on every call, so a caller can change its copy freely. Every value is a
	 * string, numeric ones included, so QTD_SEND_USERS comes back as "30" and must be parsed by
	 * the reader.
	 */
	public static HashMap<String,String> getParams(){
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("VERBOSITY","4");
		params.put("ATIVO","1");
		params.put("MODO","0");
		params.put("SYNCTIME","1");
		params.put("QTD_SEND_USERS","30");
		params.put("QTD_OFF_FILES","50");
		params.put("CLIENTID","");
		params.put("CHAVE","");
		params.put("READERS","");
		params.put("CENTRALIZADORES","");
		params.put("TIMEDIFF","");
		params.put("ID","");
		params.put("WEBHOST","webhost.example");
		params.put("WEBPORT","443");
		params.put("SIIN_PATH","siin_equipamentos.php");
		params.put("ONLINE","online.php");
		params.put("LOOP","50");
		params.put("PATH_LOG","log");
		params.put("DB","conf/ifponto.db");
		params.put("ZK_PORT","8088");
		params.put("PASS","0");
		params.put("OPTIONS","0");
		params.put("PIS_DEFAULT","");
		return params;
	}

	/**
	 * Maps a result code to its message. Any value without a case, FACE_NAO_ENCONTRADA or a
	 * negative number for example, returns the generic "Erro".
	 */
	public static String getMsg( int res )
	{
		switch( res ){
			case OK: return "Ok";
			case PARAMETRO_INVALIDO: return "Parametros invalidos";
			case NOME_INVALIDO: return "Nome invalido";
			case CRACHA_INVALIDO: return "Cracha invalido";
			case PIS_INVALIDO: return "PIS invalido";
			case TAMANHO_PARAMETRO_INVALIDO: return "Tamanho de parametro invalido";
			case TAMANHO_NOME_INVALIDO: return "Tamanho de nome invalido";
			case TAMANHO_CRACHA_INVALIDO: return "Tamanho de cracha invalido";
			case TAMANHO_PIS_INVALIDO: return "Tamanho de PIS invalido";
			case PARAMETRO_REPETIDO: return "Parametro repetido na lista";
			case PIS_REPETIDO: return "PIS repetido na lista";
			case CRACHA_REPETIDO: return "Cracha repetido na lista";
			case FALTA_PARAMETRO: return "Falta parametro";
			case FALTA_PARAMETRO_NOME: return "Falta parametro 'Nome'";
			case FALTA_PARAMETRO_CRACHA: return "Falta parametro 'Cracha'";
			case FALTA_PARAMETRO_PIS: return "Falta parametro 'PIS'";
			case FALTA_PARAMETRO_BIO: return "Falta parametro da biometria (dedo1, dedo2, vendor ou template)";
			case ERRO_LOGIN_SENHA: return "login / senha invalidos";
			case COMANDO_INVALIDO: return "Comando invalido";
			case LIMITE_ATINGIDO: return "Limite de cadastros atingido";
			case LIMITE_USUARIOS_ATINGIDO: return "Limite de cadastro de usuarios atingido";
			case LIMITE_BIO_ATINGIDO: return "Limite de cadastro de biometrias atingido";
			case NAO_ENCONTRADO: return "Cadastro nao encontrado";
			case USUARIO_NAO_ENCONTRADO: return "Usuario nao encontrado";
			case BIO_NAO_ENCONTRADA: return "Biometria nao encontrada";
			case BIO_INCOMPATIVEL: return "Biometria incompativel";
			case ERRO_COMUNICACAO: return "Erro comunicacao";
			case ERRO_INSERT_CRACHA: return "Falha ao tentar cadastrar cracha";
			case ERRO_INSERT_NOME: return "Falha ao tentar cadastrar nome";
			case ERRO_INSERT_PIS: return "Falha ao tentar cadastrar pis";
			case ERRO_INSERT_BIO: return "Falha ao tentar inserir biometria";
			case ERRO_INSERT_USER: return "Falha ao tentar inserir usuario";
			case ERRO_INSERT_REGRAS_ACESSO: return "Falha ao tentar inserir regras de acesso";
			case ERRO_INSERT_FACE: return "Falha ao tentar inserir face";
			case ERRO_INSERT: return "Falha ao tentar inserir";
			case ERRO_DELETE: return "Falha ao tentar excluir";
			case JSON_INVALIDO: return "Json invalido";
			case RELOGIO_NAO_SUSPENSO: return "O equipamento precisa estar suspenso para executar esse comando";
			case ERRO_COLETA: return "Erro ao tentar coletar";
			case ERRO_COLETA_EVENTOS: return "Erro ao tentar coletar eventos";
			case ERRO_GET_USERS: return "Erro ao tentar coletar usuarios";
			case ERRO_GET_BIO: return "Erro ao tentar coletar biometrias";
			case EM_PROCESSAMENTO: return "Dados em processamento";
			case ERRO_INTERNO: return "Erro interno";
			case ERRO_JAVA_INIT: return "Falha ao tentar iniciar JAVA";
			case MODULO_HABILITADO: return "Modulo habilitado";
			case MODULO_NAO_HABILITADO: return "Modulo nao habilitado";
			case CONEXAO_FECHADA: return "Conex\u00e3o fechada";
			default: return "Erro";
		}
	}
}
