/*
 * Records what a client reports so tests can wait for it: each message as type name, a space and
 * body, each connect failure as CONNECT_FAILED and the exception; read and write failures are
 * dropped.
 */
package com.lanlevio;

import com.lanlevio.monitor.IStringMessagesMonitor;
import com.lanlevio.protocol.MessagesType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A monitor for tests: keeps "TYPE body" of each message. */
public class RecordingMonitor implements IStringMessagesMonitor {
	/**
	 * Copy-on-write, so client threads can append while a test thread scans the list.
	 */
	public final List<String> got = new CopyOnWriteArrayList<>();

	@Override
	public void handler(String id, MessagesType type, String msg) {
		got.add(type + " " + msg);
	}

	@Override
	public void connectFailed(Throwable e) {
		got.add("CONNECT_FAILED " + e);
	}

	@Override
	public void writeFailed(String id, Throwable e) {
	}

	@Override
	public void readFailed(String id, Throwable e) {
	}
}
