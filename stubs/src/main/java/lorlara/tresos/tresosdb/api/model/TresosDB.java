/*
 * Stand-in for the host program's project database: only its file.
 */
package lorlara.tresos.tresosdb.api.model;

import java.io.File;

public class TresosDB
{
    private final File m_dbFile;

    public TresosDB(File dbFile)
    {
        m_dbFile = dbFile;
    }

    public File getDbFile()
    {
        return m_dbFile;
    }
}
