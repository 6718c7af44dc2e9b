package com.melvirel.bre.engine;

/**
 * <code>ExpressionToken</code> will encapsulate tokens parsed in an expression.
 *
 *
 */
public interface ExpressionToken
{

	/**
	 * Get the type of the token.
	 * 
	 * @return TokenConstants
	 */
	public TokenConstants getType();

	/**
	 * Get the value of the token.
	 * 
	 * @return String
	 */
	public String getValue();

	/**
	 * Set the type of the token.
	 * 
	 * @param type
	 */
	public void setType(TokenConstants type);

	/**
	 * Set the value for this token.
	 * 
	 * @param value
	 */
	public void setValue(String value);

}
