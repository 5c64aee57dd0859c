package com.torrenex.agent.probes;

import com.torrenex.agent.probe3.ConfigurableProbe;
import com.torrenex.agent.util.Script;
import com.torrenex.agent.xml.ConfigNode;

import java.io.IOException;

/**
 * Settings of the servlet probe: whether URLs and their queries are captured, how URLs are split (mode 2
 * keeps the listed query parameters, mode 3 lets the urlRewriter script name the URL) and the parameters
 * that are kept.
 */
public class ServletConfig extends ConfigurableProbe {
	private static final String URL_REWRITER = "urlRewriter";

	private boolean captureUrl;
	private boolean captureQuery;
	private int urlMode;
	private String ignoredParameters;

	public boolean captureUrl() {
		return captureUrl;
	}

	public boolean captureQuery() {
		return captureQuery;
	}

	public int urlMode() {
		return urlMode;
	}

	public String ignoredParameters() {
		return ignoredParameters;
	}

	public Script urlRewriter() {
		return loadScript(URL_REWRITER);
	}

	@Override
	public String[] getScriptNames() {
		return new String[] {URL_REWRITER};
	}

	@Override
	public void readScripts(ConfigNode config) throws IOException {
		super.readScripts(config);
		captureUrl = config.getBoolean("captureUrl", false);
		captureQuery = config.getBoolean("captureQuery", false);
		urlMode = config.getInt("urlMode", 0);
		ignoredParameters = config.getAttribute("ignoredParameters");
	}

	@Override
	public void start(Object config) {
		captureUrl = Boolean.parseBoolean(getAttributeValue(config, "captureUrl", "false"));
		captureQuery = Boolean.parseBoolean(getAttributeValue(config, "captureQuery", "false"));
		urlMode = Integer.parseInt(getAttributeValue(config, "urlMode", "0"));
		ignoredParameters = getAttributeValue(config, "ignoredParameters", null);
	}

	@Override
	public void stop(Object config) {
		setAttributeValue(config, "captureUrl", Boolean.toString(captureUrl));
		setAttributeValue(config, "captureQuery", Boolean.toString(captureQuery));
		setAttributeValue(config, "urlMode", Integer.toString(urlMode));
		if (ignoredParameters != null) {
			setAttributeValue(config, "ignoredParameters", ignoredParameters);
		}
	}
}
