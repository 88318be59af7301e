/*
 * Defines the base lock with reference counting and JSON serialization, plus a factory that
 * rebuilds a concrete lock from JSON by its stored class name.
 */
package com.esri.arcgis.discovery.lock;

import org.json.JSONObject;
import com.esri.arcgis.discovery.lock.distributed.DistributedLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;

/**
 * An abstract implementation of a Lock object
 */
public abstract class  Lock
{

    protected static String      TYPE = "type";

    /**
     * Sets an associated Lock object.
     */
    public abstract void setAssociatedLock(Lock associatedLock);
    public abstract int addRef();
    public abstract int release();

    public abstract JSONObject toJSON();

    public static Lock fromJSON(JSONObject jsonToUse)
    {
        // Matches the "type" value against each concrete lock's fully qualified class name;
        // org.json's getString throws if the key is absent.
        if (jsonToUse.getString(TYPE).equals(FSLock.class.getName()))
        {
            return FSLock.fromJSON(jsonToUse);
        }
        else if (jsonToUse.getString(TYPE).equals(DistributedLock.class.getName()))
        {
            return DistributedLock.fromJSON(jsonToUse);
        }

        // An unrecognized type yields null, so callers must check the result.
        return null;
    }

}
