package com.quanetix.android.sync;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Progress and errors of a sync task. With a Handler, each progress report is also sent to it: what =
 * TEXT (obj = String) or PROGRESS (arg1 = done, arg2 = total).
 */
public class SyncStatus {

	public static final int TEXT = 0, PROGRESS = 1;
	private final Handler handler;
	private volatile boolean cancelRequested = false;
	private volatile String error = null;

	public SyncStatus() {
		this(null);
	}

	public SyncStatus(Handler handler) {
		this.handler = handler;
	}

	public void setText(String text) {
		Log.i("sync", text);
		send(TEXT, text, 0, 0);
	}

	public void setProg(int done, int total) {
		send(PROGRESS, null, done, total);
	}

	public void reportError(String message, boolean fatal) {
		Log.e("sync", message);
		if (fatal || error == null) {
			error = message;
		}
	}

	public String getError() {
		return error;
	}

	public boolean getCancelRequested() {
		return cancelRequested;
	}

	public void requestCancel() {
		cancelRequested = true;
	}

	private void send(int what, String text, int arg1, int arg2) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, arg1, arg2, text));
		}
	}
}
