// Stand-in for the app's HTTP API server (tests and the start run it in-process on 127.0.0.1).
package standin.api;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's own fixed data: a few provinces and cities, the battle (match) sports types with
 * plain one-colour icons, and the battle states.
 */
final class Seed {
    private Seed() {
    }

    // provinceId, name, pinyin
    private static final Object[][] PROVINCES = {
            {1, "Beijing", "BEIJING"},
            {2, "Shanghai", "SHANGHAI"},
            {908, "Guangdong", "GUANGDONG"}, // the app's default province (MatchRankListPage)
            {4, "Zhejiang", "ZHEJIANG"},
            {5, "Sichuan", "SICHUAN"},
    };

    // id, name, pinyin, initials (upper case, as the app matches them), provinceId, top city
    private static final Object[][] CITIES = {
            {1, "Beijing", "BEIJING", "BJ", 1, true},
            {2, "Shanghai", "SHANGHAI", "SH", 2, true},
            {66, "Guangzhou", "GUANGZHOU", "GZ", 908, true}, // the app's default city (MainFragment, MatchRankListPage)
            {4, "Shenzhen", "SHENZHEN", "SZ", 908, false},
            {5, "Foshan", "FOSHAN", "FS", 908, false},
            {6, "Hangzhou", "HANGZHOU", "HZ", 4, false},
            {7, "Ningbo", "NINGBO", "NB", 4, false},
            {8, "Chengdu", "CHENGDU", "CD", 5, false},
            {9, "Dongguan", "DONGGUAN", "DG", 908, false},
    };

    // id, name, icon colour
    private static final Object[][] BATTLE_TYPES = {
            {1, "Football", 0x2E7D32},
            {2, "Basketball", 0xE65100},
            {3, "Badminton", 0x1565C0},
            {4, "Table tennis", 0x6A1B9A},
            {5, "Tennis", 0x9E9D24},
    };

    // status, name (the states MatchDetailActivity tells apart)
    private static final Object[][] BATTLE_STATES = {
            {1, "Open"},
            {2, "Accepted"},
            {3, "Awaiting result"},
            {4, "Disputed"},
            {5, "Finished"},
            {6, "Cancelled"},
    };

    static JSONArray provinces() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object[] p : PROVINCES) {
            JSONObject o = new JSONObject();
            o.put("provinceId", p[0]);
            o.put("provinceName", p[1]);
            o.put("provinceNameTr", p[1]);
            o.put("provinceNamePy", p[2]);
            o.put("provinceNameEn", p[1]);
            array.put(o);
        }
        return array;
    }

    static JSONArray cities() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object[] c : CITIES) {
            Object[] province = null;
            for (Object[] p : PROVINCES) {
                if (p[0].equals(c[4])) province = p;
            }
            JSONObject o = new JSONObject();
            o.put("id", c[0]);
            o.put("cityName", c[1]);
            o.put("cityNameTr", c[1]);
            o.put("cityNamePy", c[2]);
            o.put("cityNameEn", c[1]);
            o.put("cityNamePySmal", c[3]);
            o.put("provinceId", province[0]);
            o.put("provinceName", province[1]);
            o.put("provinceNameTr", province[1]);
            o.put("provinceNameEn", province[1]);
            if ((Boolean) c[5]) {
                o.put("topCity", "top");
            }
            array.put(o);
        }
        return array;
    }

    /** The city of the list whose name the text holds (any case), or null. */
    static JSONObject cityIn(JSONArray cities, String text) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            if (text.toLowerCase().contains(city.getString("cityName").toLowerCase())) {
                return city;
            }
        }
        return null;
    }

    static JSONArray battleTypes(State state) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object[] t : BATTLE_TYPES) {
            JSONObject o = new JSONObject();
            o.put("id", t[0]);
            o.put("name", t[1]);
            String url = state.storeFile(solidPng(48, (Integer) t[2]), "type" + t[0] + ".png");
            o.put("iconurl", url);
            o.put("smalliconurl", url + "_small");
            o.put("circleOnly", false);
            array.put(o);
        }
        return array;
    }

    static JSONArray battleStates() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object[] s : BATTLE_STATES) {
            JSONObject o = new JSONObject();
            o.put("status", s[0]);
            o.put("name", s[1]);
            array.put(o);
        }
        return array;
    }

    /** A square PNG of one colour (RGB). */
    static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
            for (int y = 0; y < size; y++) {
                deflater.write(0);
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
