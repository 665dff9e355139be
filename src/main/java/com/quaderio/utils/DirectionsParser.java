/*
 * Turns a directions JSON response into lists of string maps, one list per route. For each leg it
 * adds a distance map and a duration map holding the display text, then one lat/lng map for every
 * point decoded from each step's encoded polyline. Callers tell the entries apart only by their
 * keys. decodePolyline does the point decoding.
 */
package com.quaderio.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsParser {

    /**
     * Any exception stops parsing and returns the routes completed so far. A route that fails part
     * way is dropped, because it is added only after all its legs are read. An empty or missing
     * routes array gives an empty list.
     */
    public List<List<HashMap<String,String>>> parseDirections (JSONObject j) {

        List<List<HashMap<String, String>>> routes         = new ArrayList<List<HashMap<String, String>>>();

        JSONArray RoutesList                               = null;
        JSONArray LegList                                  = null;
        JSONObject Distance                                = null;
        JSONObject Duration                                = null;
        JSONArray StepList                                 = null;

        HashMap<String, String> D                          = null;
        HashMap<String, String> T                          = null;
        HashMap<String, String> Starting                   = null;

        List<LatLng> list                                  = null;
        JSONObject Steppoly                                = null;
        List<HashMap<String, String>> Genral               = null;

        try {
            RoutesList = j.getJSONArray("routes");

            for (int i = 0 ; i < RoutesList.length() ; i++){
                LegList = ((JSONObject) RoutesList.get(i)).getJSONArray("legs");

                Genral = new ArrayList<HashMap<String, String>>();

                for (int j1 = 0 ; j1 < LegList.length() ; j1++)
                {
                    Distance = ((JSONObject) LegList.get(j1)).getJSONObject("distance");
                    D = new HashMap<String, String>();
                    // Only the display text is kept; no numeric distance or duration is read.
                    D.put("distance", Distance.getString("text"));

                    Duration = ((JSONObject) LegList.get(j1)).getJSONObject("duration");
                    T = new HashMap<String, String>();
                    T.put("duration", Duration.getString("text"));

                    Genral.add(D);
                    Genral.add(T);

                    StepList = ((JSONObject) LegList.get(j1)).getJSONArray("steps");

                    for (int j2 = 0 ; j2 < StepList.length() ; j2++){
                        Steppoly = (JSONObject) ((JSONObject) StepList.get(j2)).get("polyline");
                        String line = (String) Steppoly.get("points");
                        list = decodePolyline(line);
                        for (int k=0 ; k<list.size() ; k++){
                            Starting = new HashMap<String, String>();
                            Starting.put("lat", Double.toString(list.get(k).latitude));
                            Starting.put("lng", Double.toString(list.get(k).longitude));
                            Genral.add(Starting);
                        }
                    }
                }
                routes.add(Genral);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
        }
        return routes;
    }
    /**
     * Each coordinate is stored as a delta from the previous point, split into 5-bit chunks. Each
     * chunk is written as a character offset by 63, and bit 0x20 marks that more chunks follow.
     * Latitude and longitude alternate, and the running totals divided by 1E5 give degrees.
     */
    private List<LatLng> decodePolyline( final String encoded ) {

        List<LatLng> track = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0, lng = 0;

        // A string that ends in the middle of a value throws from charAt, which parseDirections
        // catches.
        while (index < encoded.length()) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit holds the sign. For example, 'A' (65) gives chunk 2, which becomes
            // +1, or 0.00001 degrees; '@' (64) gives 1, which becomes ~0 = -1; '?' gives 0.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result>>1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result>>1));
            lng += dlng;

            track.add(new LatLng(((double)lat / 1E5), ((double)lng / 1E5)));
        }
        return track;
    }
}
