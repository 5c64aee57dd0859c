/*
 * Declares an empty package-private marker interface.
 */
package com.torrenex.agent.shorts;

interface ShortMarker {}
