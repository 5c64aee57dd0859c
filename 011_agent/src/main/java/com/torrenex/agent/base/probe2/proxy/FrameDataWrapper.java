package com.torrenex.agent.base.probe2.proxy;

/**
 * Implemented by the proxies that {@link ProxyGenerator} generates around a library object: besides
 * the library type, they carry the probe's payload, data and type with the object they delegate to.
 */
public interface FrameDataWrapper {

	Object __ejt_getDelegate();

	void __ejt_setDelegate(Object delegate);

	Object __ejt_getPayload();

	void __ejt_setPayload(Object payload);

	Object __ejt_getData();

	void __ejt_setData(Object data);

	Object __ejt_getData2();

	void __ejt_setData2(Object data2);

	int __ejt_getType();
}
