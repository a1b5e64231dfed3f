package com.melletor.karttaselaincore.backend.json;

/**
 * Where a prepared sync download can be fetched from.
 */
public class SyncDownloadInfoResponse
{
	public String sync_download_id;
	public String sync_download_type;
	public String sync_download_url;
}
