/*
 * Talks to an access-control terminal over its HTTP CGI interface to carry out the DeviceExtended
 * operations: clock, user cards, face templates and access events. Every request goes through
 * exec, which POSTs to /cgi-bin/<path>?<query>, and each query string is built by chaining
 * addItemUri calls. Line-based replies such as records[0].Field=value become JSON objects in
 * respToJson, which can rename fields and recode time, status and direction values. The two
 * private iterators are run by Util.jsonIter and fill holders passed in by updateUser and
 * sendUserBio. Updates, deletes and template uploads first look up the card record by user code
 * through getUserByCod.
 */
package com.pritadex.ifponto

import com.pritadex.utils.IfaceJSONIter
import com.pritadex.utils.Util
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date

/**
 * Device state such as ip, config and lastTimeStamp comes from DeviceExtended; this class keeps no
 * fields of its own, so each call stands alone.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_CHANGED_VALUE")
class Dahua(c : JSONObject?) : DeviceExtended<Any>(c)
{
	/**
	 * Collects card fields for updateUser from the entries of a user's nro_cartao array.
	 */
	private class UpdateUserCardIter : IfaceJSONIter()
	{
		/**
		 * Entries with a situacao key are skipped. Every other entry appends nro, hrinicio and
		 * hrfim to the first ArrayList in pars, so two cards give six values. Values are stored as
		 * they are, and updateUser casts them to String.
		 */
		override fun iter(o: Any?, pars: Array<out Any>?)
		{
			lateinit var jcard : JSONObject
			lateinit var refs : ArrayList<Any>

			if (o is JSONObject)
			{
				if (o.containsKey("situacao")) return
				jcard = o
			}

			if (pars != null)
			{
				for (i in pars)
				{
					if (i is ArrayList<*>)
					{
						refs = i as ArrayList<Any>
						break
					}
				}
			}

			if (jcard.containsKey("nro"))
			{
				refs.add(jcard["nro"] ?: "")
			}
			else refs.add("")
			if (jcard.containsKey("hrinicio"))
			{
				refs.add(jcard["hrinicio"] ?: "")
			}
			else refs.add("")
			if (jcard.containsKey("hrfim"))
			{
				refs.add(jcard["hrfim"] ?: "")
			}
			else refs.add("")
		}
	}

	private class SendUserBioIter : IfaceJSONIter()
	{
		/**
		 * pars must hold exactly the target JSONObject and then the user ID string. The call ends
		 * without writing on a third parameter, a non-JSONObject entry, an entry with situacao, or
		 * a missing or non-string template. Each usable template overwrites UserInfo and BioMetric
		 * in the target, so the last usable one is sent.
		 */
		override fun iter(o: Any?, pars: Array<out Any>?)
		{
			lateinit var jtmpl : JSONObject
			lateinit var refs : JSONObject
			lateinit var userID : String

			if (o is JSONObject)
			{
				if (o.containsKey("situacao")) return
				jtmpl = o
			}
			else return

			if (pars != null)
			{
				var upars = 0
				for (i in pars)
				{
					when (upars++)
					{
						0 -> refs = i as JSONObject
						1 -> userID = i as String
						else -> return
					}
				}
			}
			else return

			var templateStr = ""

			if (jtmpl.containsKey("template"))
			{
				if ((jtmpl["template"] == null) || (jtmpl["template"] !is String)) return
				val t = jtmpl["template"] as String
				// The template text's bytes, in the platform default charset, are Base64-encoded;
				// for example "ab" becomes "YWI=".
				templateStr = Base64.getEncoder().encodeToString(t.toByteArray())
			}
			else return

			val usermap = HashMap<String, Any>()
			val userinfo = HashMap<String, Any>()

			// The user record is fixed apart from the ID: name and UserId both equal the user ID,
			// and it has no cards, entry authority and a constant validity window.
			userinfo["GroupID"] = "1007"
			userinfo["GroupName"] = "Users"
			userinfo["Name"] = "$userID"
			userinfo["UserId"] = "$userID"

			val jacpw = JSONObject()
			jacpw["Type"] = "1"
			val acpw : JSONArray? = null
			val acardno : JSONArray? = null
			val jaccard = JSONObject()

			jaccard["Count"] = 0
			jaccard["CardNo"] = acardno
			jaccard["Status"] = acpw

			val accessControl = HashMap<String, Any>()
			accessControl["Password"] = jacpw
			accessControl["Card"] = jaccard
			userinfo["AccessControl"] = accessControl

			userinfo["Authority"] = "Authorize_Entry"
			userinfo["UseTime"] = 0
			val valid = HashMap<String, Any>()
			valid["Enable"] = "true"
			valid["BeginTime"] = "2000-01-01 00:00:00"
			valid["EndTime"] = "2037-12-31 23:59:59"
			userinfo["Valid"] = valid
			userinfo["Value"] = 0

			val template = HashMap<String, Any>()
			template["Template"] = templateStr
			// The resulting body pairs UserInfo with BioMetric.AccessControl.Template, which holds
			// the Base64 string.
			usermap["AccessControl"] = template

			refs["UserInfo"] = userinfo
			refs["BioMetric"] = usermap
		}
	}

	/**
	 * Appends "&name=value". The URI constructor with scheme http quotes characters that are
	 * illegal in a URI, so a space becomes %20, and substring(5) drops the leading "http:". For
	 * example, ("action=find", "name", "AccessControlCard") gives
	 * "action=find&name=AccessControlCard".
	 */
	fun addItemUri(uri: String, name: String, value: String) : String
	{
		var muri = uri
		muri += try
		{
			val aux : URI = URI("http", "${name}=${value}", null)
			val urlEnc = aux.toString().substring(5)
			"&$urlEnc"
		}
		catch (e: URISyntaxException) {}
		return muri
	}

	/**
	 * Turns lines such as records[0].CardNo=123 into one JSONObject per record index, appended to
	 * json. If names is given, it holds pattern/replacement pairs that are applied to the whole
	 * reply first; after that, only keys listed in names are kept.
	 */
	fun respToJson(json: JSONArray, res: String, names: Array<String>?)
	{
		var result = res
		if (names != null)
		{
			for (i in 0 until names.size step 2)
				result = Regex(names[i]).replace(result, names[i + 1])
		}

		val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
		// Util.sendPOST joins the reply's lines with "\n", whatever the platform's line separator
		val lines = Regex("\r?\n").split(result)
		var i = 0
		var obj = JSONObject()
		var lastIndex = 0

		while (i < lines.size)
		{
			obj = JSONObject()
			while (i < lines.size)
			{
				val elem = Regex("\\.").split(lines[i])

				// Lines without a dot, such as a count line, carry no field.
				if (elem.size < 2)
				{
					i++
					continue
				}

				val indexStr = elem[0].substring(elem[0].indexOf("[") + 1, elem[0].indexOf("]"))
				val index = indexStr.toInt()
				val aux = Regex("=").split(elem[1])
				val key = aux[0]

				if (names != null)
				{
					if (!names.contains(key))
					{
						i++
						continue
					}
				}

				var value = ""
				if (aux.size > 1) value = aux[1]

				// datahora holds epoch seconds; multiplying by 1000 gives milliseconds, which are
				// formatted in the local time zone.
				if (key == "datahora")
				{
					val epoch : Long = value.toLong() * 1000
					val dt = Date()
					dt.time = epoch
					value = fmt.format(dt)
				}

				if (key == "auth")
				{
					// A status of 0 maps to B and any other status maps to L.
					value = if (value == "0") "B" else "L"
				}

				if (key == "sentido")
				{
					value = if (value == "Entry") "E"
						else if (value == "Exit") "S"
						else "I"
				}

				// A new index ends the current object without advancing i, so the same line is
				// parsed again as the first field of the next record. For example, records[0].A=1,
				// records[0].B=2, records[1].A=3 yields {A:1,B:2} and then {A:3}.
				if (index != lastIndex)
				{
					lastIndex = index
					break
				}

				obj[key] = value
				i++
			}
			// Empty objects are dropped, for example when a record's first line starts with a
			// different index.
			if (!obj.isEmpty()) json.add(obj)
		}
	}

	override fun getInfo(jinfo: JSONObject?) { return }

	/**
	 * The text after the first "=" is parsed with single-letter fields, which accept unpadded
	 * numbers. Any parse failure or short reply gives null.
	 */
	override fun getTime() : Date?
	{
		val res = exec("global.cgi", "action=getCurrentTime",null) ?: return null
		val out = res.split("=")
		if (out.size < 2) return null
		try
		{
			return SimpleDateFormat("yyyy-M-d H:m:s").parse(out[1])
		}
		catch (e: Exception) {}
		return null
	}

	/**
	 * diff is not used; the host's current local time is sent. Any non-null reply counts as
	 * success.
	 */
	override fun setTime(diff: Int): Boolean
	{
		var uri = "action=setCurrentTime"
		val time = SimpleDateFormat("yyyy-M-d H:m:s").format(Date())
		uri = addItemUri(uri, "time", time)
		exec("global.cgi", uri,null) ?: return false
		return true
	}

	/**
	 * Lists every card record with the device's own field names, or returns null if the request
	 * fails.
	 */
	override fun getUsers() : JSONArray?
	{
		var uri = "action=find"
		uri = addItemUri(uri, "name", "AccessControlCard")
		val res = exec("recordFinder.cgi", uri,null) ?: return null
		val jusers = JSONArray()
		respToJson(jusers, res, null)
		return jusers
	}

	override fun getUserBio(ctx: Any?, juser: JSONObject?): Int { return OK }

	/**
	 * user and pass come from config, with "" when absent. A json argument is sent as an
	 * application/json body; otherwise the request has no body and is typed text/plain.
	 * IOException and ClassCastException are logged and become null, which every caller treats as
	 * failure.
	 */
	protected fun exec(path: String, action: String, json: String?): String?
	{
		try
		{
			val user = config["user"]?.toString() ?: ""
			val pass = config["pass"]?.toString() ?: ""
			val url = URL("http://" + ip + "/cgi-bin/" + path + "?" + action)
			var data : ByteArray? = null
			var type = "text/plain"

			if (json != null)
			{
				data = json.toByteArray()
				type = "application/json"
			}
			return Util.sendPOST(this@Dahua, url, data, type, null, user, pass)
		}
		catch (ioe: IOException)
		{
			verboseWARN(ioe.message)
			return null
		}
		catch (cce: ClassCastException)
		{
			verboseWARN(cce.message)
			return null
		}
	}

	/**
	 * Finds card records whose UserID equals codigo. The result is empty when the request fails or
	 * nothing matches.
	 */
	fun getUserByCod(codigo: String): JSONArray
	{
		val juser = JSONArray()
		var uri = "action=find"
		uri = addItemUri(uri, "name", "AccessControlCard")
		uri = addItemUri(uri, "condition.UserID", codigo)
		val res = exec("recordFinder.cgi", uri,null) ?: return juser
		respToJson(juser, res, null)
		return juser
	}

	override fun getEvents(offs: JSONArray): Int
	{
		var maxBuffSize = "50"
		// QTD_OFF_FILES in config overrides the default of 50 records per query.
		if (config.containsKey("QTD_OFF_FILES")) maxBuffSize = config["QTD_OFF_FILES"].toString()

		var start = lastTimeStamp.toString()
		// Time bounds are sent as epoch seconds: a 13-digit millisecond value keeps only its first
		// 10 digits.
		if (start.length > 10) start = start.substring(0, 10)
		val end = Date().time.toString().substring(0, 10)
		var uri = "action=find"
		uri = addItemUri(uri, "name", "AccessControlCardRec")
		uri = addItemUri(uri, "StartTime", start)
		uri = addItemUri(uri, "EndTime", end)
		uri = addItemUri(uri, "count", maxBuffSize)
		val res = exec("recordFinder.cgi", uri,null) ?: return 0

		// Each pair maps a device field name to a local key, and respToJson keeps and converts
		// those local keys.
		val names = arrayOf("CardNo", "cracha",
			"UserID", "codigo",
			"Status", "auth",
			"Type", "sentido",
			"CreateTime", "datahora",
			"RecNo", "nsr")
		respToJson(offs, res, names)

		// The result is the nsr (RecNo) of the last record, or 0 when nothing was parsed or the
		// request failed.
		var nsr = 0
		if (offs.size > 0)
			nsr = (offs[offs.size - 1] as JSONObject).get("nsr").toString().toInt()

		return nsr
	}

	override fun openContext(): String { return "" }

	override fun closeContext(ctx: Any?) { return }

	/**
	 * Requires non-null nome and codigo and a non-empty number on the first card. Otherwise it
	 * returns FALTA_PARAMETRO or FALTA_PARAMETRO_CRACHA before any request.
	 */
	override fun updateUser(ctx: Any?, juser: JSONObject): Int
	{
		val cardIter = UpdateUserCardIter()
		val keys = arrayOf("nome", "codigo")
		lateinit var codigo : String

		for (key in keys)
		{
			if (!juser.containsKey(key)) return FALTA_PARAMETRO
			if (juser[key] == null) return FALTA_PARAMETRO
		}

		val refs : ArrayList<Any> = ArrayList()
		val pars = arrayOf(refs)

		if (juser.containsKey("nro_cartao"))
			if (juser["nro_cartao"] != null)
				Util.jsonIter(juser["nro_cartao"] as JSONArray, cardIter, pars, null)

		// The iterator appends each card's nro, hrinicio and hrfim in that order, "" for an absent
		// one: the first card gives the first three; without a card the badge is missing.
		if (refs.size < 3) return FALTA_PARAMETRO_CRACHA
		val cracha = refs[0] as String
		val hrinicio = refs[1] as String
		val hrfim = refs[2] as String
		codigo = juser["codigo"].toString()

		var uri = "action=insert"
		uri = addItemUri(uri, "name", "AccessControlCard")
		uri = addItemUri(uri, "CardName", juser["nome"].toString())
		uri = addItemUri(uri, "UserID", codigo)
		uri = addItemUri(uri, "CardStatus","0")

		if (cracha.length == 0) return FALTA_PARAMETRO_CRACHA
		uri = addItemUri(uri, "CardNo", cracha)

		// Validity bounds are sent only when the card supplies them.
		if (hrinicio.length != 0) uri = addItemUri(uri, "ValidDateStart", hrinicio)
		if (hrfim.length != 0) uri = addItemUri(uri, "ValidDateEnd", hrfim)

		var res = exec("recordUpdater.cgi", uri,null)
		if (res == null)
		{
			// Insert failed: the card may already exist, so retry as an update of its record
			val userList = getUserByCod(codigo)
			if (userList.isEmpty()) return IFPONTO_config.ERRO_INSERT_USER
			val user = userList[0] as JSONObject
			if (!user.containsKey("RecNo") || (user["RecNo"] == null)) return IFPONTO_config.ERRO_INSERT_USER
			val recno = user["RecNo"].toString()
			// The replace turns action=insert into action=update, and recno targets the record
			// found for codigo.
			uri = uri.replace("insert", "update")
			uri = addItemUri(uri, "recno", recno)
			res = exec("recordUpdater.cgi", uri,null)
		}

		if (res == null) return IFPONTO_config.ERRO_INSERT_USER

		return OK
	}

	/**
	 * Removes the first card record matching codigo by its RecNo. It returns ERRO_DELETE when
	 * there is no match, no RecNo, or the request fails.
	 */
	override fun deleteUser(ctx: Any?, juser: JSONObject): Int
	{
		if (!juser.containsKey("codigo") || (juser["codigo"] == null)) return FALTA_PARAMETRO

		val codigo = juser["codigo"].toString()
		val userList = getUserByCod(codigo)
		if (userList.isEmpty()) return ERRO_DELETE
		val findUser = userList[0] as JSONObject
		if (!findUser.containsKey("RecNo") || (findUser["RecNo"] == null))
		{
			verboseWARN("finduser = $findUser")
			return ERRO_DELETE
		}
		val recno = findUser["RecNo"].toString()
		var uri = "action=remove"
		uri = addItemUri(uri, "name", "AccessControlCard")
		uri = addItemUri(uri, "recno", recno)
		exec("recordUpdater.cgi", uri,null) ?: return ERRO_DELETE

		return OK
	}

	/**
	 * Requires codigo, a templates array and an existing card record. The record's UserID, not
	 * codigo, goes into the payload.
	 */
	override fun sendUserBio(ctx: Any?, juser: JSONObject): Int
	{
		val iter = SendUserBioIter()

		if (!juser.containsKey("codigo") || (juser["codigo"] == null)) return FALTA_PARAMETRO
		if (!juser.containsKey("templates") || (juser["templates"] !is JSONArray)) return BIO_NAO_ENCONTRADA
		val codigo = juser["codigo"].toString()
		val userList = getUserByCod(codigo)
		if (userList.isEmpty()) return ERRO_INSERT_BIO
		val findUser = userList[0] as JSONObject
		if (!findUser.containsKey("UserID") || (findUser["UserID"] == null)) return ERRO_INSERT_BIO
		if (juser.containsKey("tipo"))
		{
			// A delete request is forwarded, yet the method still reports BIO_NAO_ENCONTRADA instead
			// of the delete result.
			if (juser["tipo"] == "excluir")
			{
				deleteUserBio(ctx, juser)
				return BIO_NAO_ENCONTRADA
			}
		}
		val reg = JSONObject()
		val userID = findUser["UserID"].toString()
		val pars = arrayOf<Any>(reg, userID)
		Util.jsonIter(juser["templates"] as JSONArray, iter, pars, null)
		// An empty reg means no template was usable.
		if (reg.size < 1) return BIO_NAO_ENCONTRADA
		var uri = "action=add"
		var res = exec("FaceInfoManager.cgi", uri,reg.toString())
		// If add fails, the same body is sent again as an update.
		if (res == null)
		{
			uri = "action=update"
			res = exec("FaceInfoManager.cgi", uri,reg.toString())
		}
		if (res == null) return ERRO_INSERT_BIO
		return OK
	}

	/**
	 * Removes face data by the UserID of the first card record matching codigo.
	 */
	override fun deleteUserBio(ctx: Any?, juser: JSONObject): Int
	{
		if (!juser.containsKey("codigo") || (juser["codigo"] == null)) return FALTA_PARAMETRO

		val codigo = juser["codigo"].toString()
		val userList = getUserByCod(codigo)
		if (userList.isEmpty()) return ERRO_DELETE
		val findUser = userList[0] as JSONObject

		if (!findUser.containsKey("UserID") || (findUser["UserID"] == null)) return ERRO_DELETE

		val userID = findUser["UserID"].toString()
		var uri = "action=remove"
		uri = addItemUri(uri, "UserID", userID)
		exec("FaceInfoManager.cgi", uri, null) ?: return ERRO_DELETE
		return OK
	}
}
