/*
 * Stand-in for the host program's model upgrade base class, which the plug-in's upgrade classes
 * extend.
 */
package lorlara.tresos.tresosdb.api.model;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tresosdb.api.log.TresosDBException;

import java.io.File;

public abstract class DBModelUpgrade
{
    private TresosDB m_tresosDB;
    private File m_tresosDBNewFile;
    private APIOperationStatus m_upgradeStatus;

    protected abstract void doUpgrade() throws TresosDBException;

    protected TresosDB getTresosDB()
    {
        return m_tresosDB;
    }

    protected File getTresosDBNewFile()
    {
        return m_tresosDBNewFile;
    }

    protected APIOperationStatus getUpgradeStatus()
    {
        return m_upgradeStatus;
    }

    /**
     * The host's call: upgrades the given database into the new file and returns the status the
     * upgrade collected.
     */
    public APIOperationStatus upgrade(TresosDB tresosDB, File tresosDBNewFile) throws TresosDBException
    {
        m_tresosDB = tresosDB;
        m_tresosDBNewFile = tresosDBNewFile;
        m_upgradeStatus = APIOperationStatus.getOkStatus();
        doUpgrade();
        return m_upgradeStatus;
    }
}
