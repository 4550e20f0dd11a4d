/*
 * Stand-in for the host program's database exception. Unchecked: the upgrade classes pass it on
 * without declaring it.
 */
package lorlara.tresos.tresosdb.api.log;

public class TresosDBException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int m_code;

    public TresosDBException(int code, String message)
    {
        super(message);
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }
}
