/*
 * Maps beans to and from JSON by reflection. toJson walks each class from the runtime type up to
 * Object, writes every non-null annotated field under its annotation name, and recurses through
 * toJsonValue into lists and nested beans. fromJson does the reverse: it creates the bean and sets
 * each annotated field whose key is present, with fromJsonValue converting by the field's declared
 * type. Field access is forced with setAccessible, so private fields are included.
 */
package com.galdarix.library.json;

import com.galdarix.library.json.annotation.JsonField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the @JsonField fields of a bean, its superclasses' included. Field types:
 * String, the primitives and their boxes, List of those or of beans, and nested beans.
 */
public class JsonConverter {

    public static JsonObject toJson(Object bean) {
        JsonObject json = new JsonObject();
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                JsonField jsonField = field.getAnnotation(JsonField.class);
                if (jsonField == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(bean);
                    // Null fields are left out, so on reading back they keep the field's default
                    // rather than becoming null.
                    if (value != null) {
                        json.put(jsonField.name(), toJsonValue(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(toJsonValue(item));
            }
            return array;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            return value;
        }
        // Anything that is not a list or a scalar is treated as a bean and recursed into, so beans
        // must not refer back to themselves or the recursion never ends.
        return toJson(value);
    }

    /**
     * A new cls (through its no-argument constructor) with the fields that json holds.
     */
    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        try {
            // cls needs a no-argument constructor, private allowed; without one
            // getDeclaredConstructor fails and the error surfaces as IllegalArgumentException.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    JsonField jsonField = field.getAnnotation(JsonField.class);
                    // A missing key or a JSON null leaves the field at whatever the constructor
                    // set.
                    if (jsonField == null || !json.has(jsonField.name()) || json.isNull(jsonField.name())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(bean, fromJsonValue(json.get(jsonField.name()), field.getType(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("can't read " + cls.getName(), e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("can't read " + cls.getName(), e);
        }
    }

    private static Object fromJsonValue(Object value, Class<?> type, Type generic) throws JSONException {
        if (type == String.class) {
            // Any value becomes text, so a JSON number 5 sets the string "5".
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // Numbers are narrowed, so 3.9 gives 3; text such as "42" is parsed, and text that is
            // not a number throws NumberFormatException, which the catches in fromJson do not
            // wrap.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        }
        if (type == short.class || type == Short.class) {
            return value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(value.toString());
        }
        if (type == byte.class || type == Byte.class) {
            return value instanceof Number ? ((Number) value).byteValue() : Byte.parseByte(value.toString());
        }
        if (type == char.class || type == Character.class) {
            // Only the first character is kept, so "abc" gives 'a'; an empty string throws
            // StringIndexOutOfBoundsException.
            return value.toString().charAt(0);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Non-boolean values go through Boolean.parseBoolean, so "TRUE" gives true and "yes"
            // or 1 give false.
            return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
        }
        if (List.class.isAssignableFrom(type)) {
            // The field must be declared with a type argument such as List<Integer>; the argument
            // is cast to Class, so elements must be plain classes, and a List<List<Integer>> field
            // fails with ClassCastException.
            Type item = ((ParameterizedType) generic).getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i), (Class<?>) item, item));
            }
            return list;
        }
        // Any other field type is read as a nested bean, so the JSON value must be an object.
        return fromJson((JSONObject) value, type);
    }
}
