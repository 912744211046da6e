package com.alibaba.lindorm.client.core.utils.parser;

/**
 * What a parser made of the source: on success the value and the offset just after what it read;
 * on failure the offset where it failed.
 */
public class ParseResult<T> {

    private final Status status;
    private final T      value;
    private final int    offset;

    private ParseResult(Status status, T value, int offset) {
        this.status = status;
        this.value = value;
        this.offset = offset;
    }

    public static <T> ParseResult<T> success(T value, int offset) {
        return new ParseResult<T>(Status.SUCCESS, value, offset);
    }

    public static <T> ParseResult<T> failure(int offset) {
        return new ParseResult<T>(Status.FAILURE, null, offset);
    }

    public Status getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public T getValue() {
        return value;
    }

    public int getOffset() {
        return offset;
    }
}
