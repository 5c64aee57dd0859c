/*
 * Splits and traverses short values; the boxed Consumer methods adapt the action to a
 * ShortConsumer, and skip is built on tryAdvance.
 */
package com.torrenex.agent.shorts;

import java.util.Spliterator;
import java.util.function.Consumer;

public interface ShortSpliterator extends Spliterator.OfPrimitive<Short, ShortConsumer, ShortSpliterator> {

    @Override
    @Deprecated
    default boolean tryAdvance(Consumer<? super Short> action) {
        return tryAdvance(action instanceof ShortConsumer ? (ShortConsumer) action : (ShortConsumer) action::accept);
    }

    @Override
    @Deprecated
    default void forEachRemaining(Consumer<? super Short> action) {
        forEachRemaining(action instanceof ShortConsumer ? (ShortConsumer) action : (ShortConsumer) action::accept);
    }

    /**
     * Advances up to n times and returns how many elements were consumed. Example: n = 2 with one
     * element left advances once, stops with i = 0 and returns 2 - (0 + 1) = 1; n = 0 returns 0.
     */
    default long skip(long n) {
        if (n < 0) {
            throw new IllegalArgumentException("Argument must be nonnegative: " + n);
        }
        long i = n;
        do {
        } while (i-- > 0 && tryAdvance(s -> {}));
        return (n - (i + 1));
    }

    @Override
    ShortSpliterator trySplit();

    @Override
    default ShortComparator getComparator() {
        // Always throws, so an implementation that reports SORTED has to override it.
        throw new IllegalStateException();
    }
}
