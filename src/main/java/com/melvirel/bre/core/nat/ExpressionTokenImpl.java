package com.melvirel.bre.core.nat;

import com.melvirel.bre.engine.ExpressionToken;
import com.melvirel.bre.engine.TokenConstants;
import com.melvirel.bre.util.DataConvertor;

import java.util.Vector;

/**
 * Contains the information regarding an execution token of a particular condition of a rule. This
 * object contains informations like the type of execution token and the operand related to that
 * token type.
 * 
 */
public class ExpressionTokenImpl implements ExpressionToken
{
    /**
     * _iType and tokenConstant describe the same type. Every constructor and setType set both.
     */
    private int _iType;

    private String _sValue;
    
    private TokenConstants tokenConstant;

    /**
     * public constructor supplying a type and a value.
     * 
     * @param Type
     * @param Value
     */
    public ExpressionTokenImpl(int Type, String Value)
    {
        _iType = Type;
        _sValue = Value;
        this.tokenConstant = DataConvertor.convertIntToTokenConstant(_iType);
    }

    public ExpressionTokenImpl(int type, long lValue)
    {
        _iType = type;
        // Stored as decimal text, so 42 becomes "42".
        _sValue = Long.toString(lValue);
        this.tokenConstant = DataConvertor.convertIntToTokenConstant(_iType);
    }

    public ExpressionTokenImpl(int type, double dValue)
    {
        _iType = type;
        // Double.toString gives text such as "1.5", and "1.0E7" for 10000000.0.
        _sValue = Double.toString(dValue);
        this.tokenConstant = DataConvertor.convertIntToTokenConstant(_iType);
    }

    public ExpressionTokenImpl(TokenConstants tokenConstant, String sValue)
    {
        this.tokenConstant = tokenConstant;
        _iType = tokenConstant.getIntValue();
        _sValue = sValue;
    }

    @Override
    public TokenConstants getType()
    {
        return tokenConstant;
    }

    @Override
    public String getValue()
    {
        // Types above 263 are internal tokens whose value is derived from the token constant
        if (_iType > 263)
        {

            return DataConvertor.convertTokenConstantToString(tokenConstant);
        }
        else
        {
            return _sValue;
        }
    }

    @Override
    public void setType(TokenConstants tokenConstant)
    {
        this.tokenConstant = tokenConstant;
        this._iType = tokenConstant.getIntValue() ;
    }

    @Override
    public void setValue(String value)
    {
        _sValue = value;
    }

    @Override
    public String toString()
    {
        // Shows the raw stored value, even where getValue would return the derived text.
        return "ExpressionToken(" + _iType + " , " + _sValue + ")";
    }
    public static void addString(Vector<ExpressionToken> tokVector, int type, String value)
    {
        // A null value is stored as an empty string.
        if (value == null)
        {
            value = "";
        }
        tokVector.addElement(new ExpressionTokenImpl(type, value));
    }
    
    public static void addLong(Vector<ExpressionToken> tokVector, int type, long value)
    {
        tokVector.addElement(new ExpressionTokenImpl(type, value));
    }
    
    public static void addDouble(Vector<ExpressionToken> tokVector, int type, double value)
    {
        tokVector.addElement(new ExpressionTokenImpl(type, value));
    }
}
