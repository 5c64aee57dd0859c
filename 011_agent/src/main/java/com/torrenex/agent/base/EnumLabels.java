/*
 * Maps enum classes to label providers and turns constants into labels, using the constant's name
 * when no provider is registered for its class.
 */
package com.torrenex.agent.base;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class EnumLabels {

    private static Map<Class, EnumLabelProvider> labelProviders = new HashMap<>();

    public static <E extends Enum<E>> void registerLabelProvider(@NotNull Class<E> assemblyEnumClass, @NotNull EnumLabelProvider<E> labelProvider) {
        labelProviders.put(assemblyEnumClass, labelProvider);
    }

    public static <E extends Enum<E>> String labelFor(@NotNull E enumValue) {
        EnumLabelProvider labelProvider = findLabelProvider(enumValue);
        if (labelProvider != null) {
            return labelProvider.labelOf(enumValue);
        }
        return enumValue.name();
    }

    private static <E extends Enum<E>> EnumLabelProvider<E> findLabelProvider(@NotNull E enumValue) {
        // Keyed by getDeclaringClass, so constants with their own bodies still find the provider
        // registered for their enum.
        return labelProviders.get(enumValue.getDeclaringClass());
    }

}
