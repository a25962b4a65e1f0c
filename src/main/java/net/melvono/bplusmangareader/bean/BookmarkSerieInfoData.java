/*
 * Holds one bookmarked series as a mutable bean and turns it into an Android Parcel so it can pass
 * between components. writeToParcel and the Parcel constructor form a pair: the constructor reads
 * the fields in exactly the order they are written, and CREATOR hands each incoming parcel to that
 * constructor. The update list and its BookmarkSerieUpdate entries are not written, so a copy
 * rebuilt from a parcel has that list null.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class BookmarkSerieInfoData implements Parcelable
{
	private boolean online = false;
	private String serie;
	private String url;
	private String batotoId;
	private Date date;
	/**
	 * Kept only in memory. writeToParcel does not carry it, so a parcelled copy loses it.
	 */
	private List<BookmarkSerieUpdate> bookmarkSerieUpdates;
	private boolean newChapters = false;

	public BookmarkSerieInfoData()
	{
	}

	/**
	 * Reads back in the order writeToParcel writes: online, serie, url, batotoId, date millis,
	 * newChapters. Any int above 0 counts as true, so the 1 or 0 written earlier maps back to true
	 * or false.
	 */
	public BookmarkSerieInfoData(Parcel in)
	{
		this.online = in.readInt() > 0;
		this.serie = in.readString();
		this.url = in.readString();
		this.batotoId = in.readString();
		this.date = new Date(in.readLong());
		this.newChapters = in.readInt() > 0;
	}

	public boolean isOnline()
	{
		return this.online;
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}

	public String getSerie()
	{
		return this.serie;
	}

	public void setSerie(String serie)
	{
		this.serie = serie;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getBatotoId()
	{
		return this.batotoId;
	}

	public void setBatotoId(String batotoId)
	{
		this.batotoId = batotoId;
	}

	public Date getDate()
	{
		return this.date;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public List<BookmarkSerieUpdate> getBookmarkSerieUpdates()
	{
		return this.bookmarkSerieUpdates;
	}

	public void setBookmarkSerieUpdates(List<BookmarkSerieUpdate> bookmarkSerieUpdates)
	{
		this.bookmarkSerieUpdates = bookmarkSerieUpdates;
	}

	public boolean isNewChapters()
	{
		return this.newChapters;
	}

	public void setNewChapters(boolean newChapters)
	{
		this.newChapters = newChapters;
	}

	@Override
	public String toString()
	{
		return "BookmarkSerieInfoData [serie=" + this.serie + ", url=" + this.url + ", date=" + this.date + "]";
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing BookmarkSerieInfoData and is
	 * built as outer.new BookmarkSerieUpdate(chapter, language, group). Its three fields are final
	 * and fixed at construction.
	 */
	public class BookmarkSerieUpdate
	{
		private final String chapter;
		private final String language;
		private final String group;

		public BookmarkSerieUpdate(String chapter, String language, String group)
		{
			super();
			this.chapter = chapter;
			this.language = language;
			this.group = group;
		}

		public String getChapter()
		{
			return this.chapter;
		}

		public String getLanguage()
		{
			return this.language;
		}

		public String getGroup()
		{
			return this.group;
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Booleans go out as ints, because the byte cast widens to int, to match readInt in the
		// constructor. The date goes out as epoch milliseconds, so a date one second past the
		// epoch is written as 1000.
		dest.writeInt(isOnline() ? (byte) 1 : (byte) 0);
		dest.writeString(this.serie);
		dest.writeString(this.url);
		dest.writeString(this.batotoId);
		dest.writeLong(this.date.getTime());
		dest.writeInt(this.newChapters ? (byte) 1 : (byte) 0);
	}

	public static final Creator<BookmarkSerieInfoData> CREATOR = new Creator<BookmarkSerieInfoData>()
	{
		@Override
		public BookmarkSerieInfoData createFromParcel(Parcel in)
		{
			return new BookmarkSerieInfoData(in);
		}

		@Override
		public BookmarkSerieInfoData[] newArray(int size)
		{
			return new BookmarkSerieInfoData[size];
		}
	};
}
