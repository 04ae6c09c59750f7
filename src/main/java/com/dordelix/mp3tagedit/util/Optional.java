package com.dordelix.mp3tagedit.util;

/**
 * A value that may be absent. of accepts null, since a decode can fail, and gives an empty one.
 */
public class Optional<T> {
    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T unwrap() {
        return value;
    }
}
