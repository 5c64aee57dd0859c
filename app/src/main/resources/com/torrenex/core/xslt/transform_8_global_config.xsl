<?xml version="1.0" encoding="UTF-8"?>
<!-- Schema version 8: the bean as XMLEncoder wrote it, its root element with the encoder's attributes, becomes
     the bean as XmlBeanStore writes and reads it, under a bare <java> root. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" omit-xml-declaration="yes"/>

    <xsl:template match="/java">
        <java>
            <xsl:apply-templates select="node()"/>
        </java>
    </xsl:template>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
