// Stand-in for the app's server: its data, in memory, loaded from the seed files.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every top-level key of the seed files (seed/*.json, one per part of the app) is a table:
 * a JSON array of rows or a JSON object. Files under seed/files/ are served as /files/&lt;name&gt;,
 * next to the ones uploaded.
 */
public class Store {
    public final JSONObject tables = new JSONObject();
    public final Map<String, byte[]> files = new HashMap<>();

    Store() {
        File seed = new File(Store.class.getResource("/seed/core.json").getPath()).getParentFile();
        for (File file : seed.listFiles()) {
            if (file.getName().endsWith(".json")) {
                tables.putAll(JSON.parseObject(text(file)));
            }
        }
        File[] served = new File(seed, "files").listFiles();
        for (int i = 0; served != null && i < served.length; i++) {
            files.put(served[i].getName(), bytes(served[i]));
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

    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(File file) {
        return new String(bytes(file), StandardCharsets.UTF_8);
    }
}
