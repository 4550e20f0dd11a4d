/*
 * Stand-in for the host program's status class: only the members that the plug-in and the host
 * launcher call.
 */
package lorlara.tresos.lib2.api.log;

import lorlara.tresos.lib2.util.ResourceHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A status with a code, a severity, message parameters and child statuses. The severity of a
 * status is the highest of its own and its children's.
 */
public class APIOperationStatus
{
    private final String m_code;
    private int m_severity;
    private final Object[] m_parameters;
    private final boolean m_userStatus;
    private final Date m_timestamp;
    private final List<APIOperationStatus> m_children = new ArrayList<APIOperationStatus>();

    protected APIOperationStatus(String code, int severity, Object[] parameters, boolean userStatus)
    {
        this(code, severity, parameters, userStatus, new Date());
    }

    public APIOperationStatus(String code, int severity, Object[] parameters, boolean userStatus, Date timestamp)
    {
        m_code = code;
        m_severity = severity;
        m_parameters = parameters;
        m_userStatus = userStatus;
        m_timestamp = timestamp;
    }

    /**
     * A new ok status on every call, since callers add their statuses to it.
     */
    public static APIOperationStatus getOkStatus()
    {
        return new APIOperationStatus(null, 0, null, false);
    }

    public void addStatus(APIOperationStatus status)
    {
        m_children.add(status);
        m_severity = Math.max(m_severity, status.getSeverity());
    }

    public String getCode()
    {
        return m_code;
    }

    public int getSeverity()
    {
        return m_severity;
    }

    public List<APIOperationStatus> getChildren()
    {
        return m_children;
    }

    /**
     * The message registered for the code in the resource bundle named by
     * getResourceBundleName, formatted with the parameters.
     */
    public String getMessage(boolean withCode)
    {
        String pattern = ResourceHandler.getString(getResourceBundleName(), m_code);
        String message = MessageFormat.format(pattern, m_parameters);
        return withCode ? m_code + ": " + message : message; //$NON-NLS-1$
    }

    public String getResourceBundleName()
    {
        return null;
    }
}
