/*
 * Stand-in for the host program's status factory interface.
 */
package lorlara.tresos.lib2.util;

import java.util.Date;

public interface IOperationStatusFactory<T>
{
    T newStatus(String code, Object[] params);

    T newStatus(String code, Object[] params, Date timestamp);

    Class<T> getOperationStatusClass();
}
