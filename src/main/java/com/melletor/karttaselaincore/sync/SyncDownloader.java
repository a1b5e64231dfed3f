/*
 * Runs the first step of a sync and writes server-sent rows into the local sync tables. download
 * sends a SyncRequest; a settings answer is parsed at once, while a journal answer only yields a
 * download id that is stored for SyncDataDownloader to use later. parseSyncData decodes a message,
 * turns each public field into JSON with Gson and hands arrays whose snake-cased field name is a
 * known table to insertRows. insertRows builds one INSERT OR REPLACE per row from the row's keys,
 * skips rows with pending local changes and deletes rows flagged deleted.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import model.RowSyncStatus;
import app.core.SettingsStore;
import app.sync.SyncDatabase;
import com.melletor.karttaselaincore.backend.BackendResult;
import com.mapboxlegacy.mapboxsdk.geometry.LatLng;
import database.StatementBuilder;
import app.util.Checks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jsqlite.Stmt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDownloader {
	private static final String TAG = "SyncDownloader";
	
	public static String SETTINGS_TYPE = "settings";
	public static String JOURNAL_TYPE = "journal";
	
	/**
	 * Set by download to SETTINGS_TYPE or JOURNAL_TYPE; stays null if download returns early.
	 */
	private String syncType;
	/**
	 * Set only for settings syncs; journal data is parsed later by SyncDataDownloader.
	 */
	private Bundle bundle;

	/**
	 * Inserts an underscore before each uppercase letter and lowercases it, e.g. "syncMethod"
	 * becomes "sync_method"; a leading capital gives a leading underscore, so "Id" becomes "_id".
	 * Maps JSON keys and field names to column and table names.
	 */
	private static String toSnakeCase(String text) {
		String snakeCased = "";
		
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			snakeCased += Character.isUpperCase(c) ? "_" + Character.toLowerCase(c) : c;
		}
		
		return snakeCased;
	}
	
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the ids of rows that carried a string "id" column; ids are collected while the
     * statement is built, so rows later skipped as locally edited, or deleted, are still listed.
     */
    private static ArrayList<String> insertRows(Context context, String tableName, JSONArray rows) {
		ArrayList<String> updatedRows = new ArrayList<String>();
		
			// Keys whose snake-cased form is not in this list are ignored in every pass.
			List<String> columns = SyncHelper.getTableColumns(tableName);
            String syncMethod = null;

		    for (int i = 0; i < rows.length(); i++) {
		    try {
		    	JSONObject row = rows.getJSONObject(i);
				
			    StringBuilder sb1 = new StringBuilder();
			    StringBuilder sb2 = new StringBuilder();
			    StringBuilder sb3 = new StringBuilder();
				
			    sb1.append("INSERT OR REPLACE INTO " + tableName + " (");
                // First pass only looks for sync_method; the value "append" makes geometry and
                // point properties extend the stored route instead of replacing it.
                Iterator keysToCopyIterator = row.keys();
                while(keysToCopyIterator.hasNext()) {
                    String key = (String) keysToCopyIterator.next();
                    Object value = row.get(key);
                    key = toSnakeCase(key);
                    if (key.equals("sync_method")) {
                        syncMethod = (String)value;
                        break;
                    }
                }

                // Second pass builds the column list (sb2) and placeholders (sb3); e.g. keys id,
                // name and geometry give "(id,name,geometry) VALUES (?,?,GeomFromWKB(?, 4326))".
                Iterator<?> keys = row.keys();
                String id = null;
				
			    boolean delete = false;
			    while (keys.hasNext()) {
			    	String key = (String)keys.next();

		    		// A true "deleted" flag marks the row for deletion, and that key itself is not
		    		// added as a column.
		    		if (key.equals("deleted")) {
		    			if (row.getBoolean("deleted")) {
		    				delete = true;
		    				continue;
		    			}
				    }

		    		Object value = row.get(key);
					
				    key = toSnakeCase(key);
					
				    if (key == null || !columns.contains(key)) {
				    	continue;
				    }
				    
				    if (value instanceof String) {
				    	if (key.equals("id")) {
				    		id = (String)value;
				    		updatedRows.add(id);
				    	}
				    	if (sb2.length() > 0) {
				    		sb2.append(",");
				    		sb3.append(",");
				    	}
				    	sb2.append(key);
				    	sb3.append("?");
				    }
				    else if (value instanceof Boolean) {
				    	if (sb2.length() > 0) {
				    		sb2.append(",");
				    		sb3.append(",");
				    	}
				    	sb2.append(key);
				    	sb3.append("?");
				    }
				    else if (value instanceof Double) {
				    	if (sb2.length() > 0) {
				    		sb2.append(",");
				    		sb3.append(",");
				    	}
				    	sb2.append(key);
				    	sb3.append("?");
				    }
				    else if (value instanceof JSONArray) {
				    	if (sb2.length() > 0) {
				    		sb2.append(",");
				    		sb3.append(",");
				    	}
				    	sb2.append(key);
				    	// Array values hold WKB bytes, turned into a geometry with SRID 4326 (WGS
				    	// 84).
				    	sb3.append("GeomFromWKB(?, 4326)");
				    }
				    else {
				    	// Such a key gets no placeholder, and the binding pass binds nothing for
				    	// it either, so placeholders and bound values stay aligned.
				    	Log.w(TAG, "Unexpected type for " + tableName + "." + key);
				    }
			    }
			    
			    sb1.append(sb2.toString());
			    sb1.append(") VALUES (");
			    sb1.append(sb3.toString());
			    sb1.append(")");
				
			    // Deletion uses the id found in this row; no insert is attempted.
			    if (delete) {
				    StatementBuilder sb = new StatementBuilder(SyncHelper.getDatabase());
				    sb.appendString("DELETE FROM " + tableName + " WHERE id = ?", id);
				    sb.executeUpdate();
			    }
			    else if (sb2.length() > 0 && !TextUtils.isEmpty(syncMethod)) {
	    			try {
	    				// Rows with a pending local change keep the local version; the continue
	    				// moves on to the next row.
	    				if (isRowEdited(tableName, id)) {
	    					Log.d(TAG, "Skipped edited row in " + tableName);
	    					continue;
	    				}
	    				
	    				Stmt insert = SyncHelper.getDatabase().prepare(sb1.toString());
	    				try {
				    
	    				int index = 1;
					    // Binding pass walks the same JSONObject keys in the same order as the
					    // column pass, so index n matches the nth placeholder.
					    keys = row.keys();
					    while (keys.hasNext()) {
					    	String key = (String)keys.next();
					    	Object value = row.get(key);
							
					    	key = toSnakeCase(key);
							
					    	if (key == null || !columns.contains(key)) {
					    		continue;
					    	}
					    
					    	if (value instanceof String) {
                                // Incoming properties are a JSON array of arrays; each inner array
                                // is appended to the first array of the stored properties, and the
                                // whole stored structure is written back.
                                if ("append".equals(syncMethod) && key.equals("geometry_point_properties")) {
                                    JSONArray props = new JSONArray((String) value);
                                    JSONArray routePointProps = SyncDatabase.getInstance(context).getRoutePointProperties(id);
                                    JSONArray storedProps = routePointProps.getJSONArray(0);

                                    for (int j = 0; j < props.length(); j++)
                                        storedProps.put(props.getJSONArray(j));

                                    value = routePointProps.toString();
                                }

					    		insert.bind(index++, (String)value);
					    	}
					    	else if (value instanceof Boolean) {
					    		// Booleans are stored as 1 or 0.
					    		insert.bind(index++, ((Boolean)value) ? 1 : 0);
					    	}
						    else if (value instanceof Double) {
						    	insert.bind(index++, (Double)value);
						    }
						    else if (value instanceof JSONArray) {
                                JSONArray json = (JSONArray)value;
                                // Each array number becomes one byte; a value such as 200 is
                                // stored as the byte -56, the same bit pattern.
                                byte[] blob = new byte[json.length()];

                                for (int j = 0; j < json.length(); j++) {
                                    blob[j] = (byte)json.getInt(j);
                                }

                                // In append mode the incoming points are added to the stored route
                                // one at a time, and the route's resulting WKB is bound instead of
                                // the incoming bytes.
                                if ("append".equals(syncMethod) && key.equals("geometry")) {
                                    ArrayList<LatLng> route = SyncDatabase.getInstance(context).getRouteCoordinates(blob);

                                    for (LatLng location : route) {
                                        SyncDatabase.getInstance(context).appendRoutePoint(id, location);
                                    }

                                    insert.bind(index++, SyncDatabase.getInstance(context).getRouteWkb(id));
                                } else {
                                    insert.bind(index++, blob);
                                }
						    }
					    }

					    insert.step();
	    				}
	    				finally {
	    					// Runs even if binding or stepping throws, so the prepared statement
	    					// is released before the next row.
	    					insert.close();
	    				}

					    Log.d(TAG, "Insert into " + tableName);
				    }
				    catch (jsqlite.Exception e) {
						Log.e(TAG, "Failed to insert to " + tableName);
						e.printStackTrace();
				    }
			    }
		    }
		    catch (org.json.JSONException e) {
			    // Only this row is skipped; the rows after it are still applied.
			    Log.w(TAG, "Error processing sync JSON data: " + tableName);
		    }
		}

        if (!updatedRows.isEmpty())
            Log.d(TAG, "Updated " + updatedRows.size() + " rows in table " + tableName);
		
		return updatedRows;
	}
	
	/**
	 * Returns true when a row with this id has a non-null local_change and a sync_status other
	 * than download. SELECT EXISTS yields a single row holding 0 or 1, which is read as the
	 * answer.
	 */
	private static boolean isRowEdited(String tableName, String id) throws jsqlite.Exception {
		Stmt stmt = SyncHelper.getDatabase().prepare("SELECT EXISTS(SELECT 1 FROM " + tableName + " WHERE id = ? AND local_change IS NOT NULL " +
	    		"AND sync_status != '" + RowSyncStatus.download.name() + "' LIMIT 1)");
		stmt.bind(1, id);
		
		boolean exists = stmt.step();
		
		if (!exists) {
			stmt.close();
			return false;
		}
		
		int exists2 = stmt.column_int(0);
		stmt.close();
		
		if (exists2 == 1) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Decodes rawData with SyncHelper and walks the public fields of the resulting object; an
	 * undecodable message gives an empty bundle. The bundle maps each table key to the ids written
	 * by insertRows.
	 */
	public static Bundle parseSyncData(Context context, byte[] rawData) {
		Object message = SyncHelper.decodeBytes(rawData);
		
		Bundle bundle = new Bundle();
		
		if (message != null) {
	        Field[] fields = message.getClass().getDeclaredFields();
        	for (Field f : fields) {
        		if (!Modifier.isPublic(f.getModifiers()))
        			continue;
        		try {
        			Object value = f.get(message);
        			String key = toSnakeCase(f.getName());
        			
        			ArrayList<String> rows = null;

                    // Each field is serialized to JSON so that arrays of row objects can be
                    // handled with org.json.
                    String json = new com.google.gson.Gson().toJson(value);

        			// This field holds core settings and is stored whole rather than as table
        			// rows.
        			if (key.equals("kscoresettings")) {
        				SettingsStore.updateCoreSettings(context, json);
        			} else {
        				try {
        					JSONArray rows2 = new JSONArray(json);
							// Empty arrays and names that are not sync tables are skipped.
							if (rows2.length() > 0 && SyncHelper.getTableNames().contains(key)) {
								rows = insertRows(context, key, rows2);
							}
        				} catch (JSONException e) {
							// Not every field of the message holds an array, so this is only informative
        					Log.w(TAG, "Not an JSON array: " + key);
        				}
        			}
        			if (rows != null && !rows.isEmpty()) {
        				bundle.putStringArrayList(key, rows);
        			}
        		} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
        		
        	}
		}
		return bundle;
	}
	
	/**
	 * Returns null when the request returned null, the request's own non-success result, Failed
	 * for an unknown sync type, or Success. The stored download id is cleared first, so a download
	 * id from an earlier sync no longer matches.
	 */
	public BackendResult download(Context context, boolean settingsOnly) {
		Log.d(TAG, "Performing sync download. Settings only: " + settingsOnly);
		SettingsStore.setSyncDownloadId(context, null);
		
        SyncRequest request = new SyncRequest(settingsOnly);
        BackendResult performResult = request.perform(context);
        
        if (performResult == null) {
        	return null;
        }
        else if (!performResult.equals(BackendResult.Success)) {
        	Log.d(TAG, "Sync failed : " + performResult.toString());
        	return performResult;
        }
        
        if (request.getSyncType().equals(SETTINGS_TYPE)) {
        	Log.d(TAG, "Continue settings sync.");
        	
        	syncType = SETTINGS_TYPE;
            
            // Settings data arrives in the response body, so it is applied immediately.
            bundle = parseSyncData(context, request.getResponseBody());
    		if (bundle == null) {
    			return BackendResult.Failed;
    		}
        }
        else if (request.getSyncType().equals(JOURNAL_TYPE)) {
        	syncType = JOURNAL_TYPE;

        	// For journals the body is not applied here; the stored id lets
        	// SyncDataDownloader.downloadSyncData accept a download with the same id.
        	Checks.storeDownloadId(request.getDownloadId());
        	
        	SettingsStore.setSyncDownloadId(context, request.getDownloadId());
        	
        	Log.d(TAG, "Received ID for sync download: " + request.getDownloadId());
        }
        else {
        	return BackendResult.Failed;
        }

        return BackendResult.Success;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getSyncType() {
		return syncType;
	}
}
