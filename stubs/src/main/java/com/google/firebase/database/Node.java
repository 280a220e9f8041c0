// Stand-in for the Firebase Realtime Database client (firebase-database is not served on Maven
// Central and its server can't be had): helpers for the in-memory JSON tree behind it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A tree node is null (nothing there), a String, Boolean, Long, Double, or a Map of child key to
 * node that is never empty. Tree maps are never changed once built: a write copies the maps along
 * its path, so snapshots can hold nodes without copying them.
 */
final class Node {
    private Node() {}

    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime = -1;
    private static final int[] lastPushRandom = new int[12];

    /** Firebase key order: keys that are 32-bit integers first, numerically, then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override public int compare(String a, String b) { return compareKeys(a, b); }
    };

    static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches() || key.equals("-0")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? Integer.valueOf((int) v) : null;
    }

    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) {
            if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return ((Boolean) v) ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    /** Turns a value handed in by the app into a tree node (null when nothing is left). */
    static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float || v instanceof Double) return ((Number) v).doubleValue();
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Only maps with String keys can be stored: " + e.getKey());
                }
                putChild(m, checkKey((String) e.getKey()), normalize(e.getValue()));
            }
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) putChild(m, String.valueOf(i), normalize(list.get(i)));
        } else {
            throw new IllegalArgumentException("Cannot store a value of type " + v.getClass().getName());
        }
        return m.isEmpty() ? null : m;
    }

    private static void putChild(Map<String, Object> m, String key, Object child) {
        if (child == null) m.remove(key); else m.put(key, child);
    }

    static String checkKey(String key) {
        if (key.isEmpty() || key.matches(".*[./#$\\[\\]\\x00-\\x1f\\x7f].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database key: '" + key + "'");
        }
        return key;
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    /** base joined with a relative path of '/'-separated keys, each checked. */
    static String join(String base, String relative) {
        StringBuilder sb = new StringBuilder(base);
        for (String s : segments(relative)) {
            if (sb.length() > 0) sb.append('/');
            sb.append(checkKey(s));
        }
        return sb.toString();
    }

    static String lastKey(String path) {
        List<String> segs = segments(path);
        return segs.isEmpty() ? null : segs.get(segs.size() - 1);
    }

    static Object at(Object node, String path) {
        for (String s : segments(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(s);
        }
        return node;
    }

    /** A copy of node with value written at segs[i..]; maps left empty disappear. */
    static Object setAt(Object node, List<String> segs, int i, Object value) {
        if (i == segs.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> old = (Map<String, Object>) node;
            m.putAll(old);
        }
        String key = segs.get(i);
        putChild(m, key, setAt(m.get(key), segs, i + 1, value));
        return m.isEmpty() ? null : m;
    }

    /** What getValue() gives: fresh HashMaps, ArrayLists for maps keyed 0..n, leaves as stored. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        boolean array = true;
        for (Object k : m.keySet()) {
            Integer i = intKey((String) k);
            if (i == null || i < 0) { array = false; break; }
            max = Math.max(max, i);
        }
        if (array && max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toJava(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), toJava(e.getValue()));
        return out;
    }

    /** 20 characters: 8 of time, 12 random; keys made in the same millisecond count up. */
    static synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            for (int i = 11; i >= 0; i--) {
                if (lastPushRandom[i] < 63) { lastPushRandom[i]++; break; }
                lastPushRandom[i] = 0;
            }
        } else {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(id);
    }
}
