/*
 * Parcelable value object for one international code entry: names in four languages, pinyin,
 * abbreviation forms and the numeric code to be entered. writeToParcel and the Parcel constructor
 * form a pair that must stay in step: six strings in a fixed order, then the int. The two char
 * fields travel in neither direction, so a copy rebuilt from a Parcel holds the char default of
 * zero for them. Columns only holds string keys and is not read by this class.
 */
package com.zebra.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 国际编码：中文名称，英文名称，繁体中文，西班牙语，全名拼音，缩写，首字母，英文首字母，需要输入的编码
 */
public class InternationalCode implements Parcelable {
	private String cnName; //中文名称    简体中文
	private String enName; //英文名称
	private String twName; //繁体中文
	private String esName; //西班牙语
	private String fullPinYin; //全名拼音
	private String abbreviation; //缩写
	private char firstAbb; //首字母
	private char enFirst; //英文首字母
	private int code; //需要输入的编码
	
	public InternationalCode(){
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	protected InternationalCode(Parcel in) {
		cnName = in.readString();
		enName = in.readString();
		twName = in.readString();
		esName = in.readString(); 
		fullPinYin = in.readString();
		abbreviation = in.readString();
		code = in.readInt();
	}
	
	/**
	 * An inner, non-static class, yet its fields are constants and can be read as
	 * InternationalCode.Columns.CODE with no instance.
	 */
	public class Columns {
		public static final String ID = "_id";
		public static final String TW_NAME = "twName";
		public static final String ES_NAME = "esName";
		public static final String CN_NAME = "cnName";
		public static final String EN_NAME = "enName";
		public static final String ABBREVIATION = "abbreviation";
		public static final String FULL_PINYIN = "full_pinyin";
		public static final String FIRST_ABB = "first_abb";
		public static final String EN_FIRST = "en_first";
		public static final String CODE = "code";
	}
	
	/**
	 * Android looks up this public static field named CREATOR to rebuild instances from a Parcel;
	 * newArray sizes arrays of them.
	 */
	public static final Creator<InternationalCode> CREATOR = new Creator<InternationalCode>() {

		@Override
		public InternationalCode[] newArray(int size) {
			return new InternationalCode[size];
		}

		@Override
		public InternationalCode createFromParcel(Parcel in) {
			return new InternationalCode(in);
		}
	};

	public String getTwName() {
		return twName;
	}

	public void setTwName(String twName) {
		this.twName = twName;
	}

	public String getEsName() {
		return esName;
	}

	public void setEsName(String esName) {
		this.esName = esName;
	}

	public String getFullPinYin() {
		return fullPinYin;
	}

	public void setFullPinYin(String fullPinYin) {
		this.fullPinYin = fullPinYin;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}

	public char getFirstAbb() {
		return firstAbb;
	}

	public void setFirstAbb(char firstAbb) {
		this.firstAbb = firstAbb;
	}

	public String getCnName() {
		return this.cnName;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public String getEnName() {
		return this.enName;
	}

	public void setEnName(String enName) {
		this.enName = enName;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public char getEnFirst() {
		return this.enFirst;
	}

	public void setEnFirst(char enFirst) {
		this.enFirst = enFirst;
	}

	@Override
	public String toString() {
		return "InternationalCode [cnName=" + cnName + ", enName=" + enName
				+ ", twName=" + twName + ", esName=" + esName
				+ ", fullPinYin=" + fullPinYin + ", abbvertion=" + abbreviation
				+ ", firstAbb=" + firstAbb + ", enFirst=" + enFirst + ", code="
				+ code + "]";
	}

	/**
	 * Zero: the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes cnName, enName, twName, esName, fullPinYin, abbreviation, then code; flag is not
	 * used.
	 */
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(cnName);
		out.writeString(enName);
		out.writeString(twName);
		out.writeString(esName);
		out.writeString(fullPinYin);
		out.writeString(abbreviation);
		out.writeInt(code);
	}
	
}
