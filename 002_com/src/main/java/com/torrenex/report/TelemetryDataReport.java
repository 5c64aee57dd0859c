/*
 * Writes a table of telemetry values as an array named "data", with one object per time stamp in
 * the values array. Each object holds "time" and one field per data series, named by the series
 * description. Each series' scaled values are computed once before the rows are written. Row i of
 * the output uses index i of every series.
 */
package com.torrenex.report;

import com.torrenex.report.writer.ReportBuilder;
import com.torrenex.data.vmdata.TelemetryNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Writing a matrix of telemetry data.
 */
public class TelemetryDataReport extends ReportBuilder<TelemetryDataReport> {
    private final long[] values;
    private final TelemetryNode telemetryNode;

    public TelemetryDataReport(long[] values, TelemetryNode telemetryNode) {
        super("data");
        this.values = values;
        this.telemetryNode = telemetryNode;
        // Description and unit attributes are added only when a unit is present, and they appear
        // before the "data" array in the output.
        if (telemetryNode != null && telemetryNode.getTelemetryUnit() != null) {
            addAttribute("description", telemetryNode.getDescription());
            addAttribute("unit", telemetryNode.getTelemetryUnit().getLabel(0));
        }
    }

    @Override
    protected void writeContent() throws IOException {
        // A null values array gives an empty "data" array; a non-null one requires a non-null
        // telemetry node.
        if (values != null) {
            // Keys are compared by identity, so each Data instance gets its own list even if two
            // instances are equal.
            IdentityHashMap<TelemetryNode.Data, List<BigDecimal>> map = new IdentityHashMap<TelemetryNode.Data, List<BigDecimal>>();
            for (int i = 0; i < telemetryNode.getData().size(); i++) {
                TelemetryNode.Data d = telemetryNode.getData().get(i);
                map.put(d, d.getPlainScaledData());
            }
            for (int i = 0; i < values.length; i++) {
                long time = values[i];
                writer.beginObject();
                writer.writeNamedLong("time", time);
                for (int j = 0; j < telemetryNode.getData().size(); j++) {
                    TelemetryNode.Data d = telemetryNode.getData().get(j);
                    List<BigDecimal> plainScaledData = map.get(d);
                    try {
                    	// A series with no scaled list writes no field for that row, so its column
                    	// is missing rather than null.
                    	if (plainScaledData != null) {
	                        // A missing value becomes a named null. A series shorter than the
	                        // values array hits the catch below and also gives null: with 3 time
	                        // stamps and 2 values, the third row is null for that series.
	                        if (plainScaledData.get(i) == null) {
	                            writer.writeNamedNull(d.getDescription());
	                        } else {
	                            writer.writeNamedDecimal(d.getDescription(), plainScaledData.get(i));
	                        }
                    	}
                    } catch (IndexOutOfBoundsException e) {
                        writer.writeNamedNull(d.getDescription());
                    }
                }
                writer.endObject();
            }
        }
    }

    @Override
    protected boolean isArrayRoot() {
        return true;
    }
}
