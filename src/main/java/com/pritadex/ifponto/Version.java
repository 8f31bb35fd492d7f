package com.pritadex.ifponto;

/**
 * Versao do sistema. A revisao tambem e a versao do banco de dados: um banco novo
 * (criado por rep.sql) recebe esta revisao e so as mudancas posteriores a ela sao aplicadas.
 */
public class Version {
	private static final int MAJOR = 1;
	private static final int MINOR = 0;
	/** Revisao atual, nunca menor que a ultima revisao da tabela de mudancas do banco (2849). */
	private static final int REVISION = 2849;

	/**
	 * Mesmo numero que o ZK envia no cabecalho Server e em ServerVersion; mudar REVISION muda o
	 * que os equipamentos recebem.
	 */
	public static int getRevision() {
		return REVISION;
	}

	/** @return versao no formato "major.minor.revisao" (ex.: 1.0.2849). */
	public static String getText() {
		return MAJOR + "." + MINOR + "." + REVISION;
	}

	/** @return versao para exibicao (ex.: "1.0 (rev. 2849)"). */
	public static String getFormatedText() {
		return MAJOR + "." + MINOR + " (rev. " + REVISION + ")";
	}
}
