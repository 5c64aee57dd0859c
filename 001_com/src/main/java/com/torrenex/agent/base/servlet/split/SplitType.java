package com.torrenex.agent.base.servlet.split;

import com.torrenex.agent.base.EnumLabels;

/**
 * This type defines whether the split operation was resolved by the default path-wise resolution or by
 * a generic or servlet scripting resolver.
 */
public enum SplitType 
{
    PATH( "path", "1" ),
    SCRIPT_SERVLET( "script", "2" ),
    /**
     * The alias "none" selects SCRIPT_GENERIC.
     */
    SCRIPT_GENERIC( "generic", "none" );

    /**
     * Matches either key or alias, e.g. "script" and "2" both give SCRIPT_SERVLET. A null or
     * unmatched key returns default_.
     */
    public static SplitType fromKey(String key, SplitType default_ )
    {
        for( SplitType value : values() ) {
            if( value.key.equals( key ) || value.alias != null && value.alias.equals( key ) ) return value;
        }
        return default_;
    }
    private final String key;
    private final String alias;
    
    private SplitType(String key, String alias)
    {
        this.key = key;
        this.alias = alias;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return EnumLabels.labelFor( this );
    };
}
