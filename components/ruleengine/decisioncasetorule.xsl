<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns one decision-case <Rule> into one rule of the shape the rule evaluator reads
  (migration/DecisionCase.getRuleDefinition applies it to each <Rule>, with an <owner> added).

  Input (names matched by local name, so a namespaced request works as well):
    <Rule>
      <RuleType>business|constraint</RuleType> <RuleID>id</RuleID>        (read by DecisionCase)
      <Condition Name="xpath of the AttributesList column">XPath condition</Condition>*
                                                   (in AttributesList order; empty = no test)
      <Action type="assignment" description="...">
        <Set LHS="target xpath">XPath value</Set>*</Action>
      <Action type="abort" description="...">message</Action>
      <Action type="empty"/>
      <Action type="firerule"><ruleid>id</ruleid><version>1.0</version></Action>
      <Action type="inbox|soaprpc|flow|custom name" description="...">content</Action>
                                                   (content copied as the engine reads it)
      <owner>DN</owner>
    </Rule>
  Output:
    <rule><usexpath>true</usexpath>
      <if><condition>(c1) and (c2)</condition>
        <conditionModel><expression xpath="column xpath">c1</expression>*</conditionModel>
        <then><action>
          <assignment><set><LHS>target</LHS><RHS>value</RHS></set>*</assignment>
          | <abort>message</abort> | empty | firerule | inbox | soaprpc | flow | custom
        </action></then>
      </if></rule>
  conditionModel only feeds the decision-case model and is removed before the rule is stored.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>

  <xsl:template match="/">
    <xsl:apply-templates select="*[local-name()='Rule']"/>
  </xsl:template>

  <xsl:template match="*[local-name()='Rule']">
    <xsl:variable name="tests" select="*[local-name()='Condition'][normalize-space(.) != '']"/>
    <rule>
      <usexpath>true</usexpath>
      <if>
        <condition>
          <xsl:if test="not($tests)">true()</xsl:if>
          <xsl:for-each select="$tests">
            <xsl:if test="position() &gt; 1"><xsl:text> and </xsl:text></xsl:if>
            <xsl:text>(</xsl:text><xsl:value-of select="normalize-space(.)"/><xsl:text>)</xsl:text>
          </xsl:for-each>
        </condition>
        <conditionModel>
          <xsl:for-each select="*[local-name()='Condition']">
            <expression xpath="{@Name}"><xsl:value-of select="normalize-space(.)"/></expression>
          </xsl:for-each>
        </conditionModel>
        <then>
          <action>
            <xsl:apply-templates select="*[local-name()='Action']"/>
          </action>
        </then>
      </if>
    </rule>
  </xsl:template>

  <xsl:template match="*[local-name()='Action'][@type='assignment']" priority="1">
    <assignment>
      <xsl:copy-of select="@description | @name"/>
      <xsl:for-each select="*[local-name()='Set']">
        <set>
          <LHS><xsl:value-of select="@LHS"/></LHS>
          <RHS><xsl:value-of select="normalize-space(.)"/></RHS>
        </set>
      </xsl:for-each>
    </assignment>
  </xsl:template>

  <xsl:template match="*[local-name()='Action'][@type='abort']" priority="1">
    <abort>
      <xsl:copy-of select="@description | @name"/>
      <xsl:value-of select="normalize-space(.)"/>
    </abort>
  </xsl:template>

  <xsl:template match="*[local-name()='Action']">
    <xsl:element name="{@type}">
      <xsl:copy-of select="@description | @name"/>
      <xsl:copy-of select="node()"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
