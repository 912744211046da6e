/*
 * Serializes a value as a String type name followed by the value's bytes, and rebuilds it from
 * that stream alone. writeObject picks the name with typeName and recurses into arrays,
 * collections, maps and pairs, so each element carries its own name. readObject reads the name,
 * resolves it through PRIMITIVES or loadClass, and reads the matching form. An instance also wraps
 * one value with its declared type, so the wrapper can be written as a LindormObject and be filled
 * again through the holder argument of readObject. The write and read branches must stay in step,
 * since nothing else marks where a value ends.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.Pair;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes any value the protocol passes around together with its type, so the reader needs no
 * declared type: a type name, then the value. Handled are null, primitives and their boxes,
 * String, byte[], arrays, enums, lists, sets, maps, Pair and every {@link LindormObject}; the
 * latter is written under its own class name followed by writeTo, and read back through its
 * no-argument constructor and readFrom.
 */
public class LindormRawObject implements LindormObject {
    /**
     * Not a class name; it is written for a null value or a void result, and no bytes follow it.
     */
    private static final String NULL = "null";
    /**
     * Collections are written under their interface name rather than their concrete class, so the
     * reader chooses the implementation: ArrayList for List, HashSet for Set and LinkedHashMap for
     * Map.
     */
    private static final String LIST = "java.util.List";
    private static final String SET  = "java.util.Set";
    private static final String MAP  = "java.util.Map";

    /**
     * Class.forName cannot load primitive names such as int, so those names are resolved here
     * first; without this map, a value written under int would fail to read.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
    static {
        for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class, void.class }) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    /**
     * The wrapped value and its type, set by the constructor or by readObject through the holder
     * argument.
     */
    private Class<?> declaredClass;
    private Object instance;

    public LindormRawObject() {
    }

    public LindormRawObject(Class<?> declaredClass, Object instance) {
        this.declaredClass = declaredClass;
        this.instance = instance;
    }

    public Object get() {
        return instance;
    }

    public Class<?> getDeclaredClass() {
        return declaredClass;
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        writeObject(out, instance, declaredClass);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        readObject(in, this);
    }

    /**
     * The name written for a value: primitives keep their declared primitive name, collections
     * are written under their interface, enum constants under their enum type.
     */
    private static String typeName(Object instance, Class<?> declaredClass) {
        // A void or Void declared type writes NULL even for a non-null instance, so nothing
        // follows the name.
        if (instance == null || (declaredClass == void.class || declaredClass == Void.class)) {
            return NULL;
        }
        // A primitive declared type keeps its own name: 5 declared as int is written under int,
        // while the same 5 declared as Object is written under java.lang.Integer; both are read
        // back with readInt.
        if (declaredClass != null && declaredClass.isPrimitive()) {
            return declaredClass.getName();
        }
        if (instance instanceof List) {
            return LIST;
        }
        if (instance instanceof Set) {
            return SET;
        }
        if (instance instanceof Map) {
            return MAP;
        }
        // Uses getDeclaringClass rather than getClass: a constant with its own body is an
        // anonymous subclass that is not itself an enum, so reading it under that name would miss
        // the enum branch.
        if (instance instanceof Enum) {
            return ((Enum<?>) instance).getDeclaringClass().getName();
        }
        return instance.getClass().getName();
    }

    public static void writeObject(DataOutput out, Object instance, Class<?> declaredClass)
                                                                                       throws IOException {
        String name = typeName(instance, declaredClass);
        WritableUtils.writeString(out, name);
        if (NULL.equals(name)) {
            return;
        }
        Class<?> c = instance.getClass();
        if (instance instanceof Boolean) {
            out.writeBoolean((Boolean) instance);
        } else if (instance instanceof Byte) {
            out.writeByte((Byte) instance);
        } else if (instance instanceof Character) {
            out.writeChar((Character) instance);
        } else if (instance instanceof Short) {
            out.writeShort((Short) instance);
        } else if (instance instanceof Integer) {
            out.writeInt((Integer) instance);
        } else if (instance instanceof Long) {
            out.writeLong((Long) instance);
        } else if (instance instanceof Float) {
            out.writeFloat((Float) instance);
        } else if (instance instanceof Double) {
            out.writeDouble((Double) instance);
        } else if (instance instanceof String) {
            WritableUtils.writeString(out, (String) instance);
        } else if (instance instanceof byte[]) {
            // Checked before the generic array branch so that a byte array goes as one block
            // through Bytes.writeByteArray, not as one typed entry per byte.
            Bytes.writeByteArray(out, (byte[]) instance);
        } else if (c.isArray()) {
            int length = Array.getLength(instance);
            WritableUtils.writeVInt(out, length);
            // Each element is written with the component type, so in an int[] every element is
            // written under int with four bytes, while in an Object[] each element carries its own
            // runtime name.
            Class<?> component = c.getComponentType();
            for (int i = 0; i < length; i++) {
                writeObject(out, Array.get(instance, i), component);
            }
        } else if (instance instanceof Enum) {
            WritableUtils.writeString(out, ((Enum<?>) instance).name());
        } else if (instance instanceof Collection) {
            Collection<?> collection = (Collection<?>) instance;
            WritableUtils.writeVInt(out, collection.size());
            for (Object element : collection) {
                // Each element is named by its own class, so a list holding 1 and "a" writes
                // java.lang.Integer and then java.lang.String; a null element is written as null
                // and read back as a null entry.
                writeObject(out, element, element == null ? Object.class : element.getClass());
            }
        } else if (instance instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) instance;
            WritableUtils.writeVInt(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys and values are passed with Object as the declared type, so a boxed number
                // keeps its box name and is not written under a primitive name.
                writeObject(out, entry.getKey(), Object.class);
                writeObject(out, entry.getValue(), Object.class);
            }
        } else if (instance instanceof Pair) {
            Pair<?, ?> pair = (Pair<?, ?>) instance;
            writeObject(out, pair.getFirst(), Object.class);
            writeObject(out, pair.getSecond(), Object.class);
        } else if (instance instanceof LindormObject) {
            ((LindormObject) instance).writeTo(out);
        } else {
            // Any other type ends the write with IOException after its type name has already been
            // written to the output.
            throw new IOException("Can't write " + instance + " of " + c + " as " + declaredClass);
        }
    }

    /**
     * Reads one value and discards its type.
     */
    public static Object readObject(DataInput in) throws IOException {
        return readObject(in, null);
    }

    /**
     * Reads one value; when holder is given, it receives the value and its type.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object readObject(DataInput in, LindormRawObject holder) throws IOException {
        // The name that typeName wrote picks the branch; for NULL nothing more is read.
        String name = WritableUtils.readString(in);
        Object instance;
        Class<?> declaredClass;
        if (NULL.equals(name)) {
            declaredClass = Object.class;
            instance = null;
        } else if (LIST.equals(name) || SET.equals(name)) {
            declaredClass = LIST.equals(name) ? List.class : Set.class;
            int size = WritableUtils.readVInt(in);
            Collection<Object> collection = LIST.equals(name) ? new ArrayList<Object>(size)
                : new HashSet<Object>();
            for (int i = 0; i < size; i++) {
                collection.add(readObject(in, null));
            }
            instance = collection;
        } else if (MAP.equals(name)) {
            declaredClass = Map.class;
            int size = WritableUtils.readVInt(in);
            // LinkedHashMap keeps the entries in the order they were written.
            Map<Object, Object> map = new LinkedHashMap<Object, Object>();
            for (int i = 0; i < size; i++) {
                Object key = readObject(in, null);
                map.put(key, readObject(in, null));
            }
            instance = map;
        } else {
            // Any other name is a class to load, which covers boxes, String, enums, arrays, Pair
            // and LindormObject types.
            declaredClass = PRIMITIVES.get(name);
            if (declaredClass == null) {
                declaredClass = loadClass(name);
            }
            Class<?> c = declaredClass;
            // Each primitive shares a branch with its box, because both were written with the same
            // DataOutput call.
            if (c == boolean.class || c == Boolean.class) {
                instance = in.readBoolean();
            } else if (c == byte.class || c == Byte.class) {
                instance = in.readByte();
            } else if (c == char.class || c == Character.class) {
                instance = in.readChar();
            } else if (c == short.class || c == Short.class) {
                instance = in.readShort();
            } else if (c == int.class || c == Integer.class) {
                instance = in.readInt();
            } else if (c == long.class || c == Long.class) {
                instance = in.readLong();
            } else if (c == float.class || c == Float.class) {
                instance = in.readFloat();
            } else if (c == double.class || c == Double.class) {
                instance = in.readDouble();
            } else if (c == String.class) {
                instance = WritableUtils.readString(in);
            } else if (c == byte[].class) {
                instance = Bytes.readByteArray(in);
            } else if (c.isArray()) {
                // Each element is read with its own written name, and Array.set unboxes it when
                // the component type is primitive.
                int length = WritableUtils.readVInt(in);
                instance = Array.newInstance(c.getComponentType(), length);
                for (int i = 0; i < length; i++) {
                    Array.set(instance, i, readObject(in, null));
                }
            } else if (c.isEnum()) {
                // Looks up the constant by its written name; a name the local enum lacks makes
                // Enum.valueOf throw IllegalArgumentException rather than IOException.
                instance = Enum.valueOf((Class<? extends Enum>) c, WritableUtils.readString(in));
            } else if (Pair.class.isAssignableFrom(c)) {
                // first is read into a local before second so that the reads follow the written
                // order.
                Object first = readObject(in, null);
                instance = new Pair(first, readObject(in, null));
            } else if (LindormObject.class.isAssignableFrom(c)) {
                // Built through the no-argument constructor, then filled by readFrom.
                LindormObject object = newInstance(c);
                object.readFrom(in);
                instance = object;
            } else {
                throw new IOException("Can't read an object of " + name);
            }
        }
        // LindormRawObject.readFrom passes itself here, which is how a wrapper receives the type
        // and value it holds.
        if (holder != null) {
            holder.declaredClass = declaredClass;
            holder.instance = instance;
        }
        return instance;
    }

    private static Class<?> loadClass(String name) throws IOException {
        try {
            // The thread's context class loader is tried first, so classes visible only to it can
            // still be named; when there is none, this class's own loader is used.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = LindormRawObject.class.getClassLoader();
            }
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            try {
                // Retries with the loader of this class before giving up.
                return Class.forName(name);
            } catch (ClassNotFoundException e2) {
                throw new IOException("Unknown class " + name, e2);
            }
        }
    }

    private static LindormObject newInstance(Class<?> c) throws IOException {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            // setAccessible lets a private no-argument constructor serve as well; any failure,
            // including a missing constructor, becomes an IOException naming the class.
            constructor.setAccessible(true);
            return (LindormObject) constructor.newInstance();
        } catch (Exception e) {
            throw new IOException("Can't create an instance of " + c.getName(), e);
        }
    }
}
