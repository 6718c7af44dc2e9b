package com.melvirel.bre.engine;

import com.melvirel.bre.core.nat.ExpressionInterpreterImpl;

import java.util.EnumSet;

/**
 * The constant values used within the RuleEngine
 * @see TokenConstants
 */
public enum TokenConstants
{
    STR_CNST,
    VAR_SYMBOL,
    XPATH_SYMBOL,
    INTEGER,
    REAL,
    REG_EXP,

    /**
     * To flag the parser to check arguments. That is whether arguments to a function are proper or
     * not, and continue parsing expression.
     */
    CHECK_ARG,

    TOK_TRUE,
    TOK_FALSE,
    AS,
    UNDEF_ERROR,

    /* Astro sup keywords */
    VAL,
    ABS,
    ACOS,
    AND,
    ASC,
    ASIN,
    ATAN,
    CHR,
    COS,
    COSH,
    DATE_KEYW,
    UTC_KEYW,
    EDIT,
    EXP,
    IN,
    INT,
    LEN,
    LOG,
    LOG10,
    MAX_KEYW,
    MIN_KEYW,
    SUM_KEYW,
    NOT,
    OR,
    PI,
    POS,
    POW,
    ROUND_KEYW,
    STR,
    RPOS,
    STRIP,
    TAN,
    TANH,
    TIME_KEYW,
    SIN,
    SINH,
    SQRT,

    COMMA,

    L_PAREN,
    R_PAREN,
    L_BRACKET,
    R_BRACKET,
    SEMI_COLON,

    /** Call seperator */
    CALL_SEPERATOR,

    // functions with 2 args
    FMIN,
    FMAX,

    UNDEFINEDTOKEN,
    GETACODOMAIN,
    INACODOMAIN,
    SUBSTR,
    XPATH,

    /** Index token for the new keywords */
    NEW_ITER,
    NEW,

    /**
     * Conditional Expressions
     */
    REQUIRES,
    IMPLIES,
    NEGATES,
    EXCLUDES,
    QUESTION,
    COLON,

    /**
     * Bolean Arithmetric Reationals
     */
    EQ,
    NE,
    LE,
    GE,
    LT,
    GT,

    /**
     * Basic Arithmetic Operators
     */
    PLUS,
    MINUS,
    AMPERSAND,
    ASTERISK,
    FWD_SLASH,
    BACK_DBL_SLASH,
    CARRET,

    UMIN,
    UPLUS;

    /**
     * Set of enums that represents the builtin functions.
     */
    private static EnumSet builtInFunctions = EnumSet.of(ASIN, ATAN, CHR, COS, COSH, DATE_KEYW,
        EDIT, EXP, FMAX, FMIN, INT, LEN, LOG, LOG10, MAX_KEYW, MIN_KEYW, POS, POW, ROUND_KEYW,
        SIN, SINH, SQRT, STRIP, SUBSTR, SUM_KEYW, TAN, TANH, TIME_KEYW, UTC_KEYW, VAL);

    /**
     * @return The boolean value indicating if the event type represents a builtin function.
     */
    public boolean isBuiltInFunction()
    {
        // Membership is fixed by the EnumSet above; a new function constant reports true only once
        // it is added to that set.
        return builtInFunctions.contains(this);
    }

    /**
     * @return The map value for this constant.
     */
    public int getIntValue()
    {
        // The number comes from ExpressionInterpreterImpl, not from ordinal() in this method.
        return ExpressionInterpreterImpl.getTokenConstant(this);
    }

    /**
     * @return The symbol represented by this element.
     */
    public String getSymbol()
    {
        // Only operators and punctuation have a symbol; every keyword, literal and function
        // constant returns null, so callers must check. UMIN and UPLUS also return null although
        // MINUS and PLUS have symbols. BACK_DBL_SLASH yields a single backslash, since "\\" is one
        // character in Java, while CALL_SEPERATOR yields the two characters "::".
        if (this == QUESTION)
            return "?";
        else if (this == COLON)
            return ":";
        else if (this == EQ)
            return "==";
        else if (this == NE)
            return "!=";
        else if (this == LE)
            return "<=";
        else if (this == LT)
            return "<";
        else if (this == GT)
            return ">";
        else if (this == GE)
            return ">=";
        else if (this == PLUS)
            return "+";
        else if (this == MINUS)
            return "-";
        else if (this == AMPERSAND)
            return "&";
        else if (this == ASTERISK)
            return "*";
        else if (this == FWD_SLASH)
            return "/";
        else if (this == BACK_DBL_SLASH)
            return "\\";
        else if (this == CARRET)
            return "^";
        else if (this == L_PAREN)
            return "(";
        else if (this == R_PAREN)
            return ")";
        else if (this == L_BRACKET)
            return "[";
        else if (this == R_BRACKET)
            return "]";
        else if (this == COMMA)
            return ",";
        else if (this == SEMI_COLON)
            return ";";
        else if (this == CALL_SEPERATOR)
            return "::";
        else
            return null;
    }
}
