/*
 * Supplies a display label for each constant of one enum type.
 */
package com.torrenex.agent.base;

import org.jetbrains.annotations.Nls;

public interface EnumLabelProvider<E extends Enum<E>> {

    @Nls
    String labelOf(E enumValue);

}
