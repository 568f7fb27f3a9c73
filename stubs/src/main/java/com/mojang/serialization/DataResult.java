// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** Either a value or an error message. */
public sealed interface DataResult<R> {
    static <R> DataResult<R> success(R value) { return new Success<>(value); }
    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message); }

    record Success<R>(R value) implements DataResult<R> {}

    /**
     * Unlike the library's error, this one holds no partial result and no lifecycle.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }

    default boolean isSuccess() { return this instanceof Success; }
    default boolean isError() { return this instanceof Error; }
    default Optional<R> result() { return this instanceof Success<R> s ? Optional.ofNullable(s.value()) : Optional.empty(); }
    default Optional<Error<R>> error() { return this instanceof Error<R> e ? Optional.of(e) : Optional.empty(); }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> map(Function<? super R, ? extends T> fn) {
        return this instanceof Success<R> s ? success(fn.apply(s.value())) : (DataResult<T>) this;
    }

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> fn) {
        return this instanceof Success<R> s ? fn.apply(s.value()) : (DataResult<T>) this;
    }

    default DataResult<R> mapError(UnaryOperator<String> fn) {
        return this instanceof Error<R> e ? error(() -> fn.apply(e.message())) : this;
    }

    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw exception.apply(((Error<R>) this).message());
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) onError.accept(e.message());
        return result();
    }

    /**
     * Every error gives empty here, as no error holds a partial value.
     */
    default Optional<R> resultOrPartial() { return result(); }
}
