package com.torrenex.agent.probes;

import com.torrenex.agent.probe2.InterceptionMethod;
import com.torrenex.agent.probe2.MetricBuilder;
import com.torrenex.agent.probe3.AbstractInterceptor;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The probe of started processes; the generated callee of its order calls its handler methods. The streams
 * of a process are filter streams around the file streams of its pipes, which unwrapInput and unwrapOutput
 * reach.
 */
public class ProcessProbe extends AbstractInterceptor {

	@Override
	public MetricBuilder getConfig() {
		return MetricBuilder.create("Processes").setVisible(true);
	}

	@Override
	public InterceptionMethod[] openScope() {
		return new InterceptionMethod[0];
	}

	public static InputStream unwrapInput(InputStream in) {
		while (in instanceof FilterInputStream) {
			Object inner = read(FilterInputStream.class, "in", in);
			if (!(inner instanceof InputStream)) {
				break;
			}
			in = (InputStream)inner;
		}
		return in;
	}

	public static OutputStream unwrapOutput(OutputStream out) {
		while (out instanceof FilterOutputStream) {
			Object inner = read(FilterOutputStream.class, "out", out);
			if (!(inner instanceof OutputStream)) {
				break;
			}
			out = (OutputStream)inner;
		}
		return out;
	}

	private static Object read(Class<?> type, String name, Object target) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (Throwable t) {
			return null;
		}
	}
}
