-- The features database that the backend stand-in serves at features/download (ServiceRoutes), as
-- FeatureDatabase reads it: the features table (location a point, geometry a route's lines, both
-- in SRID 4326) and features_info with its updated date. The spatial metadata holds the two SRIDs
-- that its queries transform between (4326 and 3067). build/prepare.sh builds it with
-- mod_spatialite into features_1.db, zipped; 1 is the server_version of the layer list's
-- feature categories (ServiceRoutes.featuresCategory).
SELECT load_extension('mod_spatialite');
SELECT InitSpatialMetadata(1, 'NONE');
SELECT InsertEpsgSrid(4326);
SELECT InsertEpsgSrid(3067);
CREATE TABLE features (id TEXT PRIMARY KEY, provider TEXT, provider_type_code INTEGER, type TEXT NOT NULL, name TEXT, type_name TEXT, additional_info TEXT, location BLOB, geometry BLOB);
CREATE TABLE features_info (property_name TEXT NOT NULL, property_value TEXT);
INSERT INTO features_info VALUES ('updated_date', '2026-12-01');
-- Lean-tos and huts (category laavut: 2211, 2212) and a hiking trail (retkeilyreitit: 4111)
-- in Helsinki, within the stand-in map's first view (60.17 N, 24.94 E, zoom 10).
INSERT INTO features VALUES ('standin-2211-1', 'standin', 2211, 'point', 'Keskuspuiston laavu', 'Laavu', 'Tulentekopaikka ja puuvaja.', GeomFromText('POINT(24.9251 60.2153)', 4326), NULL);
INSERT INTO features VALUES ('standin-2211-2', 'standin', 2211, 'point', 'Lammassaaren laavu', 'Laavu', NULL, GeomFromText('POINT(24.9870 60.1965)', 4326), NULL);
INSERT INTO features VALUES ('standin-2212-1', 'standin', 2212, 'point', 'Pornaistenniemen kota', 'Kota', NULL, GeomFromText('POINT(25.0190 60.2060)', 4326), NULL);
INSERT INTO features VALUES ('standin-4111-1', 'standin', 4111, 'route', 'Keskuspuiston kierros', 'Retkeilyreitti', 'Merkitty reitti, 7 km.', GeomFromText('POINT(24.9300 60.1900)', 4326),
    GeomFromText('MULTILINESTRING((24.9300 60.1900, 24.9200 60.2200, 24.9300 60.2400))', 4326));
