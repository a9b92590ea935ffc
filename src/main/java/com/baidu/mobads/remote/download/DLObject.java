package com.baidu.mobads.remote.download;

/**
 * One app of the download manager page: its package, download URL, title, APK file name (name),
 * icon file, status (NONE, DOWNLOADING, CANCELED, DOWNLOADED, INSTALLED or DONE), group (0
 * downloading, 1 done, 2 recommended), progress in percent and download counters.
 */
public class DLObject {
	/**
	 * All string fields start as "" rather than null, so the getters return "" until a setter is
	 * called.
	 */
	private String pkg = "";
	private String url = "";
	private String title = "";
	private String name = "";
	private String iconPath = "";
	private String status = "";
	private String qk = "";
	private String description = "";
	/**
	 * The numeric fields start at 0 until set. Per the class comment, a groupId of 0 means the app
	 * is still downloading.
	 */
	private int adid;
	private int groupId;
	private int progress;
	private int dlCnt;
	private int dlWay;
	private long contentLength;

	public DLObject() {
	}

	/** A copy of every field, so later changes to the original can be told apart. */
	public DLObject(DLObject other) {
		// A null argument throws NullPointerException at this first field read.
		pkg = other.pkg;
		url = other.url;
		title = other.title;
		name = other.name;
		iconPath = other.iconPath;
		status = other.status;
		qk = other.qk;
		description = other.description;
		adid = other.adid;
		groupId = other.groupId;
		progress = other.progress;
		dlCnt = other.dlCnt;
		dlWay = other.dlWay;
		contentLength = other.contentLength;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getQk() {
		return qk;
	}

	public void setQk(String qk) {
		this.qk = qk;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAdid() {
		return adid;
	}

	public void setAdid(int adid) {
		this.adid = adid;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getDlCnt() {
		return dlCnt;
	}

	public void setDlCnt(int dlCnt) {
		this.dlCnt = dlCnt;
	}

	public int getDlWay() {
		return dlWay;
	}

	public void setDlWay(int dlWay) {
		this.dlWay = dlWay;
	}

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/** A summary without "&" or "=", as it may end up in a log query. */
	@Override
	public String toString() {
		// Only pkg, status, group, progress, adid, dlCnt, dlWay and title are shown. The url,
		// name, iconPath, qk, description and contentLength are left out.
		return "DLObject{pkg:" + pkg + ", status:" + status + ", group:" + groupId + ", progress:" + progress
				+ ", adid:" + adid + ", dlCnt:" + dlCnt + ", dlWay:" + dlWay + ", title:" + title + "}";
	}
}
