package com.garrorel.utils;

public interface RequestCompleteListener {
	/** data is the destination path on OK, otherwise the error description. */
	void onRequestComplete(String data, DownloadResult result);
}
