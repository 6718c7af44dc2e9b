package com.melvirel.bre.util.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains the message merge. Initializes and exposes messages from the properties file.
 */
public class Messages
{
    /**
     * Fully qualified base name, without the .properties suffix.
     */
    private static final String BUNDLE_NAME = "com.melvirel.bre.util.message.messages"; //$NON-NLS-1$

    /**
     * Loaded once, with the default locale, when the class is first initialised.
     * ResourceBundle.getBundle looks for messages.properties and its locale variants in this
     * package on the classpath. If no bundle by that name exists, it throws
     * MissingResourceException at this point. That surfaces as ExceptionInInitializerError on the
     * first call to any method, so the catch blocks below only handle a key missing from a bundle
     * that was found.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Private constructor.
     */
    private Messages()
    {
        // Did nothing.
    }

    /**
     * Get the missing data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The missing data message.
     */
    public static String getMissingDataMessage(String sRequestName)
    {
        // The position in the array fixes the placeholder, so the request name fills {0}. Each new
        // String throws NullPointerException on a null argument. That is not a
        // MissingResourceException, so it propagates to the caller instead of falling back to the
        // default message.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the MissingData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.MissingData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            // The stack trace only goes to standard error. The caller still receives a readable
            // message from the fallback below.
            e.printStackTrace();
        }
        // Reached only when the key is absent from the bundle. The fallback names the request but
        // drops every other argument.
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the missing data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sElement the element name.
     * @param sXPATH the xPath to the element.
     * @return The missing data message.
     */
    public static String getMissingDataMessage(String sRequestName, String sElement, String sXPATH)
    {
        // The request name fills {0}, the element {1} and the XPath {2}. If the pattern refers to
        // an index past the array, such as {3}, MessageFormat leaves that placeholder as literal
        // text. A malformed pattern throws IllegalArgumentException, which is not caught here.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sElement), new String(sXPATH)
            };

            // The orchestrator properties file contains the MissingData_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.MissingData_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        // Same fallback as the one-argument overload, so the element and XPath do not appear when
        // the key is missing.
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the invalid data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sElement the element name.
     * @param sXPATH the xPath to the element.
     * @param sValidData the list of valid data.
     * @return The invalid data message.
     */
    public static String getInvalidDataMessage(String sRequestName, String sElement, String sXPATH,
                                               String sValidData)
    {
        // The request name fills {0}, the element {1}, the XPath {2} and the valid data {3}. This
        // overload uses the InvalidData_AdditionalData key, while the three-argument one uses
        // InvalidData. MessageFormat treats a single apostrophe in the pattern as a quote, so the
        // properties text must write two apostrophes to show one.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sElement), new String(sXPATH),
                new String(sValidData)
            };

            // The orchestrator properties file contains the InvalidData_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.InvalidData_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the invalid data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sElement the element name.
     * @param sXPATH the xPath to the element.
     * @return The invalid data message.
     */
    public static String getInvalidDataMessage(String sRequestName, String sElement, String sXPATH)
    {
        // The request name fills {0}, the element {1} and the XPath {2}. The same three arguments
        // as the three-argument missing-data overload, but a different key.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sElement), new String(sXPATH)
            };

            // The orchestrator properties file contains the InvalidData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.InvalidData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the invalid method message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sMethodName The name of the method.
     * @param sReason The reason for the error.
     * @return The invalid method message.
     */
    public static String getInvalidMethodMessage(String sRequestName, String sMethodName,
                                                 String sReason)
    {
        // The request name fills {0}, the method name {1} and the reason {2}. A null reason throws
        // NullPointerException before the lookup.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sMethodName), new String(sReason)
            };

            // The orchestrator properties file contains the InvalidMethod key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.InvalidMethod"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the empty data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sObjectType The object type.
     * @param sCriteria The search criteria.
     * @return The empty data message.
     */
    public static String getEmptyDataMessage(String sRequestName, String sObjectType,
                                             String sCriteria)
    {
        // The request name fills {0}, the object type {1} and the criteria {2}. The arguments
        // match getListofEmptyData, but the key differs.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sObjectType), new String(sCriteria)
            };

            // The orchestrator properties file contains the EmptyData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.EmptyData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the data read failed message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that could not be performed.
     * @return The data read failed message.
     */
    public static String getDataReadFailedMessage(String sRequestName, String sOperation)
    {
        // The request name fills {0} and the operation {1}. The overload with an operation reads
        // the _AdditionalData key, and the one-argument overload reads the plain key.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation)
            };

            // The orchestrator properties file contains the DataReadFailed_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DataReadFailed_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the data read failed message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The data read failed message.
     */
    public static String getDataReadFailedMessage(String sRequestName)
    {
        // Only {0} is supplied, so any {1} left in the DataReadFailed pattern prints literally.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the DataReadFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DataReadFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the data write failed message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that could not be performed.
     * @return The data write failed message.
     */
    public static String getDataWriteFailedMessage(String sRequestName, String sOperation)
    {
        // The request name fills {0} and the operation {1}. Uses the _AdditionalData key, unlike
        // the one-argument overload.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation)
            };

            // The orchestrator properties file contains the DataWriteFailed_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DataWriteFailed_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the data write failed message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The data write failed message.
     */
    public static String getDataWriteFailedMessage(String sRequestName)
    {
        // Only {0}, the request name, is supplied to the DataWriteFailed pattern.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the DataWriteFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DataWriteFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the operation failed message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that failed to perform.
     * @return The operation failed message.
     */
    public static String getOperationFailedMessage(String sRequestName, String sOperation)
    {
        // The request name fills {0} and the operation {1}. There is no one-argument overload for
        // this key.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation)
            };

            // The orchestrator properties file contains the OperationFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.OperationFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the element data retrieval failed message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sElement The element whose data could not be retrieved.
     * @return The element data retrieval failed message.
     */
    public static String getElementDataRetrievalFailedMessage(String sRequestName, String sElement)
    {
        // The request name fills {0} and the element {1}. Uses the _AdditionalData key, unlike the
        // one-argument overload.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sElement)
            };

            // The orchestrator properties file contains the ElementDataRetrievalFailed_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ElementDataRetrievalFailed_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the element data retrieval failed message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The element data retrieval failed message.
     */
    public static String getElementDataRetrievalFailedMessage(String sRequestName)
    {
        // Only {0}, the request name, is supplied to the ElementDataRetrievalFailed pattern.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the ElementDataRetrievalFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ElementDataRetrievalFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the resource initialization error message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sResourceName The name of the resource.
     * @return The resource initialization error message.
     */
    public static String getResourceInitializationError(String sRequestName, String sResourceName)
    {
        // The request name fills {0} and the resource name {1}. The method name says Error but the
        // key says Failed, so search by the key string when editing the properties file.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sResourceName)
            };

            // The orchestrator properties file contains the ResourceInitializationFailed_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ResourceInitializationFailed_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the resource initialization error message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The resource initialization error message.
     */
    public static String getResourceInitializationError(String sRequestName)
    {
        // Only {0}, the request name, is supplied to the ResourceInitializationFailed pattern.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the ResourceInitializationFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ResourceInitializationFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the component disabled message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sComponentName The name of the component.
     * @return The component disabled message.
     */
    public static String getComponentDisabledMessage(String sRequestName, String sComponentName)
    {
        // The request name fills {0} and the component name {1}. Uses the _AdditionalData key,
        // unlike the one-argument overload.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sComponentName)
            };

            // The orchestrator properties file contains the ComponentDisabled_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ComponentDisabled_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the component disabled message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @return The component disabled message.
     */
    public static String getComponentDisabledMessage(String sRequestName)
    {
        // Only {0}, the request name, is supplied to the ComponentDisabled pattern.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName)
            };

            // The orchestrator properties file contains the ComponentDisabled key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ComponentDisabled"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the role not assigned message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sUser The name of the user.
     * @param sRole The role that must be assigned.
     * @return The role not assigned message.
     */
    public static String getRoleNotAssignedMessage(String sRequestName, String sUser, String sRole)
    {
        // The request name fills {0}, the user {1} and the role {2}.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sUser), new String(sRole)
            };

            // The orchestrator properties file contains the RoleNotAssigned key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.RoleNotAssigned"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the unexpected output message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sComponentName The name of the component.
     * @param sObtainedValue The obtained output value.
     * @param sExpectedValue The expected output value.
     * @return The unexpected output message.
     */
    public static String getUnexpectedOutputMessage(String sRequestName, String sComponentName,
                                                    String sObtainedValue, String sExpectedValue)
    {
        // The request name fills {0}, the component {1}, the obtained value {2} and the expected
        // value {3}. Swapping the last two arguments at a call site swaps them in the text with no
        // error.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sComponentName), new String(sObtainedValue),
                new String(sExpectedValue)
            };

            // The orchestrator properties file contains the UnexpectedOutput key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.UnexpectedOutput"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the object state message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that was being performed.
     * @param sObjectName The object that was being accessed.
     * @param sObjectState The state of the object.
     * @return The object state message.
     */
    public static String getObjectStateMessage(String sRequestName, String sOperation,
                                               String sObjectName, String sObjectState)
    {
        // The request name fills {0}, the operation {1}, the object name {2} and the state {3}.
        // The three getObjectStateMessage overloads differ only in argument count, and each reads
        // its own key.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sObjectName),
                new String(sObjectState)
            };

            // The orchestrator properties file contains the ObjectState key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ObjectState"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the object state message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that was being performed.
     * @param sObjectName The object that was being accessed.
     * @param sObjectState The state of the object.
     * @param sRecommendation The recommendation.
     * @return The object state message.
     */
    public static String getObjectStateMessage(String sRequestName, String sOperation,
                                               String sObjectName, String sObjectState,
                                               String sRecommendation)
    {
        // The same four placeholders as the four-argument overload, plus the recommendation in
        // {4}. The key is ObjectState_AdditionalData.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sObjectName),
                new String(sObjectState), new String(sRecommendation)
            };

            // The orchestrator properties file contains the ObjectState_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ObjectState_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the object state message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName         The name of the request which encountered the error.
     * @param sAction              The action that was being performed.
     * @param sObjectName          The object that was being accessed.
     * @param sReason              The reason for the object state.
     * @param sComponent           The component raising the exception.
     * @param sExceptionDetail     The exception detail.
     * @return The object state message.
     */
    public static String getObjectStateMessage(String sRequestName, String sAction,
                                               String sObjectName, String sReason,
                                               String sComponent, String sExceptionDetail)
    {
        // The request name fills {0}, the action {1}, the object name {2}, the reason {3}, the
        // component {4} and the exception detail {5}. The key is ObjectState_Descriptive. Here {3}
        // is a reason, whereas in the other overloads it is the object state.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sAction), new String(sObjectName),
                new String(sReason), new String(sComponent), new String(sExceptionDetail)
            };

            // The orchestrator properties file contains the ObjectState_Descriptive key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ObjectState_Descriptive"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the dependent component operation failed message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The failed operation.
     * @param sComponentName The name of the component.
     * @return The dependent component operation failed message.
     */
    public static String getDependentComponentOperationFailedMessage(String sRequestName,
                                                                     String sOperation,
                                                                     String sComponentName)
    {
        // The request name fills {0}, the operation {1} and the component name {2}. The key
        // DependentOperationFailed drops the word Component used in the method name.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sComponentName)
            };

            // The orchestrator properties file contains the DependentOperationFailed key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DependentOperationFailed"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the dependent component operation failed message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName       The name of the request which encountered the error.
     * @param sOperation         The failed operation.
     * @param sComponentName     The name of the component.
     * @param sExceptionDetails  The exception detail.
     * @return The dependent component operation failed message.
     */
    public static String getDependentComponentOperationFailedMessage(String sRequestName,
                                                                     String sOperation,
                                                                     String sComponentName,
                                                                     String sExceptionDetails)
    {
        // The same three placeholders as the three-argument overload, with the exception details
        // in {3}. The key is DependentOperationFailed_AdditionalData.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sComponentName),
                new String(sExceptionDetails)
            };

            // The orchestrator properties file contains the DependentOperationFailed_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DependentOperationFailed_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the exception encountered message. Passes the required parameters to the placeholders
     * in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sExceptionName The exception that was encountered.
     * @return The exception encountered message.
     */
    public static String getExceptionEncounteredMessage(String sRequestName, String sExceptionName)
    {
        // The request name fills {0} and the exception name {1}.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sExceptionName)
            };

            // The orchestrator properties file contains the ExceptionEncountered key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ExceptionEncountered"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the message specific error message. Passes the required parameters to the placeholders in
     * the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that was being performed.
     * @param sTask The task text to be inserted into the message.
     * @return The message specific error.
     */
    public static String getMessageSpecificErrorMessage(String sRequestName,
                                                        String sOperation, String sTask)
    {
        // The request name fills {0}, the operation {1} and the task {2}. In the two-argument
        // overload the task moves to {1}, so the two patterns are not interchangeable.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sTask)
            };

            // The orchestrator properties file contains the MessageSpecific_AdditionalData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.MessageSpecific_AdditionalData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the message specific error message. Passes the required parameters to the placeholders in
     * the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sTask The task text to be inserted into the message.
     * @return The message specific error.
     */
    public static String getMessageSpecificErrorMessage(String sRequestName,
                                                        String sTask)
    {
        // The request name fills {0} and the task {1}.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sTask)
            };

            // The orchestrator properties file contains the MessageSpecific key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.MessageSpecific"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the mutually exclusive message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sCondition The condiion that was being performed.
     * @param sElement1 The first element.
     * @param sElement2 The second element.
     * @return The mutually exclusive message.
     */
    public static String getMutuallyExclusiveMessage(String sRequestName, String sCondition,
                                                     String sElement1, String sElement2)
    {
        // The request name fills {0}, the condition {1}, the first element {2} and the second
        // element {3}.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sCondition), new String(sElement1),
                new String(sElement2)
            };

            // The orchestrator properties file contains the MutuallyExclusive key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.MutuallyExclusive"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the no permission message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sUser The user name.
     * @param sOperation The operation that was being performed.
     * @return The no permission message.
     */
    public static String getNoPermissionMessage(String sRequestName, String sUser, String sOperation)
    {
        // The request name fills {0}, the user {1} and the operation {2}. The argument order
        // differs from getRoleNotAssignedMessage only in what follows the user.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sUser), new String(sOperation)
            };

            // The orchestrator properties file contains the NoPermission key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.NoPermission"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the data write failed with reason message. Passes the required parameters to the
     * placeholders in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that was being performed.
     * @param sReason The reason for the failure.
     * @return The data write failed with reason message.
     */
    public static String getDataWriteFailedWithReason(String sRequestName, String sOperation,
                                                      String sReason)
    {
        // The request name fills {0}, the operation {1} and the reason {2}. This reads its own
        // key, not the DataWriteFailed or DataWriteFailed_AdditionalData keys.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sReason)
            };

            // The orchestrator properties file contains the DataWriteFailedWithReason key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.DataWriteFailedWithReason"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the default message if the resource properties could not be accessed.
     * @param sRequestName The request name.
     * @return The default message.
     */
    private static String getDefaultMessage(String sRequestName)
    {
        // A null name is only reachable from methods that never wrap sRequestName in new String,
        // such as the lookups without formatting at the end of the class. Every other caller
        // throws NullPointerException first. For example, "Submit" gives "The request Submit did
        // not process successfully.", and null gives "The request did not process successfully."
        if (sRequestName != null)
            return "The request " + sRequestName + " did not process successfully.";
        else
            return "The request did not process successfully.";
    }

    /**
     * Get the Empty data message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param stType The Empty data type.
     * @param stCriteria The criteria.
     * @return The Empty data message.
     */
    public static String getListofEmptyData(String sRequestName, String stType,
                                            String stCriteria)
    {
        // The request name fills {0}, the type {1} and the criteria {2}.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(stType), new String(stCriteria)
            };

            // The orchestrator properties file contains the ListofEmptyData key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ListofEmptyData"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the object status message. Passes the required parameters to the placeholders in the
     * message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sOperation The operation that was being performed.
     * @param sType The object type that was being accessed.
     * @param sStatus The status of the object.
     * @return The object status message.
     */
    public static String getObjectStatus(String sRequestName, String sOperation, String sType,
                                         String sStatus)
    {
        // The request name fills {0}, the operation {1}, the type {2} and the status {3}. This is
        // the ObjectStatus key, not ObjectState.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sRequestName), new String(sOperation), new String(sType),
                new String(sStatus)
            };

            // The orchestrator properties file contains the ObjectStatus key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.ObjectStatus"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * This method will format the error message with the parameters passes.
     * @param stRequestName The name of the request which encountered the error.
     * @param stError The error text.
     * @return The formatted exception message.
     */
    public static String getNewExceptionEncounteredMessage(String stRequestName, String stError)
    {
        // The request name fills {0} and the error text {1}. Apostrophes or braces inside the
        // error text are inserted as argument values, not parsed as pattern syntax.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(stRequestName), new String(stError)
            };

            // The orchestrator properties file contains the NewExceptionMessage key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.NewExceptionMessage"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(stRequestName);
    }

    /**
     * Get the invalid number of prompts message. Passes the required parameters to the placeholders
     * in the message string.
     * @param sRequestName The name of the request which encountered the error.
     * @param sNumberOfPrompts The number of prompts.
     * @return The number of prompts message.
     */
    public static String getInvalidNumberOfPromptsMessage(String sRequestName, String sNumberOfPrompts)
    {
        // Only the number of prompts is passed, and it fills {0**}. sRequestName is used solely by
        // the fallback below, so it never appears in the formatted message.
        try
        {
            // Copy strings into a temporary object.
            Object[] messageArguments =
            {
                new String(sNumberOfPrompts)
            };

            // The orchestrator properties file contains the InvalidNumberOfPromptsMessage key.
            return MessageFormat.format(RESOURCE_BUNDLE.getString("Orchestrator.InvalidNumberOfPromptsMessage"),
                                           messageArguments);
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Return the invalid prompts message.
     * @param sRequestName The name of the request which encountered the error.
     * @return String The invalid prompts message.
     */
    public static String getInvalidPromptsMessage(String sRequestName)
    {
        try
        {
            // Returned exactly as stored, without MessageFormat. Doubled apostrophes or braces in
            // this value therefore appear literally, unlike the values read by the formatting
            // methods above.
            return RESOURCE_BUNDLE.getString("Orchestrator.InvalidPromptsMessage");
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        // The fallback is used for a missing key, and here it is also the only place the request
        // name is used.
        return getDefaultMessage(sRequestName);
    }

    /**
     * Return the error message when the index file could not be retrieved.
     * @param sRequestName The name of the request which encountered the error.
     * @return String The error message.
     */
    public static String getIndexFileNotRetrievedMessage(String sRequestName)
    {
        try
        {
            // Returned as stored, with no placeholder substitution.
            return RESOURCE_BUNDLE.getString("Orchestrator.IndexFileCouldNotBeRetrieved");
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the error message when there is no ISV entry in the Index file.
     * @param sRequestName The name of the request which encountered the error.
     * @return String the error message.
     */
    public static String getIndexEntryMissingMessage(String sRequestName)
    {
        try
        {
            // Returned as stored, with no placeholder substitution.
            return RESOURCE_BUNDLE.getString("Orchestrator.NoISVDetailsInIndexFile");
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }

    /**
     * Get the error message when the deployment failed.
     * @param sRequestName The name of the request which encountered the error.
     * @return String the Deployment failed message.
     */
    public static String getDeploymentFailedMessage(String sRequestName)
    {
        try
        {
            // Returned as stored, with no placeholder substitution.
            return RESOURCE_BUNDLE.getString("Orchestrator.DeploymentFailed");
        }
        catch (MissingResourceException e)
        {
            e.printStackTrace();
        }
        return getDefaultMessage(sRequestName);
    }
}
