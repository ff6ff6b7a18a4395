/*
 * Part of the stand-in for the app's server (see BackendServer): all it keeps for its life.
 * Tables of rows (loaded from stubs/backend/data.txt at start, then written by the endpoints),
 * the sessions, and the uploaded images.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    /** session cookie -> logged-in user id */
    final Map<String, String> sessions = new HashMap<>();

    Store() {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get("stubs/backend/data.txt"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String table = null;
        String[] columns = null;
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                table = line.substring(1, line.indexOf(']'));
                table(table);
                columns = null;
            } else if (columns == null) {
                columns = line.split("\t");
            } else {
                String[] values = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], i < values.length ? values[i] : "");
                }
                insert(table, row);
            }
        }
    }

    /** Now, in Unix seconds (the app's *_time fields). */
    public static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(name, t);
        }
        return t;
    }

    /** Adds the row; gives it the next "id" of its table when it has none. */
    public Map<String, String> insert(String table, Map<String, String> row) {
        List<Map<String, String>> t = table(table);
        if (!row.containsKey("id")) {
            int max = 0;
            for (Map<String, String> r : t) {
                max = Math.max(max, Integer.parseInt(r.get("id")));
            }
            row.put("id", String.valueOf(max + 1));
        }
        t.add(row);
        return row;
    }

    public Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : table(table)) {
            if (value != null && value.equals(r.get(key))) {
                return r;
            }
        }
        return null;
    }

    public List<Map<String, String>> all(String table, String key, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : table(table)) {
            if (value != null && value.equals(r.get(key))) {
                found.add(r);
            }
        }
        return found;
    }

    /** Keeps each non-empty base64 image (joined by "；" or ","); returns their paths joined by "；". */
    public String saveImages(String base64s) {
        List<String> paths = new ArrayList<>();
        for (String s : base64s.split("[；,]")) {
            if (s.trim().isEmpty()) {
                continue;
            }
            byte[] bytes = Base64.getMimeDecoder().decode(s.trim());
            boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
            String path = "upload/" + (images.size() + 1) + (png ? ".png" : ".jpg");
            images.put(path, bytes);
            paths.add(path);
        }
        return String.join("；", paths);
    }

    /** An uploaded image, or a placeholder for an image path that some stored value names, else null. */
    byte[] image(String path) throws IOException {
        if (images.containsKey(path)) {
            return images.get(path);
        }
        if (!path.endsWith(".png") && !path.endsWith(".jpg")) {
            return null;
        }
        for (List<Map<String, String>> t : tables.values()) {
            for (Map<String, String> r : t) {
                for (String v : r.values()) {
                    if (Arrays.asList(v.split("[；,]")).contains(path)) {
                        return placeholder(path);
                    }
                }
            }
        }
        return null;
    }

    /** A small square of one colour, the colour taken from the path. */
    private static byte[] placeholder(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xffffff).brighter().getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
