/*
 * Gives its subclasses message routing and calls by name. sendMessage hands a message to each
 * non-null observer, but only when its level is within the verbosity, which the args constructor
 * may read from the args. As an Observer, a Producer prints each message it receives as one line:
 * the sender's simple class name, the level, the code and the text, separated by "|". newObject
 * builds any class by name from the args. callStringMethod calls one of the object's own public
 * methods from text arguments, and concurrentCall does the same on a new thread.
 */
package com.pritadex.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Base of every class that reports messages: they go to its observers when their level is within
 * the verbosity (args "verbosity" or "VERBOSITY").
 */
public abstract class Producer extends Verbosity implements Observer {
	public static Object androidContext = null;
	/**
	 * addObserver replaces this array and never changes it in place, so a sendMessage loop already
	 * running keeps the array it started with.
	 */
	public Observer[] observers = new Observer[0];

	public Producer(Observer obs) {
		if (obs != null)
			addObserver(obs);
	}

	public Producer(long[] ctx, String[] args) {
		// The lowercase key is checked first. If the value cannot be parsed, a line goes to stderr
		// and the inherited verbosity stays.
		String v = Util.getValueFromArgs(args, "verbosity");
		if (v == null)
			v = Util.getValueFromArgs(args, "VERBOSITY");
		if (v != null) {
			try {
				verbosity = Integer.parseInt(v.trim());
			} catch (NumberFormatException nfe) {
				System.err.println("verbosity invalida: " + v);
			}
		}
	}

	public static void setAndroidContext(Object ctx) {
		androidContext = ctx;
	}

	public synchronized void addObserver(Observer obs) {
		// Duplicates are not filtered here; Device.startLoop checks for them itself.
		Observer[] obss = new Observer[observers.length + 1];
		System.arraycopy(observers, 0, obss, 0, observers.length);
		obss[observers.length] = obs;
		observers = obss;
	}

	public void sendMessage(int level, String msg) {
		sendMessage(level, msg, 0);
	}

	public void sendMessage(int level, String msg, int code) {
		// For example, with verbosity 3, levels 1 to 3 are delivered and levels 4 and 5 are
		// dropped.
		if (level > verbosity)
			return;
		for (Observer obs : observers) {
			if (obs != null)
				obs.onMessage(this, level, msg, code);
		}
	}

	@Override
	protected void verbose(int level, String msg) {
		sendMessage(level, msg);
	}

	@Override
	public void onMessage(Producer prod, int level, String msg) {
		onMessage(prod, level, msg, 0);
	}

	@Override
	public void onMessage(Producer prod, int level, String msg, int code) {
		println((prod == null ? "" : prod.getClass().getSimpleName()) + "|" + level + "|" + code + "|" + msg);
	}

	/**
	 * Builds the class named by the "class" pair through its (long[], String[]) constructor, else
	 * through a constructor that also takes a listener, with none. Null on failure.
	 */
	public static Object newObject(long[] ctx, String[] args) {
		String name = Util.getValueFromArgs(args, "class");
		try {
			Class<?> clz = Class.forName(name);
			try {
				return clz.getConstructor(long[].class, String[].class).newInstance(ctx, args);
			} catch (NoSuchMethodException nsme) {
				// A class whose only constructor is (long[], String[], listener), such as a
				// Scanner subclass, gets a null listener here.
				for (Constructor<?> c : clz.getConstructors()) {
					Class<?>[] tps = c.getParameterTypes();
					if (tps.length == 3 && tps[0] == long[].class && tps[1] == String[].class)
						return c.newInstance(ctx, args, null);
				}
				// Rethrowing when no constructor fits sends the failure to the catch below, which
				// prints it and returns null.
				throw nsme;
			}
		} catch (Exception e) {
			System.err.println("Falha ao criar '" + name + "': " + e);
			return null;
		}
	}

	private static Object parseArg(Class<?> tp, String val) throws Exception {
		if (tp == String.class)
			return val;
		if (tp == int.class || tp == Integer.class)
			return Integer.parseInt(val);
		if (tp == long.class || tp == Long.class)
			return Long.parseLong(val);
		if (tp == boolean.class || tp == Boolean.class)
			return Boolean.parseBoolean(val);
		if (tp == JSONArray.class || tp == JSONObject.class)
			return tp.cast(new JSONParser().parse(val));
		throw new IllegalArgumentException(tp.getName());
	}

	private static boolean typeMatches(Class<?> tp, String name) {
		return tp.getSimpleName().equalsIgnoreCase(name)
			|| (tp == int.class && name.equalsIgnoreCase("Integer"));
	}

	/**
	 * args: ["method", name, TYPE1, VALUE1, ...]; calls the public method of that name whose
	 * parameter types match and returns its result as text, null for void.
	 */
	public String callStringMethod(String[] args) throws NoSuchMethodException {
		String name = Util.getValueFromArgs(args, "method");
		// For example, {"method", "init", "int", "0"} gives n = 1, with the type at index 2 and
		// the value at index 3; an odd trailing element is ignored.
		int n = (args.length - 2) / 2;
		for (Method m : getClass().getMethods()) {
			Class<?>[] tps = m.getParameterTypes();
			// The first method in getMethods order that matches wins, and that order is not
			// specified.
			if (!m.getName().equals(name) || tps.length != n)
				continue;
			boolean match = true;
			for (int k = 0; k < n && match; k++)
				match = typeMatches(tps[k], args[2 + 2 * k]);
			if (!match)
				continue;
			try {
				Object[] vals = new Object[n];
				for (int k = 0; k < n; k++)
					vals[k] = parseArg(tps[k], args[3 + 2 * k]);
				Object ret = m.invoke(this, vals);
				// A void method gives null, and so does a failure below.
				return ret == null ? null : ret.toString();
			} catch (Exception e) {
				sendMessage(2, "Falha ao executar " + name + ": " + e);
				return null;
			}
		}
		// The message names the tried signature, for example "pkg.Cls.init(int)".
		StringBuilder sb = new StringBuilder(getClass().getName() + "." + name + "(");
		for (int k = 0; k < n; k++)
			sb.append(k > 0 ? ", " : "").append(args[2 + 2 * k]);
		throw new NoSuchMethodException(sb.append(")").toString());
	}

	/** Runs callStringMethod on a new thread and hands its result to the listener. */
	public <T> Thread concurrentCall(final T ctx, final ConcurrentListener<T> cl, final String[] args) {
		Thread th = new Thread() {
			@Override
			public void run() {
				String ret = null;
				try {
					ret = callStringMethod(args);
				} catch (NoSuchMethodException nsme) {
					sendMessage(2, nsme.getMessage());
				}
				// When no method matched, the listener still gets a null result.
				if (cl != null)
					cl.onResult(ctx, ret);
			}
		};
		th.start();
		return th;
	}
}
