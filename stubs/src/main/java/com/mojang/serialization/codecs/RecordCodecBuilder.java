// Stand-in for DataFixerUpper (Mojang serialization library): written from galroro's call sites.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One part of a record codec: how to read a value {@code F} from a map, and how to write the part of an
 * {@code O} that it covers. Parts are grouped with {@link Instance#group} and combined with {@code apply}.
 */
public abstract class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {}

    abstract <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input);

    abstract <T> DataResult<Map<String, T>> write(O object, DynamicOps<T> ops, Map<String, T> prefix);

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>() {
            <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input) { return codec.decode(ops, input); }
            <T> DataResult<Map<String, T>> write(O object, DynamicOps<T> ops, Map<String, T> prefix) { return codec.encode(getter.apply(object), ops, prefix); }
        };
    }

    public static <O, F> RecordCodecBuilder<O, F> point(F value) {
        return new RecordCodecBuilder<>() {
            <T> DataResult<F> read(DynamicOps<T> ops, Map<String, T> input) { return DataResult.success(value); }
            <T> DataResult<Map<String, T>> write(O object, DynamicOps<T> ops, Map<String, T> prefix) { return DataResult.success(prefix); }
        };
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) { return mapCodec(builder).codec(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(instance()));
        return new MapCodec<>() {
            @Override public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) { return record.read(ops, input); }
            @Override public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) { return record.write(input, ops, prefix); }
        };
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {}

        public <A> App<RecordCodecBuilder.Mu<O>, A> point(A value) { return RecordCodecBuilder.point(value); }

        /**
         * group takes one to six parts in this stub; the library's Instance groups up to sixteen.
         */
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) { return new Products.P1<>(t1); }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                   App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                           App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        /** Reads every part in order (stopping at the first error) and builds the result; writes every part. */
        @Override
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<? extends App<RecordCodecBuilder.Mu<O>, ?>> parts, Function<Object[], R> fn) {
            List<RecordCodecBuilder<O, ?>> builders = parts.stream().<RecordCodecBuilder<O, ?>>map(p -> (RecordCodecBuilder<O, ?>) p).toList();
            return new RecordCodecBuilder<O, R>() {
                <T> DataResult<R> read(DynamicOps<T> ops, Map<String, T> input) {
                    Object[] values = new Object[builders.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> r = builders.get(i).read(ops, input);
                        // Reading stops at the first failing part and reports only its message;
                        // the library decodes every field and joins the messages of all that fail.
                        if (r.isError()) return r.map(v -> null);
                        values[i] = r.getOrThrow();
                    }
                    return DataResult.success(fn.apply(values));
                }
                <T> DataResult<Map<String, T>> write(O object, DynamicOps<T> ops, Map<String, T> prefix) {
                    DataResult<Map<String, T>> result = DataResult.success(prefix);
                    // A failing part ends writing, as flatMap skips every later part, whereas the
                    // library's record builder keeps writing the other fields and gathers every
                    // error.
                    for (RecordCodecBuilder<O, ?> b : builders) result = result.flatMap(m -> b.write(object, ops, m));
                    return result;
                }
            };
        }
    }
}
