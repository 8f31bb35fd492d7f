package com.pritadex.ifponto;

import com.pritadex.utils.Observer;

/**
 * Receives the state of the SIIN sync loop. Plain Java types: Kotlin implementers may take
 * the Strings as nullable or not (key and notify can be null).
 */
public interface SIINListener extends Observer {
	void onStart();
	void onStop();
	void onIdle();
	void onSynchronized();
	void onFail(String message);
	void onEnable(String key);
	/**
	 * progressTotal is 8 during a sync pass and 60 while idling; a null notify asks to keep the
	 * previous text.
	 */
	void onProgress(int progressTotal, int progressPos, String notify);
}
