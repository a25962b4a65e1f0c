/*
 * Describes one chapter, with its series, source, release date and the reader's progress, as a
 * mutable bean that Android can pass in a Parcel. Subclasses extend it by calling the Parcel
 * constructor and super.writeToParcel first and then appending their own fields, so the field
 * order here is the start of their parcel layout. The selected flag is not parcelled, so a rebuilt
 * copy always starts unselected.
 */
package net.melvono.bplusmangareader.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import unnamed.AppUtils;

public class ChapterInfoData implements Parcelable
{
	private String serie;
	private String volume;
	private String chapter;
	private String url;
	private String chapterTitle;
	private Date releaseDate;
	private String batotoSerieId;
	private String scanlator;
	private String language;
	private boolean serieBookmarked;
	/**
	 * Progress fields start at 0 and unread until set, and they travel in the parcel.
	 */
	private float progression = 0;
	private boolean markedAsRead = false;
	private int lastPage = 0;
	private int pageCount = 0;
	/**
	 * In-memory only. The Parcel constructor never reads it, so it stays false there.
	 */
	private boolean selected = false;

	public ChapterInfoData()
	{
	}

	/**
	 * Reads in the exact order writeToParcel writes. Booleans here use single bytes rather than
	 * ints, so each readByte must pair with a writeByte. A null release date was written as 0, so
	 * it comes back as new Date(0), the epoch, rather than null.
	 */
	public ChapterInfoData(Parcel in)
	{
		this.serie = in.readString();
		this.volume = in.readString();
		this.chapter = in.readString();
		this.url = in.readString();
		this.chapterTitle = in.readString();
		this.releaseDate = new Date(in.readLong());
		this.batotoSerieId = in.readString();
		this.scanlator = in.readString();
		this.language = in.readString();
		this.serieBookmarked = in.readByte() > 0;
		this.progression = in.readFloat();
		this.markedAsRead = in.readByte() > 0;
		this.lastPage = in.readInt();
		this.pageCount = in.readInt();
	}

	public String getSerie()
	{
		return this.serie;
	}

	public void setSerie(String serie)
	{
		this.serie = serie;
	}

	public String getVolume()
	{
		return this.volume;
	}

	public void setVolume(String volume)
	{
		this.volume = volume;
	}

	public String getChapter()
	{
		return this.chapter;
	}

	public void setChapter(String chapter)
	{
		this.chapter = chapter;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getChapterTitle()
	{
		return this.chapterTitle;
	}

	public void setChapterTitle(String chapterTitle)
	{
		this.chapterTitle = chapterTitle;
	}

	public Date getReleaseDate()
	{
		return this.releaseDate;
	}

	/**
	 * Takes text rather than a Date and stores whatever AppUtils.getDate returns for it.
	 */
	public void setReleaseDate(String releaseDate)
	{
		this.releaseDate = AppUtils.getDate(releaseDate);
	}

	public String getBatotoSerieId()
	{
		return this.batotoSerieId;
	}

	public void setBatotoSerieId(String batotoSerieId)
	{
		this.batotoSerieId = batotoSerieId;
	}

	public String getScanlator()
	{
		return this.scanlator;
	}

	public void setScanlator(String scanlator)
	{
		this.scanlator = scanlator;
	}

	public String getLanguage()
	{
		return this.language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public boolean isSerieBookmarked()
	{
		return this.serieBookmarked;
	}

	public void setSerieBookmarked(boolean serieBookmarked)
	{
		this.serieBookmarked = serieBookmarked;
	}

	public float getProgression()
	{
		return this.progression;
	}

	public void setProgression(float progression)
	{
		this.progression = progression;
	}

	public boolean isMarkedAsRead()
	{
		return this.markedAsRead;
	}

	public void setMarkedAsRead(boolean markedAsRead)
	{
		this.markedAsRead = markedAsRead;
	}

	public int getLastPage()
	{
		return this.lastPage;
	}

	public void setLastPage(int lastPage)
	{
		this.lastPage = lastPage;
	}

	public int getPageCount()
	{
		return this.pageCount;
	}

	public void setPageCount(int pageCount)
	{
		this.pageCount = pageCount;
	}

	public boolean isSelected()
	{
		return this.selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public String toString()
	{
		return "ChapterInfoData [serie=" + this.serie + ", volume=" + this.volume + ", chapter=" + this.chapter + ", url=" + this.url + ", chapterTitle="
				+ this.chapterTitle + "]";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(this.serie);
		dest.writeString(this.volume);
		dest.writeString(this.chapter);
		dest.writeString(this.url);
		dest.writeString(this.chapterTitle);
		// A long cannot hold null, so a null date is flattened to 0. The reading side then turns
		// that 0 into a Date at the epoch.
		dest.writeLong(this.releaseDate == null ? 0 : this.releaseDate.getTime());
		dest.writeString(this.batotoSerieId);
		dest.writeString(this.scanlator);
		dest.writeString(this.language);
		// One byte per flag, 1 for true and 0 for false, read back as true when greater than 0.
		dest.writeByte(this.serieBookmarked ? (byte) 1 : (byte) 0);
		dest.writeFloat(this.progression);
		dest.writeByte(this.markedAsRead ? (byte) 1 : (byte) 0);
		dest.writeInt(this.lastPage);
		dest.writeInt(this.pageCount);
	}

	public static final Creator<ChapterInfoData> CREATOR = new Creator<ChapterInfoData>()
	{
		@Override
		public ChapterInfoData createFromParcel(Parcel in)
		{
			return new ChapterInfoData(in);
		}

		@Override
		public ChapterInfoData[] newArray(int size)
		{
			return new ChapterInfoData[size];
		}
	};
}
