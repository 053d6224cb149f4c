/*
 * Holds a stream entry, made of a user id, two image groups and two comments, as immutable nested
 * value objects that can travel either in an Android Parcel or as Java-serialized bytes. Each
 * class writes its fields to a Parcel in a fixed order, and its CREATOR reads them back in that
 * same order through a constructor, recursing into nested Parcelables. Because of this, the write
 * and read sides must change together. toByteArray and fromByteArray use standard object streams
 * instead, which depend on every nested class also being Serializable.
 */
package com.quanolor.event.store;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StreamObject implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * One loader serves every nested CREATOR, since all these classes are loaded with
	 * StreamObject.
	 */
	private static final ClassLoader classLoader = StreamObject.class.getClassLoader();

	public final long userId;
	public final ImagesObject images;
	public final ImagesObject photos;
	public final CommentObject comment1;
	public final CommentObject comment2;
	
	public StreamObject(
			long userId, 
			ImagesObject images,
			ImagesObject photos, 
			CommentObject comment1,
			CommentObject comment2) {
		this.userId = userId;
		this.images = images;
		this.photos = photos;
		this.comment1 = comment1;
		this.comment2 = comment2;
	}
	
	/**
	 * Serializes the whole object graph; an IOException is rethrown unchecked so callers need no
	 * throws clause.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			new ObjectOutputStream(baos).writeObject(this);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Any failure, from a malformed stream to bytes holding a different class (a
	 * ClassCastException), surfaces as a RuntimeException wrapping the cause.
	 */
	public static StreamObject fromByteArray(byte[] byteArray) {
		try {
			return (StreamObject)new ObjectInputStream(new ByteArrayInputStream(byteArray)).readObject();
		} catch (Exception e) { 
			throw new RuntimeException(e); 
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StreamObject> CREATOR = new Parcelable.Creator<StreamObject>() {

		@Override
		public StreamObject[] newArray(int size) {
			return new StreamObject[size];
		}

		@Override
		public StreamObject createFromParcel(Parcel source) {
			// Reads in exactly the order writeToParcel writes: userId, then images, photos,
			// comment1 and comment2.
			return new StreamObject(
					source.readLong(), 
					(ImagesObject)source.readParcelable(classLoader),
					(ImagesObject)source.readParcelable(classLoader),
					(CommentObject)source.readParcelable(classLoader),
					(CommentObject)source.readParcelable(classLoader));
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the parcel layout; reordering it breaks createFromParcel for every
		// parcel produced.
		dest.writeLong(userId);
		dest.writeParcelable(images, flags);
		dest.writeParcelable(photos, flags);
		dest.writeParcelable(comment1, flags);
		dest.writeParcelable(comment2, flags);
	}
	
	public static class ImagesObject implements Parcelable, Serializable {
		private static final long serialVersionUID = 1L;
		
		public final Image image1;
		public final Image image2;
		public final Image image3;
		public final Image image4;
		public final Image image5;
		
		/**
		 * Leaves the fifth slot null, so size reports at most four for objects built this way.
		 */
		public ImagesObject(Image image1, Image image2, Image image3, Image image4) {
			this(image1, image2, image3, image4, null);
		}
		
		public ImagesObject(Image image1, Image image2, Image image3, Image image4, Image image5) {
			this.image1 = image1;
			this.image2 = image2;
			this.image3 = image3;
			this.image4 = image4;
			this.image5 = image5;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<ImagesObject> CREATOR = new Parcelable.Creator<ImagesObject>() {

			@Override
			public ImagesObject[] newArray(int size) {
				return new ImagesObject[size];
			}

			@Override
			public ImagesObject createFromParcel(Parcel source) {
				// All five slots are read, matching writeToParcel, which writes image5 even when
				// the four-argument constructor left it null.
				return new ImagesObject(
						(Image)source.readParcelable(classLoader),
						(Image)source.readParcelable(classLoader),
						(Image)source.readParcelable(classLoader),
						(Image)source.readParcelable(classLoader),
						(Image)source.readParcelable(classLoader));
			}
		};
		
		/**
		 * Counts non-null slots wherever they sit, so gaps don't stop the count; with image1 and
		 * image3 set and the rest null it returns 2.
		 */
		public int size() {
			int size = 0;
			size += image1 != null? 1 : 0;
			size += image2 != null? 1 : 0;
			size += image3 != null? 1 : 0;
			size += image4 != null? 1 : 0;
			size += image5 != null? 1 : 0;
			return size;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(image1, flags);
			dest.writeParcelable(image2, flags);
			dest.writeParcelable(image3, flags);
			dest.writeParcelable(image4, flags);
			dest.writeParcelable(image5, flags);
		}
	}

	public static class CommentObject implements Parcelable, Serializable {
		private static final long serialVersionUID = 1L;
		
		public final long id;
		public final long date;
		public final String text;
		public final int likeCount;
		public final boolean isLiked;
		/**
		 * A comment can carry its own image group, which is parceled recursively after the scalar
		 * fields.
		 */
		public final ImagesObject images;
		
		public CommentObject(
				long id, 
				long date, 
				String text, 
				int likeCount,
				boolean isLiked,
				ImagesObject images) {
			this.id = id;
			this.date = date;
			this.text = text;
			this.likeCount = likeCount;
			this.isLiked = isLiked;
			this.images = images;
		}		

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<CommentObject> CREATOR = new Parcelable.Creator<CommentObject>() {

			@Override
			public CommentObject[] newArray(int size) {
				return new CommentObject[size];
			}

			@Override
			public CommentObject createFromParcel(Parcel source) {
				// The boolean travels as an int: writeToParcel writes 1 or 0, and any positive int
				// reads back as true.
				return new CommentObject(
						source.readLong(), 
						source.readLong(), 
						source.readString(), 
						source.readInt(), 
						source.readInt() > 0, 
						(ImagesObject)source.readParcelable(classLoader));
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeLong(date);
			dest.writeString(text);
			dest.writeInt(likeCount);
			dest.writeInt(isLiked? 1 : 0);
			dest.writeParcelable(images, flags);
		}		
	}
	
	public static final class Image implements Parcelable, Serializable {
		private static final long serialVersionUID = 1L;
		
		public final long id;
		public final String url;
		
		public Image(long id, String url) {
			this.id = id;
			this.url = url;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

			@Override
			public Image[] newArray(int size) {
				return new Image[size];
			}

			@Override
			public Image createFromParcel(Parcel source) {
				// Reads id before url, mirroring the order in writeToParcel.
				return new Image(source.readLong(), source.readString());
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(url);
		}		
	}
}
