/*
 * Outcome of a FileDownloader request: success, a non-200 HTTP status, or an I/O failure.
 */
package com.garrorel.utils;

public enum DownloadResult {
	OK, HTTP_ERROR, IO_ERROR
}
