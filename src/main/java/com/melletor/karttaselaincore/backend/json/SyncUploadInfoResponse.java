package com.melletor.karttaselaincore.backend.json;

/**
 * State of a sync upload. result is the name of a BackendResult constant.
 */
public class SyncUploadInfoResponse
{
	public String sync_upload_id;
	public String result;
}
