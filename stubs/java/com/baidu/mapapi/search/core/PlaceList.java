/* Stand-in for the Baidu LBS SDK (map, location and search services), which is not served: a plain stand-in that lets the code run; there is no map, GPS or search service here. */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stand-in's own small list of places, which its geocoder, POI search and location client
 * answer from: search by keyword within a city, and the places near a point.
 */
public final class PlaceList {
    // name, address, city, province, district, latitude, longitude
    private static final Object[][] PLACES = {
            {"Tiananmen Square", "Dongchang'an Street, Dongcheng District", "Beijing", "Beijing", "Dongcheng", 39.9055, 116.3976},
            {"Workers' Stadium", "Gongti North Road, Chaoyang District", "Beijing", "Beijing", "Chaoyang", 39.9298, 116.4474},
            {"Olympic Sports Centre", "Anding Road, Chaoyang District", "Beijing", "Beijing", "Chaoyang", 39.9827, 116.3975},
            {"The Bund", "Zhongshan East 1st Road, Huangpu District", "Shanghai", "Shanghai", "Huangpu", 31.2400, 121.4900},
            {"Shanghai Stadium", "Tianyaoqiao Road, Xuhui District", "Shanghai", "Shanghai", "Xuhui", 31.1830, 121.4370},
            {"Tianhe Sports Centre", "Tianhe Road, Tianhe District", "Guangzhou", "Guangdong", "Tianhe", 23.1380, 113.3240},
            {"Shenzhen Bay Sports Centre", "Binhai Avenue, Nanshan District", "Shenzhen", "Guangdong", "Nanshan", 22.5120, 113.9470},
            {"Lingnan Tiandi", "Zumiao Road, Chancheng District", "Foshan", "Guangdong", "Chancheng", 23.0280, 113.1100},
    };

    /** Places nearer than this (in metres) to a point count as near it. */
    private static final double NEAR_METRES = 5000;

    private PlaceList() {
    }

    /** Places whose name or address holds the keyword (any case), in the given city unless that is empty. */
    public static List<PoiInfo> search(String keyword, String city, int max) {
        List<PoiInfo> found = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (Object[] p : PLACES) {
            boolean inCity = city == null || city.isEmpty() || ((String) p[2]).equalsIgnoreCase(city);
            String text = (p[0] + " " + p[1]).toLowerCase(Locale.ROOT);
            if (inCity && !k.isEmpty() && text.contains(k) && found.size() < max) {
                found.add(toPoi(p));
            }
        }
        return found;
    }

    /** Places near the point, nearest first. */
    public static List<PoiInfo> near(double latitude, double longitude) {
        List<Object[]> places = new ArrayList<>();
        for (Object[] p : PLACES) {
            if (distance(p, latitude, longitude) < NEAR_METRES) {
                places.add(p);
            }
        }
        List<PoiInfo> found = new ArrayList<>();
        while (!places.isEmpty()) {
            Object[] nearest = places.get(0);
            for (Object[] p : places) {
                if (distance(p, latitude, longitude) < distance(nearest, latitude, longitude)) {
                    nearest = p;
                }
            }
            places.remove(nearest);
            found.add(toPoi(nearest));
        }
        return found;
    }

    /** The city, province and district of the place nearest the point, or null where none is near. */
    public static String[] region(double latitude, double longitude) {
        Object[] nearest = null;
        for (Object[] p : PLACES) {
            if (distance(p, latitude, longitude) < NEAR_METRES
                    && (nearest == null || distance(p, latitude, longitude) < distance(nearest, latitude, longitude))) {
                nearest = p;
            }
        }
        return nearest == null ? null : new String[] {(String) nearest[2], (String) nearest[3], (String) nearest[4]};
    }

    private static PoiInfo toPoi(Object[] p) {
        PoiInfo poi = new PoiInfo();
        poi.name = (String) p[0];
        poi.address = p[1] + ", " + p[2];
        poi.location = new LatLng((Double) p[5], (Double) p[6]);
        return poi;
    }

    /** Great-circle distance in metres. */
    private static double distance(Object[] p, double latitude, double longitude) {
        double lat1 = Math.toRadians((Double) p[5]), lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(longitude - (Double) p[6]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
