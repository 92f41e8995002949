// Stand-in for the app's server: its data, in memory, loaded from the seed files.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every top-level key of the seed files (seed/*.json, listed in seed/index.txt) is a table:
 * a JSON array of rows or a JSON object. Files under seed/files/ are served as /files/&lt;name&gt;,
 * next to the ones uploaded.
 */
public class Store {
    public final JSONObject tables = new JSONObject();
    public final Map<String, byte[]> files = new HashMap<>();

    Store() {
        for (String name : text("index.txt").split("\\s+")) {
            if (name.endsWith(".json")) {
                tables.putAll(JSON.parseObject(text(name)));
            } else if (!name.isEmpty()) {
                files.put(name.substring("files/".length()), bytes(name));
            }
        }
    }

    public JSONArray list(String table) {
        JSONArray rows = tables.getJSONArray(table);
        if (rows == null) {
            rows = new JSONArray();
            tables.put(table, rows);
        }
        return rows;
    }

    public JSONObject obj(String table) {
        return tables.getJSONObject(table);
    }

    /** The row of the table whose key field equals the value, compared as text; null if none. */
    public JSONObject find(String table, String key, Object value) {
        for (int i = 0; i < list(table).size(); i++) {
            JSONObject row = list(table).getJSONObject(i);
            if (String.valueOf(row.get(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** One more than the largest id of the table. */
    public int nextId(String table) {
        int max = 0;
        for (int i = 0; i < list(table).size(); i++) {
            max = Math.max(max, list(table).getJSONObject(i).getIntValue("id"));
        }
        return max + 1;
    }

    public String url(String file) {
        return StubServer.ROOT + "files/" + file;
    }

    private static byte[] bytes(String name) {
        try {
            InputStream in = Store.class.getResourceAsStream("/seed/" + name);
            return StubServer.read(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String name) {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }
}
