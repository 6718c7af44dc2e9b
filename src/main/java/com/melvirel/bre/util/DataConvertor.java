package com.melvirel.bre.util;

import com.melvirel.bre.engine.TokenConstants;
import com.melvirel.bre.engine.TriggerEvents;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convertor class to convert the trigger events to costants used for 
 * storing in the database and control the flow of information from the Database/presentation layer
 * to the RuleEngine.
 */
public class DataConvertor
{
    /**
     * Maps each constant's int value back to the constant. It is filled once when the class loads;
     * if two constants share a value, the one declared later wins.
     */
    private static HashMap<Integer, TokenConstants> valueMap = new HashMap<Integer, TokenConstants>();

    static
    {
        for (TokenConstants tokenConstant : TokenConstants.values())
        {
            valueMap.put(Integer.valueOf(tokenConstant.getIntValue()), tokenConstant);
        }
    }

    /**
     * Converts the trigger event of type TriggerEvents to Integer.
     * @param event The event to be converted.
     * @return int The converted event.
     */
    public static int convertTriggerEventToInt(TriggerEvents event)
    {
        // These codes are what gets stored, so they must stay in step with
        // convertIntToTriggerEvent. Any other event, including null, gives 0.
        if (event == TriggerEvents.INSERT)
            return 1;
        if (event == TriggerEvents.UPDATE)
            return 2;
        if (event == TriggerEvents.DELETE)
            return 3;

        return 0;
    }

    /**
     * Converts the trigger event from Integer to type TriggerEvent.
     * @param event
     * @return the trigger event, or null if the value is unknown
     */
    public static TriggerEvents convertIntToTriggerEvent(int event)
    {
        // 0 and any code other than 1 to 3 give null, so callers must handle a missing event.
        if (event == 1)
            return TriggerEvents.INSERT;
        if (event == 2)
            return TriggerEvents.UPDATE;
        if (event == 3)
            return TriggerEvents.DELETE;

        return null;
    }

    /**
     * This method is used to get the token for any predefined symbol or mathematical sign.
     * If the token does not represent any predefined symbol or mathematical sign, then this method
     * returns the lower case name of the constant.
     * 
     * @param tokenConstant a pre-defined constant used for the rule elements.
     * @return the symbol or name associated with the token constant.
     */
    public static String convertTokenConstantToString(TokenConstants tokenConstant)
    {
        // A defined symbol always takes precedence; without one, a constant named FOO_BAR gives
        // "foo_bar".
        String token = tokenConstant.getSymbol();

        if (token != null)
            return token;

        return tokenConstant.toString().toLowerCase();
    }

    /**
     * Returns which token is represented by the int.
     * 
     * @param value integer constant used in the BRE package.
     * @return tokenType associated with the integer constant.
     */
    public static TokenConstants convertIntToTokenConstant(int value)
    {
        // Returns null for a value that no constant uses.
        return valueMap.get(Integer.valueOf(value));
    }
    
    
    /**
     * This method is used to wrap the XPaths found in the string in single quotes. 
     * This is required for rules with calculations wherein lookup is required.
     * 
     * @param str the string containing XPaths.
     * @return  the formatted XPaths.
     */
    public static String appendQuotesToXPathSymbols(String str)
    {          
        // Matches runs of optionally prefixed names joined by "/", each optionally followed by a
        // bracketed predicate. For example, "ns:Order/ns:Total * 2" becomes "'ns:Order/ns:Total' *
        // 2". Text with no "/" is left unchanged.
        String expression = "((\\w*)(:\\w+)?/((\\w*)(:\\w+)?)?(\\[(\\w|\\s|@|>|<|!|\"|\\||=+-*)+\\])?)+";            
        Pattern p = Pattern.compile(expression);
        
        Matcher m = p.matcher(str);       
        StringBuffer sb = new StringBuffer();
        
        boolean result = m.find();
            
        while(result)  
        {  
            m.appendReplacement(sb, "'" + m.group() + "'");  
            result = m.find();  
        }  
            
        m.appendTail(sb);  
        
        return sb.toString();     
    } 
}
