// Stand-in for Firebase Realtime Database internals: the in-memory tree shared by every reference in the process,
// and the mapping of Java values and model classes to and from that tree (whole numbers are stored as Long).
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DataTree {

    /** Firebase key order: keys that are 32-bit integers first (numerically), then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private static final TreeMap<String, Object> ROOT = new TreeMap<>(KEY_ORDER);

    private DataTree() {
    }

    static List<String> path(List<String> base, String relative) {
        List<String> path = new ArrayList<>(base);
        for (String part : relative.split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }
        return path;
    }

    /** A private deep copy of the node at path, or null. */
    static synchronized Object read(List<String> path) {
        Object node = ROOT;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node instanceof Map && ((Map<?, ?>) node).isEmpty() ? null : copy(node);
    }

    static synchronized void write(List<String> path, Object value) {
        writeNode(path, toTree(value));
    }

    static synchronized void update(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            writeNode(path(base, e.getKey()), toTree(e.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeNode(List<String> path, Object node) {
        if (path.isEmpty()) {
            ROOT.clear();
            if (node instanceof Map) {
                ROOT.putAll((Map<String, Object>) node);
            }
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> parent = ROOT;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(parent);
            Object child = parent.get(path.get(i));
            if (!(child instanceof TreeMap)) {
                if (node == null) {
                    return;
                }
                child = new TreeMap<String, Object>(KEY_ORDER);
                parent.put(path.get(i), child);
            }
            parent = (TreeMap<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (node != null) {
            parent.put(last, node);
            return;
        }
        parent.remove(last);
        for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
            parent = parents.get(i);
            parent.remove(path.get(i));
        }
    }

    // ---- ordering for orderByChild ----

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    // ---- Java values to tree nodes ----

    @SuppressWarnings("unchecked")
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0E18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Characters become one-letter strings here, whereas Firebase rejects a Character with a
        // DatabaseException asking for Strings.
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        Map<String, Object> source = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                source.put(String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<Object>) value);
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    items.add(Array.get(value, i));
                }
            }
            for (int i = 0; i < items.size(); i++) {
                source.put(String.valueOf(i), items.get(i));
            }
        } else {
            source = beanToMap(value);
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) {
                node.put(e.getKey(), child);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Firebase's @Exclude and @PropertyName annotations are not consulted, so every public
            // getter and public field is written under its derived name.
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                boolean getter = name.startsWith("get") && name.length() > 3
                        || name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class;
                if (getter && m.getParameterTypes().length == 0 && !Modifier.isStatic(m.getModifiers())
                        && m.getDeclaringClass() != Object.class) {
                    map.put(propertyName(name.substring(name.startsWith("is") ? 2 : 3)), m.invoke(bean));
                }
            }
            for (Field f : bean.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    map.put(f.getName(), f.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object: " + e);
        }
        return map;
    }

    private static String propertyName(String raw) {
        char[] chars = raw.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---- tree nodes to Java values ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromTree(Object node, Type type) {
        Class<?> raw = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (node == null) {
            return null;
        }
        if (raw == Object.class) {
            if (node instanceof Map) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                    map.put(e.getKey(), fromTree(e.getValue(), Object.class));
                }
                return map;
            }
            return node;
        }
        if (raw == String.class) {
            if (node instanceof String) {
                return node;
            }
        } else if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
        } else if (raw == Long.class || raw == long.class) {
            if (node instanceof Number) {
                return ((Number) node).longValue();
            }
        } else if (raw == Integer.class || raw == int.class) {
            if (node instanceof Number) {
                // A value outside the int range is truncated by intValue, where Firebase throws a
                // DatabaseException for a number outside the 32-bit range.
                return ((Number) node).intValue();
            }
        } else if (raw == Double.class || raw == double.class) {
            if (node instanceof Number) {
                return ((Number) node).doubleValue();
            }
        } else if (raw == Float.class || raw == float.class) {
            if (node instanceof Number) {
                return ((Number) node).floatValue();
            }
        } else if (raw.isEnum()) {
            if (node instanceof String) {
                return Enum.valueOf((Class<Enum>) raw, (String) node);
            }
        } else if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            Type valueType = Object.class;
            if (type instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) type).getActualTypeArguments();
                valueType = args[args.length - 1];
            }
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = new HashMap<>();
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    result.put(e.getKey(), fromTree(e.getValue(), valueType));
                }
                return result;
            }
            if (List.class.isAssignableFrom(raw)) {
                List<Object> result = new ArrayList<>();
                // Values are taken in key order and gaps are dropped, so keys 0 and 2 give a
                // two-item list, where Firebase fills the gap and gives [a, null, b].
                for (Object child : map.values()) {
                    result.add(fromTree(child, valueType));
                }
                return result;
            }
            return mapToBean(map, raw);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + raw.getName());
    }

    private static Object mapToBean(Map<String, Object> map, Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = null;
                for (Method m : clazz.getMethods()) {
                    if (m.getName().startsWith("set") && m.getParameterTypes().length == 1
                            && !Modifier.isStatic(m.getModifiers())
                            && propertyName(m.getName().substring(3)).equals(e.getKey())) {
                        setter = m;
                    }
                }
                if (setter != null) {
                    setter.invoke(bean, fromTree(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = clazz.getField(e.getKey());
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.set(bean, fromTree(e.getValue(), f.getGenericType()));
                    }
                } catch (NoSuchFieldException ignored) {
                    // Unknown properties are skipped, as Firebase does.
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + clazz.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            copy.put(e.getKey(), copy(e.getValue()));
        }
        return copy;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
