-- The template sync database that AppFolders.copySyncDbFromAssets copies from the asset
-- sync/Sync.db.zip: the tables SyncDatabase and the sync journals read and write, at schema
-- version 10 (SyncDatabase.SCHEMA_VERSION). Spatial metadata comes from InitSpatialMetadata; the
-- geometry columns, spatial indexes and extra SRIDs are added by SyncDatabase when it opens.
-- build/prepare.sh builds it with mod_spatialite.
SELECT load_extension('mod_spatialite');
SELECT InitSpatialMetadata(1);
CREATE TABLE db_info (property_name TEXT NOT NULL, property_value TEXT);
INSERT INTO db_info (property_name, property_value) VALUES ('schema_version', 10);
CREATE TABLE annotations (_id INTEGER PRIMARY KEY, id TEXT UNIQUE COLLATE NOCASE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, user_id TEXT, name TEXT NOT NULL, created_timestamp TEXT NOT NULL, modified_timestamp TEXT NOT NULL, type TEXT NOT NULL, geometry_point_properties TEXT, keywords TEXT, location BLOB, geometry BLOB, icon TEXT, color TEXT, address TEXT, phone_number TEXT, description TEXT, shared_with_team INTEGER NOT NULL DEFAULT 0, read_only INTEGER NOT NULL DEFAULT 0, snooze_until_timestamp TEXT, group_id TEXT, sync_status TEXT);
CREATE INDEX index_annotations_id_type ON annotations(id, type);
-- A row from the server (it carries the server's timestamp) inserted with a stored row's id
-- replaces it; the delete runs the spatial index triggers that a REPLACE conflict would skip.
CREATE TRIGGER annotations_replace_by_id BEFORE INSERT ON annotations WHEN NEW.timestamp IS NOT NULL BEGIN DELETE FROM annotations WHERE id = NEW.id; END;
-- A row that the app writes back under a stored row's id, as when a place or route moved or shared
-- to a group is, updates the stored row instead: the location, geometry, snooze and timestamp that
-- the app's copy lacks stay, and the change is marked for upload.
CREATE TRIGGER annotations_write_back BEFORE INSERT ON annotations WHEN NEW.timestamp IS NULL AND EXISTS (SELECT 1 FROM annotations WHERE id = NEW.id) BEGIN
UPDATE annotations SET local_change = IFNULL(local_change, 'updated'), sync_status = NULL, name = NEW.name, user_id = NEW.user_id, created_timestamp = NEW.created_timestamp, modified_timestamp = NEW.modified_timestamp, keywords = NEW.keywords, icon = NEW.icon, color = NEW.color, address = NEW.address, phone_number = NEW.phone_number, description = NEW.description, group_id = NEW.group_id, location = IFNULL(NEW.location, location), geometry = IFNULL(NEW.geometry, geometry), geometry_point_properties = IFNULL(NEW.geometry_point_properties, geometry_point_properties) WHERE id = NEW.id;
SELECT RAISE(IGNORE);
END;
CREATE TABLE collections (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, name TEXT NOT NULL, sync_status TEXT, group_id TEXT);
CREATE INDEX index_collections_name ON collections(name);
CREATE TABLE collection_annotations (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, collection_id TEXT NOT NULL, annotation_id TEXT COLLATE NOCASE NOT NULL, sync_status TEXT);
CREATE INDEX index_collection_annotations_collection_id ON collection_annotations(collection_id);
CREATE INDEX index_collection_annotations_annotation_id ON collection_annotations(annotation_id);
CREATE TABLE groups (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, group_name TEXT, group_description TEXT, group_type TEXT, created_timestamp TEXT, membership_status TEXT, sync_status TEXT);
CREATE TABLE trackers (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, name TEXT, user_id TEXT, created_timestamp TEXT, type TEXT, device_id TEXT, recording_route_id TEXT, sync_status TEXT, sos_timestamp TEXT, setting_reporting_interval TEXT, command_power_off INTEGER, setting_live_tracking_enabled INTEGER, live_tracking_active_until TEXT, mode TEXT);
CREATE TABLE tracking_locations (_id INTEGER PRIMARY KEY, id TEXT UNIQUE NOT NULL, local_change TEXT, sent_to_service INTEGER, timestamp TEXT, location BLOB, speed REAL, tracking_timestamp TEXT, sync_status TEXT, battery TEXT);
CREATE TABLE visible_annotations (annotation_id TEXT PRIMARY KEY);
