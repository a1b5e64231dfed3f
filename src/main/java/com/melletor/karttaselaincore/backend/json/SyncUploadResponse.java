package com.melletor.karttaselaincore.backend.json;

/**
 * Upload slot for a sync file: its id and the URL the file is sent to.
 */
public class SyncUploadResponse
{
	public String sync_upload_id;
	public String sync_upload_url;
}
