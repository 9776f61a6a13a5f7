/*
 * A mutable box that a caller passes in empty and that the callee fills with any Parcelable error,
 * such as an IError. writeToParcel stores the value together with its class name through
 * writeParcelable. readFromParcel rebuilds it with this class's class loader, so the value's class
 * must be loadable there.
 */
package cc.velroro.im.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 异常持有者
 */
public class IExceptionHolder implements Parcelable
{

    public static final Parcelable.Creator<IExceptionHolder> CREATOR = new Parcelable.Creator<IExceptionHolder>()
    {

        @Override
        public IExceptionHolder createFromParcel(final Parcel source)
        {
            return new IExceptionHolder(source);
        }

        @Override
        public IExceptionHolder[] newArray(final int size)
        {
            return new IExceptionHolder[size];
        }
    };

    /**
     * Null until setException is called. A null is written as a null marker and reads back as
     * null.
     */
    private Parcelable exception;

    public IExceptionHolder()
    {
    }

    private IExceptionHolder(final Parcel in)
    {
        readFromParcel(in);
    }

    /**
     * Returns the same CREATOR, for code that looks it up through a method.
     */
    public static Parcelable.Creator<IExceptionHolder> getCreator()
    {
        return IExceptionHolder.CREATOR;
    }

    public Parcelable getException()
    {
        return exception;
    }

    public void setException(Parcelable exception)
    {
        this.exception = exception;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeParcelable(exception, flags);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void readFromParcel(final Parcel in)
    {
        exception = in.readParcelable( getClass().getClassLoader() );
    }

    @Override
    public String toString()
    {
        return "IExceptionHolder [parcelableException=" + exception + "]";
    }

}
