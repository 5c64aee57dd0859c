/*
 * Consumes primitive short values while also serving as a Consumer<Short> and an IntConsumer,
 * routing the boxed and int entry points to accept(short).
 */
package com.torrenex.agent.shorts;

import com.torrenex.agent.collections.ShortCasts;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

@FunctionalInterface
public interface ShortConsumer extends Consumer<Short>, IntConsumer {

    void accept(short value);

    @Override
    @Deprecated
    default void accept(int t) {
        // Narrows through ShortCasts.toShort before delegating.
        accept(ShortCasts.toShort(t));
    }

    @Override
    @Deprecated
    default void accept(Short t) {
        // Unboxes, so a null argument throws NullPointerException.
        accept(t.shortValue());
    }

    default ShortConsumer andThen(ShortConsumer after) {
        Objects.requireNonNull(after);
        return t -> {
            accept(t);
            after.accept(t);
        };
    }

    @Override
    default ShortConsumer andThen(IntConsumer after) {
        // A plain IntConsumer is wrapped so that the short is widened to int; a null argument
        // throws NullPointerException when the method reference is created.
        return andThen(after instanceof ShortConsumer ? (ShortConsumer) after : (ShortConsumer) after::accept);
    }

    @Override
    @Deprecated
    default Consumer<Short> andThen(Consumer<? super Short> after) {
        return Consumer.super.andThen(after);
    }
}
