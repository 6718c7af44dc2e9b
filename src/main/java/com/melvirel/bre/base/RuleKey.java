/*
 * Holds a rule id and version as a mutable pair; isEquals matches two keys only when both strings
 * are equal.
 */
package com.melvirel.bre.base;

public class RuleKey {
    String lRuleId;
    String stVersion;
    public RuleKey(String ruleId, String sversion) {
        lRuleId = ruleId;
        stVersion = sversion;
    }
    public void setRuleId(String ruleId) {
        lRuleId = ruleId;
    }
    public String getRuleId() {
        return lRuleId;
    }
    public void setVersion(String version) {
        stVersion = version;
    }
    public String getVersion() {
        return stVersion;
    }
    /**
     * Compares by content, not identity; a null id or version on this key, or a null r2, throws
     * NullPointerException.
     */
    public boolean isEquals(RuleKey r2){
        if(lRuleId.equals(r2.lRuleId) && stVersion.equals(r2.stVersion))
        {
            return true;
        }
        else
            return false;
    }
}
