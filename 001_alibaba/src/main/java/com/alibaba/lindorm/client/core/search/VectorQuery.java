/*
 * A nearest-neighbour query on a vector column: the topK rows whose vectors lie closest to the
 * given one. It travels as a select attribute: toBytes writes the column name, a vint dimension,
 * the floats and a vint topK; fromBytes reads the same.
 */
package com.alibaba.lindorm.client.core.search;

import com.alibaba.lindorm.client.core.utils.WritableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class VectorQuery {

    private String column;
    private float[] vector;
    private int topK;

    public VectorQuery() {
    }

    public VectorQuery(String column, float[] vector, int topK) {
        this.column = column;
        this.vector = vector;
        this.topK = topK;
    }

    public String getColumn() {
        return column;
    }

    public float[] getVector() {
        return vector;
    }

    public int getTopK() {
        return topK;
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        WritableUtils.writeString(out, column);
        WritableUtils.writeVInt(out, vector.length);
        for (float f : vector) {
            out.writeFloat(f);
        }
        WritableUtils.writeVInt(out, topK);
        out.close();
        return data.toByteArray();
    }

    public void fromBytes(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        this.column = WritableUtils.readString(in);
        this.vector = new float[WritableUtils.readVInt(in)];
        for (int i = 0; i < vector.length; i++) {
            vector[i] = in.readFloat();
        }
        this.topK = WritableUtils.readVInt(in);
    }

    @Override
    public String toString() {
        return "VectorQuery(" + column + ", " + Arrays.toString(vector) + ", topK=" + topK + ")";
    }
}
