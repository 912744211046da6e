/*
 * Turns a method call into bytes and back. The sending side builds an Invocation from a protocol
 * Method and its arguments, then calls writeTo. The receiving side uses a no-argument or
 * serializer-only instance, calls readFrom, and resolves the Method with getMethod against its own
 * protocol interface. Both sides must use serializers that agree, because values carry no type
 * names of their own; the parameter type names travel separately.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.hbase.net.jpountz.lz4.LZ4Factory;
import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * A method call on a protocol: the method name, its parameter types and the argument values.
 * Wire format: version byte | method name | VInt parameter count | parameter type names |
 * compressed flag | values. Values are written with the serializer; when they take more bytes
 * than the compression threshold they are sent as an lz4 block preceded by the uncompressed and
 * the compressed size, as in responses.
 */
public class Invocation implements LindormObject {
    /**
     * A single pure-Java LZ4 factory is shared by all instances. Its compressor and decompressor
     * are fetched on each use.
     */
    private static final LZ4Factory LZ4 = LZ4Factory.fastestJavaInstance();

    private byte version = LindormClientConstants.LINDORM_RPC_INVOCATAION_VERSION_DEFAULT;
    private Class<?> protocol;
    private String methodName;
    private Class<?>[] parameterClasses;
    private Object[] parameters;
    /**
     * The serializer writes and reads the argument values. It must match the serializer the peer
     * uses.
     */
    private Serializer serializer;
    /**
     * This is a size limit in bytes on the serialized values. Values larger than this are
     * compressed.
     */
    private int compressThreshold;

    /**
     * For a reader: readFrom fills the fields. Values are read with the default serializer.
     */
    public Invocation() {
        this(new LindormObjectSerializer());
    }

    public Invocation(Serializer serializer) {
        this.serializer = serializer;
        // With Integer.MAX_VALUE no byte array can exceed the threshold, so this instance never
        // compresses.
        this.compressThreshold = Integer.MAX_VALUE;
    }

    public Invocation(Class<?> protocol, Method method, Object[] parameters, Serializer serializer,
                      int compressThreshold) {
        this.protocol = protocol;
        this.methodName = method.getName();
        this.parameterClasses = method.getParameterTypes();
        // A null argument array becomes empty. writeTo still loops over parameterClasses, so the
        // argument count must match the method's parameter count.
        this.parameters = parameters == null ? new Object[0] : parameters;
        this.serializer = serializer;
        this.compressThreshold = compressThreshold;
    }

    public Class<?> getProtocol() {
        return protocol;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterClasses() {
        return parameterClasses;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public byte getVersion() {
        return version;
    }

    /**
     * Finds the invoked method on the given protocol interface, by name and parameter types.
     */
    public Method getMethod(Class<?> protocolClass) throws NoSuchMethodException {
        // Class.getMethod finds only public methods, inherited ones included, and throws
        // NoSuchMethodException when the name or the types do not match.
        return protocolClass.getMethod(methodName, parameterClasses);
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(version);
        WritableUtils.writeString(out, methodName);
        WritableUtils.writeVInt(out, parameterClasses.length);
        for (Class<?> parameterClass : parameterClasses) {
            // Primitive types give names such as "int", which classForName maps back.
            WritableUtils.writeString(out, parameterClass.getName());
        }

        // Values go to a buffer first, so their total size is known before deciding whether to
        // compress.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream values = new DataOutputStream(buffer);
        for (int i = 0; i < parameterClasses.length; i++) {
            serializer.serialize(values, parameters[i], parameterClasses[i]);
        }
        values.flush();
        byte[] data = buffer.toByteArray();
        // The comparison is strict. With threshold 1024, values of 1024 bytes are sent plain,
        // while 1025 bytes are compressed.
        if (data.length > compressThreshold) {
            byte[] compressed = LZ4.fastCompressor().compress(data);
            out.writeBoolean(true);
            // Both sizes are sent so the reader can allocate the compressed buffer and tell the
            // decompressor the exact output length.
            out.writeInt(data.length);
            out.writeInt(compressed.length);
            out.write(compressed);
        } else {
            out.writeBoolean(false);
            // Plain values carry no length prefix. The reader consumes them straight from the
            // stream, so their own encoding must mark where each one ends.
            out.write(data);
        }
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        this.version = in.readByte();
        this.methodName = WritableUtils.readString(in);
        int count = WritableUtils.readVInt(in);
        this.parameterClasses = new Class<?>[count];
        for (int i = 0; i < count; i++) {
            parameterClasses[i] = classForName(WritableUtils.readString(in));
        }
        // Values are read from the stream itself unless the flag says they were compressed.
        DataInput values = in;
        if (in.readBoolean()) {
            int uncompressedSize = in.readInt();
            int compressedSize = in.readInt();
            // Negative sizes are rejected. The uncompressed size may be at most 255 times the
            // compressed size, so a small block cannot demand a huge buffer; for example, 10
            // compressed bytes allow up to 2550. The long literal keeps the multiplication from
            // overflowing int.
            if (uncompressedSize < 0 || compressedSize < 0
                || uncompressedSize > compressedSize * 255L) {
                throw new IOException("Invalid compressed invocation, compressedSize:"
                                      + compressedSize + " uncompressedSize:" + uncompressedSize);
            }
            byte[] compressed = new byte[compressedSize];
            in.readFully(compressed);
            // The fast decompressor needs the exact original length, which is why uncompressedSize
            // is on the wire.
            values = new DataInputStream(new ByteArrayInputStream(LZ4.fastDecompressor()
                .decompress(compressed, uncompressedSize)));
        }
        this.parameters = new Object[count];
        for (int i = 0; i < count; i++) {
            // Values are read in parameter order, one per declared type.
            parameters[i] = serializer.deserialize(values);
        }
    }

    private static Class<?> classForName(String name) throws IOException {
        // Class.forName cannot resolve primitive type names, so these are mapped by hand.
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default:
                try {
                    // The class is loaded without being initialized, using this class's loader. A
                    // name the loader cannot find becomes an IOException.
                    return Class.forName(name, false, Invocation.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IOException("Unknown parameter class " + name, e);
                }
        }
    }

    @Override
    public String toString() {
        // methodName is null on an instance that has not been read yet.
        StringBuilder sb = new StringBuilder(methodName == null ? "" : methodName);
        sb.append("(");
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                String value = String.valueOf(parameters[i]);
                // A value longer than MAX_PARAMETER_LENGTH characters is cut to that length and
                // followed by "...", which keeps the text bounded for large arguments.
                if (value.length() > LindormClientConstants.MAX_PARAMETER_LENGTH) {
                    value = value.substring(0, LindormClientConstants.MAX_PARAMETER_LENGTH) + "...";
                }
                sb.append(value);
            }
        }
        return sb.append(")").toString();
    }
}
