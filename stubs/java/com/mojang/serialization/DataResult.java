// Stand-in for DataFixerUpper's DataResult: either an encoded value or an error message.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    /**
     * An error here never carries a partial result, unlike DataFixerUpper's errors, which may hold
     * one.
     */
    private final Error error;

    private DataResult(R value, Error error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, new Error(message));
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }

    public Optional<Error> error() {
        return Optional.ofNullable(error);
    }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error.message());
        return value;
    }

    public record Error(String message) {
    }
}
