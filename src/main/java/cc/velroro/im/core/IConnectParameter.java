/*
 * Holds one connection's account and server settings, plus a logging flag. They are carried across
 * processes as a Parcelable, converted to and from JSON, and ordered. The parcel holds four
 * strings, the port, and then the flag as an int, and readFromParcel reads them back in that same
 * order. CREATOR rebuilds instances through the private parcel constructor. The ordering compares
 * domain, service name, name and password, and ignores port and the flag.
 */
package cc.velroro.im.core;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class IConnectParameter implements Parcelable, Comparable<IConnectParameter>
{

    /**
     * Parcelable requires this static field to be named CREATOR.
     */
    public static final Parcelable.Creator<IConnectParameter> CREATOR = new Parcelable.Creator<IConnectParameter>()
    {

        @Override
        public IConnectParameter createFromParcel(final Parcel source)
        {
            return new IConnectParameter(source);
        }

        @Override
        public IConnectParameter[] newArray(final int size)
        {
            return new IConnectParameter[size];
        }
    };

    private String name;
    private String password;
    private String domain;
    private String serviceName;
    private int port;

    /**
     * Set by neither the five-argument constructor nor the JSON constructor, so it is false unless
     * setLogEnabled or a parcel sets it.
     */
    private boolean logEnabled;

    @Override
    public int compareTo(final IConnectParameter that)
    {
        return this.compareWith(that);
    }

    public IConnectParameter()
    {
    }

    public IConnectParameter(final String name, final String password,
            final String domain, final String serviceName, final int port)
    {
        this.name = name;
        this.password = password;
        this.domain = domain;
        this.serviceName = serviceName;
        this.port = port;
    }
    
    /**
     * optString yields "" and optInt yields 0 for a missing key, so these fields are never null.
     * logEnabled is not read here and stays false.
     */
    public IConnectParameter(final JSONObject json)
    {
        this.name = json.optString("name");
        this.password = json.optString("password");
        this.domain = json.optString("domain");
        this.serviceName = json.optString("serviceName");
        this.port = json.optInt("port");
    }

    private IConnectParameter(final Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The write order must match readFromParcel exactly, or the fields are read back shifted.
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(domain);
        dest.writeString(serviceName);

        dest.writeInt(port);

        // Stored as 1 or 0. On reading, any value other than 1 becomes false.
        dest.writeInt(logEnabled?1:0);
    }

    protected void readFromParcel(final Parcel in)
    {
        name = in.readString();
        password = in.readString();
        domain = in.readString();
        serviceName = in.readString();

        port = in.readInt();

        logEnabled = in.readInt() == 1;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(final String domain)
    {
        this.domain = domain;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(final String serviceName)
    {
        this.serviceName = serviceName;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(final int port)
    {
        this.port = port;
    }
    
    /**
     * JSONObject.put with a null value removes the key, so null fields are left out. The JSON
     * constructor then reads them as "".
     */
    public void writeToJson(JSONObject json) throws JSONException{
    	json.put("name", name);
    	json.put("password", password);
    	json.put("domain", domain);
    	json.put("serviceName", serviceName);
    	json.put("port", port);
    	json.put("logEnabled", logEnabled);
    }

    @Override
    public String toString()
    {
        return "name=" + name + ",password=" + password + ",domain=" + domain
            + ",serviceName=" + serviceName + ",port=" + port
            +",logEnabled=" + logEnabled;
    }

    /**
     * Compares domain, then serviceName, then name, then password, and returns the first non-zero
     * result. For example, equal domains with service names "a" and "b" give a negative value. A
     * null in any of these fields on either side throws NullPointerException.
     */
    public int compareWith(final IConnectParameter that)
    {
        int val;
        if ((val = domain.compareTo(that.domain)) != 0) return val;
        if ((val = serviceName.compareTo(that.serviceName)) != 0) return val;
        if ((val = name.compareTo(that.name)) != 0) return val;
        if ((val = password.compareTo(that.password)) != 0) return val;
        return 0;
    }

    public boolean isLogEnabled()
    {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled)
    {
        this.logEnabled = logEnabled;
    }

}
