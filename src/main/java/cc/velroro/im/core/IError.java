/*
 * An error value passed between processes, holding an integer code, a message and optional reason
 * text. ConnectorService places it in an IExceptionHolder when a login fails. The parcel order is
 * code, message, reason, and readFromParcel reads them in that order.
 */
package cc.velroro.im.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 错误对象
 */
public class IError implements Parcelable
{

    public static final Parcelable.Creator<IError> CREATOR = new Parcelable.Creator<IError>()
    {

        @Override
        public IError createFromParcel(final Parcel source)
        {
            return new IError(source);
        }

        @Override
        public IError[] newArray(final int size)
        {
            return new IError[size];
        }
    };

    /**
     * Set by the service's connect when a login throws.
     */
    public final static int ERROR_CODE_1 = 0x0001;

    public final static int ERROR_CODE_2 = 0x0002;

    public final static int ERROR_CODE_3 = 0x0003;

    public final static int ERROR_CODE_4 = 0x0004;

    public final static int ERROR_CODE_100 = 100;

    private int errorCode;

    private String message;
    
    private String reasonData;

    public IError()
    {
    }

    public IError(int errorCode, String message)
    {
        // Leaves reasonData null.
        this(errorCode, message, null);
    }
    
    public IError(int errorCode, String message, String reason)
    {
        this.errorCode = errorCode;
        this.message = message;
        this.reasonData = reason;
    }

    private IError(final Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeInt(errorCode);
        dest.writeString(message);
        dest.writeString(reasonData);
    }

    /**
     * Must read the fields in the order writeToParcel wrote them.
     */
    protected void readFromParcel(final Parcel out)
    {
        errorCode = out.readInt();
        message = out.readString();
        reasonData = out.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Set only through the three-argument constructor or a parcel, since there is no setter.
     */
    public String getReasonData()
    {
        return reasonData;
    }

    @Override
    public String toString()
    {
        return "IError [errorCode=" + errorCode + ", message=" + message
            + ", reasonData=" + reasonData + "]";
    }
    
}
