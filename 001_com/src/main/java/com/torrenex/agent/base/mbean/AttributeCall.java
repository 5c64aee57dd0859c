/*
 * Sets one MBean attribute: MBeanCall.execute finds the server for the name, then invoke writes
 * the request's attribute and value through MBeanRegistry.
 */
package com.torrenex.agent.base.mbean;

import com.torrenex.agent.base.jmx.MBeanRegistry;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AttributeCall extends MBeanCall<AttributeRequest> {

	@Override
	protected void invoke(AttributeRequest request, ObjectName objectName,
			MBeanServer mbeanServer) throws Exception {
		MBeanRegistry.setAttributeValue(objectName, mbeanServer, request.getAttribute(), request
				.getValue());
	}
}
