package com.esri.arcgis.discovery.lock;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the connection information for the lock manager implementation.
 */
public class LockManagerConnectionInfo extends JSONObject
{
    /**
     * The constant defining the key in the object for the shared user to connect to.
     */
    public static final String username           = "username";
    /**
     * The constant defining the key in the object for the shared user password.
     */
    public static final String password           = "password";
    /**
     * The constant defining the key in the object for the machines to lock against.
     */
    public static final String machines           = "machines";
    
    /**
     * The JSON form stores the password only as encrypted by putPassword. getPassword decrypts it
     * back with this same Cryptographer.
     */
    private Cryptographer      cryptographer = new Cryptographer();

    /**
     * Creates a new LockManagerConnectionInfo object with empty values.
     * @throws Exception If the operation fails.
     */
    public LockManagerConnectionInfo() throws Exception
    {
        // Both keys are written at construction, so the getters find them present. The empty
        // password still goes through encryption. The machines key stays absent until addMachine
        // is called.
        putUsername("");
        putPassword("");
    }

    /**
     * Sets the shared user name to connect to.
     * @param inUsername The shared user name to connect to.
     */
    public void putUsername(String inUsername)
    {
        put(username, inUsername);
    }

    /**
     * Gets the shared user name to connect to.
     * @return The shared user name to connect to.
     */
    public String getUsername()
    {
        return JSONUtil.getStringProperty(this, username);
    }

    /**
     * Sets the password for the shared user to connect to.
     * @param inPassword The password for the shared user to connect to.
     * @throws Exception If the operation fails.
     */
    public void putPassword(String inPassword) throws Exception
    {
        // Encrypts on every put, so the plain password is never kept in this object.
        put(password, cryptographer.encrypt(inPassword));
    }

    /**
     * Gets the password for the shared user to connect to.
     * @return The password for the shared user to connect to.
     * @throws Exception If the operation fails.
     */
    public String getPassword() throws Exception
    {
        // Decrypts whatever is stored under the password key. A value written directly with put,
        // bypassing putPassword, must already be in the encrypted form.
        return cryptographer.decrypt(getEncryptedPassword());
    }

    /**
     * Gets the encrypted password for the shared user to connect to.
     * @return The encrypted password for the shared user to connect to.
     * @throws Exception If the operation fails.
     */
    public String getEncryptedPassword() throws Exception
    {
        return JSONUtil.getStringProperty(this, password);
    }

    /**
     * Adds an additional machine to lock against.
     * @param inMachine The machine name to lock against.
     */
    public void addMachine(String inMachine)
    {
        JSONArray machinesArray = null;
        // Creates the array on the first add. Duplicate machine names are not filtered.
        if(has(machines))
        {
            machinesArray = getJSONArray(machines);
        }
        else
        {
            machinesArray = new JSONArray();
            put(machines, machinesArray);
        }
        machinesArray.put(inMachine);
    }

    /**
     * Gets the machines to lock against.
     * @return A list of the machines to lock against.
     */
    public List<String> getMachines()
    {
        List<String> machinesList = new ArrayList<String>();

        // Returns an empty list when no machine was added. A new list is built on each call, so
        // changing it does not affect this object.
        if(has(machines))
        {
            JSONArray machinesArray = getJSONArray(machines);
            if(machinesArray != null)
            {
                int len = machinesArray.length();
                for(int i = 0; i < len; i++)
                {
                    machinesList.add(machinesArray.getString(i));
                }
            }
        }

        return machinesList;
    }

}
