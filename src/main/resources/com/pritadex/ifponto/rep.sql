-- Schema base do banco (revisao Version.getRevision(), inclui as colunas das revisoes 2709 a 2849).
-- Cada comando termina com ponto e virgula e nenhum texto o contem (ConnectDBAndroid separa por ele).
CREATE TABLE equipamento (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	codigo_ifponto INTEGER NOT NULL UNIQUE,
	numero INTEGER,
	nsr INTEGER DEFAULT 0,
	siin_nsr INTEGER NOT NULL DEFAULT 0,
	modelo TEXT,
	nome TEXT,
	ip TEXT,
	porta TEXT,
	login TEXT DEFAULT '',
	senha TEXT DEFAULT '',
	config TEXT NOT NULL DEFAULT '',
	status TEXT NOT NULL DEFAULT '',
	timediff INTEGER NOT NULL DEFAULT 0,
	ativo BOOLEAN NOT NULL DEFAULT 1,
	dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE pessoa (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	codigo_ifponto INTEGER NOT NULL UNIQUE,
	nome TEXT,
	pis INTEGER,
	id_ifponto TEXT,
	verificar_biometria INTEGER DEFAULT 1,
	login TEXT,
	senha TEXT,
	dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE pessoa_equipamento (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	equipamento_id INTEGER NOT NULL REFERENCES equipamento(id),
	pessoa_id INTEGER NOT NULL REFERENCES pessoa(id),
	codigo_ifponto INTEGER,
	operacao TEXT,
	situacao INTEGER NOT NULL DEFAULT 1,
	sincronizado BOOLEAN NOT NULL DEFAULT 0,
	descricao TEXT NOT NULL DEFAULT '',
	dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	UNIQUE (equipamento_id, pessoa_id)
);
CREATE TABLE cartao (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	pessoa_id INTEGER REFERENCES pessoa(id),
	numero TEXT NOT NULL UNIQUE,
	tipo TEXT,
	tecnologia TEXT,
	hrinicio TEXT,
	hrfim TEXT,
	liberador INTEGER DEFAULT 0,
	ativo INTEGER DEFAULT 1,
	json TEXT,
	dtupdated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE biometria (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	pessoa_id INTEGER REFERENCES pessoa(id),
	template TEXT,
	vendor TEXT,
	encode TEXT,
	json TEXT,
	sincronizado BOOLEAN NOT NULL DEFAULT 0
);
CREATE TABLE evento (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	pessoa_id INTEGER REFERENCES pessoa(id),
	equipamento_id INTEGER NOT NULL REFERENCES equipamento(id),
	nsr INTEGER DEFAULT 0,
	afd TEXT,
	tipo_afd INTEGER DEFAULT 3,
	datahora TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
	descricao TEXT,
	codigo INTEGER NULL,
	sincronizado BOOLEAN NOT NULL DEFAULT 0
);
