package geocoding;

import geo.GeoFeature;
import geometry.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeocodingParser {

    /**
     * Reads a GeoJSON FeatureCollection. A feature without properties gets an empty object; a
     * Point geometry becomes a GeoPoint of its longitude and latitude. Text that is not such JSON
     * throws JSONException.
     */
    public static GeocodingResult parse(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("features");
        List<GeoFeature> features = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject feature = array.getJSONObject(i);
            JSONObject properties = feature.optJSONObject("properties");
            JSONObject geometry = feature.optJSONObject("geometry");
            GeoPoint point = null;
            if (geometry != null && "Point".equals(geometry.optString("type"))) {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                point = new GeoPoint(coordinates.getDouble(0), coordinates.getDouble(1));
            }
            features.add(new GeoFeature(properties != null ? properties : new JSONObject(), point));
        }
        return new GeocodingResult(features);
    }
}
