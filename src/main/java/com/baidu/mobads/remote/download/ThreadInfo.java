package com.baidu.mobads.remote.download;

/**
 * One download thread's share of a file, as a row of download_info: the byte range it fetches
 * and how many of those bytes are done.
 */
public class ThreadInfo {
	private final int threadId;
	private final int startPos;
	private final int endPos;
	private final int completeSize;
	private final String url;

	public ThreadInfo(int threadId, int startPos, int endPos, int completeSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public String getUrl() {
		return url;
	}
}
