package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Flattens an object's fields into a map of dotted names to leaf values.
 */
public class ObjectFieldMapper {
    private static final Set<Class<?>> simpleTypes;
    static {
        simpleTypes = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(
                new Class<?>[] {
                        Object.class,
                        String.class,
                        Boolean.class,
                        Character.class,
                        Byte.class,
                        Short.class,
                        Integer.class,
                        Long.class,
                        Float.class,
                        Double.class
                })));
    }

    /**
     * Keys follow field declaration order because of the LinkedHashMap. Only fields declared on
     * each runtime class are read, so inherited fields never appear.
     */
    public static Map<String, Object> toMap(final Object object) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        try {
            collectFields(object, map, null, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    private static boolean isSimpleValue(Object value) {
        // Null, enum, array and JDK values (lists, maps, BigDecimal, Date...) count as leaves, so they
        // are stored as-is and never recursed into. The set lookup needs an exact class match.
        return value == null || value instanceof Enum || value.getClass().isArray()
                || value.getClass().getName().startsWith("java.") || simpleTypes.contains(value.getClass());
    }

    // Flattens non-static fields into the map, nesting names with "." for non-simple values; a field
    // pointing back to an object on the current path (a child's parent) is left out
    private static void collectFields(Object object, Map<String, Object> map, String prefix, Set<Object> path) throws IllegalAccessException {
        if (object == null || !path.add(object)) return;
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) continue;

            field.setAccessible(true);
            // Primitive fields come back boxed, so an int field matches Integer.class in the
            // simple set.
            final Object value = field.get(object);
            // A field "city" inside the field "address" becomes the key "address.city".
            final String fieldName = prefix == null ? field.getName() : prefix + "." + field.getName();
            if (isSimpleValue(value)) {
                map.put(fieldName, value);
            } else {
                collectFields(value, map, fieldName, path);
            }
        }
        path.remove(object);
    }
}
