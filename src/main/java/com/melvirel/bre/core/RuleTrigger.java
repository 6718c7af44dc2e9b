package com.melvirel.bre.core;

/**
 * RuleTrigger is interface that contains all the possible trigger events corresponding to object operations
 * like insert, update and delete.
 */
public interface RuleTrigger{
	/** This is product specific trigger event used to indicate insert trigger event*/
    public static final int INSERT = 1;
    /** This is product specific trigger event used to indicate update trigger event*/
    public static final int UPDATE = 2;
    /** This is product specific trigger event used to indicate delete trigger event*/
    public static final int DELETE = 3;
}
