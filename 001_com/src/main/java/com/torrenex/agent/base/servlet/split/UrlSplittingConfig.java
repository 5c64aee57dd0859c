/*
 * Holds the URL splitting settings: whether splitting is on, which SplitType resolves a request,
 * and whether the full query is used, alongside two named resolver script arrays handled by
 * ClassNames. load reads these from a config node, readFrom reads them from a VM configuration
 * object, and writeTo writes them back under the newer key names. The split type decides which
 * script array is active and which parameter types and names its scripts receive. After
 * compilation, an active request resolver also gets a Jakarta-transformed copy of its class file.
 */
package com.torrenex.agent.base.servlet.split;

import com.torrenex.agent.base.api.resolver.HttpRequest;
import com.torrenex.agent.base.callback.ValueDescriber;
import com.torrenex.agent.base.probe.ContextStore;
import com.torrenex.agent.base.probe2.ClassNames;
import com.torrenex.agent.base.settings2.FileUtils;
import com.torrenex.agent.xml.ConfigNode;

import java.io.File;
import java.io.IOException;

public class UrlSplittingConfig extends ClassNames
{
    private static final String FULL_QUERY_KEY = "fullQuery";
    private static final String SPLIT_KEY = "split";
    private static final String SPLIT_TYPE_KEY = "splitType";
    private static final String REQUEST_RESOLVERS_KEY = "requestResolvers";
    private static final String GENERIC_RESOLVERS_KEY = "genericResolvers";
    private static final SplitType DEFAULT_SPLIT_TYPE = SplitType.PATH;
    private static final boolean DEFAULT_URL_SPLITTING = true;
    private static final boolean DEFAULT_FULL_QUERY = false;

    private static final String CLASS_SUFFIX = ".class";

    /**
     * SCRIPT_SERVLET maps to requestResolvers; PATH and SCRIPT_GENERIC both map to
     * genericResolvers, so getResolverNames returns the generic list even in PATH mode.
     */
    public static String getResolverKey(SplitType splitType)
    {
        return splitType == SplitType.SCRIPT_SERVLET ? REQUEST_RESOLVERS_KEY : GENERIC_RESOLVERS_KEY;
    }

    private boolean fullQuery = DEFAULT_FULL_QUERY;

    private boolean urlSplitting = DEFAULT_URL_SPLITTING;

    private SplitType splitType = DEFAULT_SPLIT_TYPE;

    public boolean isUrlSplitting()
    {
        return urlSplitting;
    }

    public void setUrlSplitting(boolean urlSplitting)
    {
        this.urlSplitting = urlSplitting;
    }

    public SplitType getSplitType()
    {
        return splitType;
    }

    public void setSplitType(SplitType splitType)
    {
        this.splitType = splitType;
    }

    public boolean isFullQuery()
    {
        return fullQuery;
    }

    public void setFullQuery(boolean fullQuery)
    {
        this.fullQuery = fullQuery;
    }

    public String[] getResolverNames()
    {
        return getArrayValues(getResolverKey(splitType));
    }

    @Override
    public void load(ConfigNode reader)
        throws IOException
    {
        super.load(reader);
        // The "urlSplitting" key is read first and "split" second, so "split" wins when both are
        // present; a missing key keeps the prior value.
        urlSplitting = reader.getBoolean("urlSplitting", urlSplitting);
        urlSplitting = reader.getBoolean(SPLIT_KEY, urlSplitting);
        // "splitType" is preferred, with "splittingResolution" and then "" as fallbacks; fromKey
        // accepts a key or an alias, so "1" gives PATH and "none" gives SCRIPT_GENERIC, while an
        // unmatched or empty value keeps the current type.
        splitType =
            SplitType.fromKey(reader.getString(SPLIT_TYPE_KEY, reader.getString("splittingResolution", "")), splitType);
        fullQuery = reader.getBoolean(FULL_QUERY_KEY, fullQuery);
    }

    @Override
    public void readFrom(Object vmConfig)
    {
        // Same keys and precedence as load(ConfigNode), applied to a VM configuration object.
        urlSplitting = getBoolean(vmConfig, "urlSplitting", urlSplitting);
        urlSplitting = getBoolean(vmConfig, SPLIT_KEY, urlSplitting);
        splitType =
            SplitType.fromKey(getString(vmConfig, SPLIT_TYPE_KEY, getString(vmConfig, "splittingResolution", "")), splitType);
        fullQuery = getBoolean(vmConfig, FULL_QUERY_KEY, fullQuery);
    }

    @Override
    public void writeTo(Object vmConfig)
    {
        // Only "split" and "splitType" are written, never the older names, and the type is written
        // by its key, for example "script" and not "2".
        putBoolean(vmConfig, SPLIT_KEY, urlSplitting, DEFAULT_URL_SPLITTING);
        putString(vmConfig, SPLIT_TYPE_KEY, splitType.getKey(), DEFAULT_SPLIT_TYPE.getKey());
        putBoolean(vmConfig, FULL_QUERY_KEY, fullQuery, DEFAULT_FULL_QUERY);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        // Only the three settings are compared; resolver arrays held by the superclass do not
        // affect equality.
        UrlSplittingConfig other = (UrlSplittingConfig) obj;
        if (urlSplitting != other.urlSplitting)
        {
            return false;
        }
        if (splitType != other.splitType)
        {
            return false;
        }
        if (fullQuery != other.fullQuery)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, giving 961 times the enum hash plus 31 for
        // splitting on and 1 for a full query; the enum hash is identity-based, so it can differ
        // between JVM runs.
        int result = splitType.hashCode();
        result = 31 * result + (urlSplitting ? 1 : 0);
        result = 31 * result + (fullQuery ? 1 : 0);
        return result;
    }

    @Override
    public String[] getScriptNames()
    {
        return new String[] { REQUEST_RESOLVERS_KEY, GENERIC_RESOLVERS_KEY };
    }

    @Override
    public String[] getParamTypes(String arrayName)
    {
        // parameter types of the resolver scripts
        if (REQUEST_RESOLVERS_KEY.equals(arrayName))
        {
            // Request resolver scripts are compiled against the javax request type; afterCompile
            // produces the Jakarta variant.
            return new String[] { ContextStore.class.getName(), "javax.servlet.http.HttpServletRequest" };
        } else
        {
            return new String[] { ContextStore.class.getName(), HttpRequest.class.getName() };
        }
    }

    @Override
    public String[] getParamNames(String arrayName)
    {
        // parameter names of the resolver scripts
        if (REQUEST_RESOLVERS_KEY.equals(arrayName))
        {
            return new String[] { "scriptContext", "servletRequest" };
        }
        return new String[] { "scriptContext", "httpRequest" };
    }

    @Override
    public Class getFieldType(String arrayName)
    {
        // resolver scripts return a string
        return String.class;
    }

    @Override
    public Class getFieldClass(String arrayName)
    {
        return ValueDescriber.class;
    }

    @Override
    public boolean isSet(String arrayName)
    {
        // active depending on the split type
        if (REQUEST_RESOLVERS_KEY.equals(arrayName))
        {
            // Each script array counts as set only in its matching split type, so in PATH mode
            // neither is active.
            return splitType == SplitType.SCRIPT_SERVLET;
        }
        else if (GENERIC_RESOLVERS_KEY.equals(arrayName))
        {
            return splitType == SplitType.SCRIPT_GENERIC;
        } else
        {
            return super.isSet(arrayName);
        }
    }

    public void afterCompile(String arrayName, String arrayItem, File classesDir)
        throws IOException
    {
        // Runs only for request resolvers while SCRIPT_SERVLET is selected; if the compiled class
        // file is missing, nothing is written. For example, item MyResolver reads MyResolver.class
        // and writes MyResolver_Jakarta.class beside it, replacing any earlier copy.
        if (REQUEST_RESOLVERS_KEY.equals(arrayName) && splitType == SplitType.SCRIPT_SERVLET)
        {
            // write a Jakarta variant of the compiled request resolver class
            File classFile = new File(classesDir, arrayItem + CLASS_SUFFIX);
            if (classFile.isFile())
            {
                byte[] classData = FileUtils.readBytes(classFile);
                classData = JakartaTransformer.transform(classData);
                classFile = new File(classesDir, arrayItem + "_Jakarta" + CLASS_SUFFIX);
                FileUtils.writeBytes(classFile, classData);
            }
        }
    }
}
