/*
 * Fixed-size bit set packed into 64-bit words, marking columns by bit index. Bits are set one at a
 * time or as a leading run. Bitmaps with the same word count combine word by word into new bitmaps
 * without changing either operand.
 */
package com.alibaba.lindorm.client.core.utils;

public class ColumnBitmap {
    private static final int ADDRESS_BITS_PER_WORD = 6;
    private static final int BITS_PER_WORD = 1 << ADDRESS_BITS_PER_WORD;

    private static final long WORD_MASK = -1L;

    private long[] words;

    /**
     * Allocates enough words for numberOfBits bits: 100 bits give wordIndex(99) + 1 = 2 words.
     */
    public ColumnBitmap(int numberOfBits) {
        words = new long[wordIndex(numberOfBits - 1) + 1];
    }

    public ColumnBitmap(long[] words) {
        this.words = words;
    }

    /**
     * Java masks a long shift count to its low six bits, so 1L << bitIndex already picks the bit
     * within the word; bit 70 sets bit 6 of word 1.
     */
    public void set(int bitIndex) {
        int wordIndex = wordIndex(bitIndex);
        words[wordIndex] |= 1L << bitIndex;
    }

    public boolean get(int bitIndex) {
        int wordIndex = wordIndex(bitIndex);
        return (words[wordIndex] & 1L << bitIndex) != 0L;
    }

    /**
     * Sets bits 0 to numberOfBits-1 of word 0 only, so the count must lie in 1 to 64; a count of 3
     * shifts the all-ones word right by 61, leaving 0b111.
     */
    public void setFirstN(int numberOfBits) {
        long mask = (WORD_MASK >>> (BITS_PER_WORD - numberOfBits));
        words[0] |= mask;
    }

    /**
     * Returns true if this <code>ColumnBitmap</code> is clear.
     */
    public boolean isClear() {
        for (long v : words) {
            if (v != 0L) {
                return false;
            }
        }

        return true;
    }

    public ColumnBitmap and(ColumnBitmap other) {
        assert this.words.length == other.words.length;
        long[] result = new long[this.words.length];
        for (int i = 0; i < this.words.length; i++) {
            result[i] = this.words[i] & other.words[i];
        }
        return new ColumnBitmap(result);
    }

    public ColumnBitmap xor(ColumnBitmap other) {
        assert this.words.length == other.words.length;
        long[] result = new long[this.words.length];
        for (int i = 0; i < this.words.length; i++) {
            result[i] = this.words[i] ^ other.words[i];
        }
        return new ColumnBitmap(result);
    }
    
    /**
     * (a & b) ^ b keeps the bits set in other but not in this; a = 0b0110 and b = 0b0011 give
     * 0b0001.
     */
    public ColumnBitmap andXor(ColumnBitmap other) {
        assert this.words.length == other.words.length;
        long[] result = new long[this.words.length];
        for (int i = 0; i < this.words.length; i++) {
            result[i] = (this.words[i] & other.words[i]) ^ other.words[i];
        }
        return new ColumnBitmap(result);
    }

    /**
     * Compares word by word and assumes both bitmaps have the same number of words.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnBitmap)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        ColumnBitmap other = (ColumnBitmap) obj;
        
        assert this.words.length == other.words.length;
        for (int i = 0; i < this.words.length; i++) {
            if (this.words[i] != other.words[i]) {
                return false;
            }
        }

        return true;
    }

    private static int wordIndex(int bitIndex) {
        return bitIndex >> ADDRESS_BITS_PER_WORD;
    }
}
