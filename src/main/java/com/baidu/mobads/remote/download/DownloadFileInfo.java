package com.baidu.mobads.remote.download;

/**
 * Size and downloaded bytes of one file, as the download threads' rows add them up.
 */
public class DownloadFileInfo {
	/**
	 * Byte counts are int, so they cannot exceed Integer.MAX_VALUE.
	 */
	private final int fileSize;
	private final int completeSize;
	private final String url;

	public DownloadFileInfo(int fileSize, int completeSize, String url) {
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.url = url;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getCompleteSize() {
		return completeSize;
	}

	public String getUrl() {
		return url;
	}
}
