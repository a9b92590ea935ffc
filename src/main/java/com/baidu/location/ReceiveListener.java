package com.baidu.location;

/**
 * Hears the answer to one location request: from the engine, its encoded query (null when nothing
 * could be built or nothing changed); from LocationClient, the location server's JSON reply.
 */
public interface ReceiveListener {
	void onReceive(String content);
}
