/*
 * Abstract fluent builder for a chart or metric description: every setter and add method returns a
 * MetricBuilder, so calls can be chained from the instance create returns. Counters take Unit
 * constants, and sections and lines take ValueKind constants.
 */
package com.torrenex.agent.probe2;

public abstract class MetricBuilder {
    public static MetricBuilder create(String key) {
        // The concrete builder is the telemetry model's ChartDescriptor, keyed by the given
        // string; callers see only the abstract type.
        return new com.torrenex.agent.telemetry.model.ChartDescriptor(key);
    }

    public abstract MetricBuilder setName(String name);

    public abstract MetricBuilder setVisible(boolean visible);

    public abstract MetricBuilder setExpanded(boolean expanded);

    public abstract MetricBuilder setHidden(boolean hidden);

    public abstract MetricBuilder setPersistent(boolean persistent);

    public abstract MetricBuilder setNormalized(boolean normalized);

    public abstract MetricBuilder setExported(boolean exported);

    public abstract MetricBuilder setLabel(String label);

    public abstract MetricBuilder setDescription(String description);

    public abstract MetricBuilder setCloseLabel(String closeLabel);

    /**
     * Each counter pairs a name with one Unit constant and a float factor.
     */
    public abstract MetricBuilder addCounter(String name, Unit unit, float factor);

    public abstract MetricBuilder addSection(String name, ValueKind kind);

    public abstract MetricBuilder addLine(String name, ValueKind kind, boolean flag);

    public abstract MetricBuilder setSeriesNames(String[] names);

    public abstract MetricBuilder setSeriesIndexes(int[] indexes);

    public abstract MetricBuilder addGauge(String tag);

    public abstract MetricBuilder addSeries(String section);

    public abstract MetricBuilder setOpenLabel(String openLabel);

    public abstract MetricBuilder setEnabled(boolean enabled);

    public abstract MetricBuilder setSelectable(boolean selectable);

    public abstract MetricBuilder setReset(boolean reset);

    public abstract MetricBuilder setPinned(boolean pinned);
}
