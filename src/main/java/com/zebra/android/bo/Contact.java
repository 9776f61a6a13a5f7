/*
 * Holds a contact's name, number, tag, timestamps and profile details, and carries them between
 * components as a Parcel. It has no JSON form. writeToParcel and readFromParcel move the thirteen
 * fields in one fixed order. CREATOR rebuilds a contact by making an empty one and filling it
 * through readFromParcel.
 */
package com.zebra.android.bo;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

	private String name;

	private String number;
	
	private String tag;

	/**
	 * Both timestamps stay 0 until a setter or parcel gives them a value.
	 */
	private long createdTime;
	
	private long updatedTime;
	
	/**
	 * 邮箱
	 */
	private String email;
	
	/**
	 * 公司
	 */
	private String company;
	
	/**
	 * 头像地址
	 */
	private String avatar;

    private String note;

    private String address;

    private String nickname;

    private String title;

    private String department;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompany() {
		return company;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getCreatedTime() {
		return createdTime;
	}

    @Override
    public String toString() {
        // Only name and number appear in this text; the other eleven fields are left out.
        return "Contact{" +
               "name='" + name + '\'' +
               ", number='" + number + '\'' +
               '}';
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The read order differs from the order the fields are declared in (email, avatar and company
	 * come before the two timestamps). It must follow writeToParcel exactly, or the strings and
	 * longs fall out of line.
	 */
	private void readFromParcel(Parcel in) {
		name = in.readString();
		number = in.readString();
		tag = in.readString();
		email = in.readString();
		avatar = in.readString();
		company = in.readString();
		createdTime = in.readLong();
        updatedTime = in.readLong();
        note=in.readString();
        address=in.readString();
        nickname=in.readString();
        title=in.readString();
        department=in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every field is written, including null strings, and readFromParcel reads them back as
		// null.
		dest.writeString(name);
		dest.writeString(number);
		dest.writeString(tag);
		dest.writeString(email);
		dest.writeString(avatar);
		dest.writeString(company);
		dest.writeLong(createdTime);
        dest.writeLong(updatedTime);
        dest.writeString(note);
        dest.writeString(address);
        dest.writeString(nickname);
        dest.writeString(title);
        dest.writeString(department);
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}

		@Override
		public Contact createFromParcel(Parcel source) {
            // No Parcel constructor exists, so the creator fills a default instance.
            // readFromParcel is private, and this nested class is the only caller shown.
            Contact c = new Contact();
            c.readFromParcel(source);
            return c;
		}
	};
}
