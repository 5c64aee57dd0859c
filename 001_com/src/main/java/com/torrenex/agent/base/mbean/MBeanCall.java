/*
 * Runs one request against an MBean and sends back the outcome as two strings. execute turns the
 * request's name into an ObjectName, finds its server, calls the subclass's invoke, and turns any
 * failure into errorMessage and stackTrace. readFields reads those two strings back in the same
 * order on the receiving side.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.jmx.MBeanRegistry;
import com.torrenex.agent.base.jmx.StringSerialization;
import com.torrenex.agent.base.util.RuntimeCheck;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

public abstract class MBeanCall<T extends MBeanRequest> {

	/**
	 * Set only on failure; the fields are never cleared, so each call needs a fresh instance, as
	 * MBeanSnapshots creates.
	 */
	private String errorMessage;
	private String stackTrace;

	protected abstract void invoke(T request, ObjectName objectName,
			MBeanServer mbeanServer) throws Exception;
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public String getStackTrace() {
		return stackTrace;
	}

	public void readFields(DataInput dataInput, int version) throws IOException {
		errorMessage = StringSerialization.readString(dataInput);
		stackTrace = StringSerialization.readString(dataInput);
	}

	/**
	 * Both strings are always written after the try block; on success they stay null. A missing
	 * server sets only the message, leaving stackTrace null.
	 */
	public void execute(T request, DataOutputStream output) throws IOException {
		try {
			ObjectName objectName = ObjectName.getInstance(request.getName());
			MBeanServer server = MBeanRegistry.findServer(objectName);
			if (server != null) {
				invoke(request, objectName, server);
			} else {
				errorMessage = "MBean not found";
			}
		} catch (MBeanException e) {
			handleException(e);
		} catch (RuntimeMBeanException e) {
			handleException(e);
		} catch (Throwable t) {
			recordError(t);
		}

		StringSerialization.writeString(output, errorMessage);
		StringSerialization.writeString(output, stackTrace);
	}

	/**
	 * MBeanException and RuntimeMBeanException wrap the MBean's own exception, so the cause is
	 * reported when present and the wrapper otherwise.
	 */
	private void handleException(Exception e) {
		if (e.getCause() != null) {
			recordError(e.getCause());
		} else {
			recordError(e);
		}
	}

	/**
	 * The message falls back to the class name when it is null or empty; for example, new
	 * NullPointerException() gives "java.lang.NullPointerException".
	 */
	private void recordError(Throwable t) {
		errorMessage = t.getMessage() != null && t.getMessage().length() > 0 ? t
				.getMessage() : t.getClass().getName();
		stackTrace = RuntimeCheck.getStackTrace(null, t);
	}
}
