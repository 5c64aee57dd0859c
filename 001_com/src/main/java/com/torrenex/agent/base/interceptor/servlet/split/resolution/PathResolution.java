package com.torrenex.agent.base.interceptor.servlet.split.resolution;

import com.torrenex.agent.base.api.resolver.HttpRequest;
import com.torrenex.agent.base.servlet.split.UrlSplittingConfig;

/**
 * The request of a path-wise or generic URL split, as the generic resolver scripts get it; one per
 * thread, updated in place for each request.
 */
public class PathResolution implements HttpRequest
{
    private String path;

    public void update(UrlSplittingConfig config, Object pathSource, String path)
    {
        this.path = path;
    }

    @Override
    public String getPath()
    {
        return path;
    }
}
