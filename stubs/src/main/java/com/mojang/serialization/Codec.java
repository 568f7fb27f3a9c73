// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

/** Encodes {@code A} into any {@link DynamicOps} form and decodes it back. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /**
     * The prefix is ignored and only the encoded value is returned, unlike the library, whose
     * encode merges the value into the prefix through the ops.
     */
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encodeStart(ops, input); }

    /**
     * The second part is always ops.empty() here, so no input is ever handed back unread; library
     * codecs can return left-over input there.
     */
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return parse(ops, input).map(a -> Pair.of(a, ops.empty())); }

    Codec<Boolean> BOOL = primitive("Boolean", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Byte> BYTE = primitive("Byte", DynamicOps::createByte, (o, t) -> o.getNumberValue(t).map(Number::byteValue));
    Codec<Short> SHORT = primitive("Short", DynamicOps::createShort, (o, t) -> o.getNumberValue(t).map(Number::shortValue));
    Codec<Integer> INT = primitive("Int", DynamicOps::createInt, (o, t) -> o.getNumberValue(t).map(Number::intValue));
    Codec<Long> LONG = primitive("Long", DynamicOps::createLong, (o, t) -> o.getNumberValue(t).map(Number::longValue));
    Codec<Float> FLOAT = primitive("Float", DynamicOps::createFloat, (o, t) -> o.getNumberValue(t).map(Number::floatValue));
    Codec<Double> DOUBLE = primitive("Double", DynamicOps::createDouble, (o, t) -> o.getNumberValue(t).map(Number::doubleValue));
    Codec<String> STRING = primitive("String", DynamicOps::createString, DynamicOps::getStringValue);
    /** Written as an int array where the form has one (NBT), else as a list of ints. */
    Codec<IntStream> INT_STREAM = primitive("IntStream", DynamicOps::createIntList, DynamicOps::getIntStream);

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <A> Codec<A> primitive(String name, BiFunction<DynamicOps<Object>, A, Object> enc,
                                          BiFunction<DynamicOps<Object>, Object, DataResult<A>> dec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success((T) enc.apply((DynamicOps) ops, input)); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return dec.apply((DynamicOps) ops, input); }
            @Override public String toString() { return name; }
        };
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    static Codec<Integer> intRange(int min, int max) { return INT.validate(v -> range(v, min, max)); }
    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(v -> range(v, min, max)); }
    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(v -> range(v, min, max)); }

    private static <N extends Number & Comparable<N>> DataResult<N> range(N v, N min, N max) {
        return v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
    }

    /** A map whose keys encode to strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError()) return key.map(k -> null);
                    if (value.isError()) return value;
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }
            @Override public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        // The first key or value that fails to decode fails the whole map with no
                        // partial result; the library's map codec keeps the entries it could read
                        // as a partial result.
                        if (key.isError()) return key.map(k -> null);
                        if (value.isError()) return value.map(v -> null);
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    /** A missing field decodes to {@code defaultValue}; the default value is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> r = self.encodeStart(ops, a);
                    if (r.isError()) return r;
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }
            @Override public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(s -> {
                    List<A> out = new ArrayList<>();
                    for (T t : s.toList()) {
                        DataResult<A> r = self.parse(ops, t);
                        // One element that fails to decode fails the whole list with no partial
                        // result; the library's list codec keeps the elements it could read as a
                        // partial result.
                        if (r.isError()) return r.map(a -> null);
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> self.encodeStart(ops, a));
            }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    /**
     * A codec for values of several kinds: the kind is written under {@code typeKey} with this codec, and the
     * rest of the map with the kind's own map codec.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E input) {
                A kind = type.apply(input);
                return self.encodeStart(ops, kind).flatMap(k -> {
                    Map<String, T> map = new LinkedHashMap<>();
                    map.put(typeKey, k);
                    return ((MapCodec<E>) codec.apply(kind)).encode(input, ops, map).map(ops::createMap);
                });
            }
            @Override public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(map -> {
                    T k = map.get(typeKey);
                    if (k == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return self.parse(ops, k).flatMap(kind -> codec.apply(kind).decode(ops, map).map(e -> (E) e));
                });
            }
        };
    }
}
