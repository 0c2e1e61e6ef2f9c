/*
 * Stores and loads the app's images and voice clips on external storage, under a "weMission"
 * folder with one subfolder per kind of media. The static File fields are the shared state:
 * createDataDirectory fills them once storage is mounted, and every save, load and lookup builds
 * its path from them, routed by an integer image type. Bitmaps are shrunk with BitmapFactory
 * sampling and scaleBitmap, then written as JPEG bytes through savePicture. The load methods show
 * a cached file when there is one; otherwise they fetch the bytes over HTTP through SnowNet, put
 * them in the ImageView and save them for later. The file ends with an AMR frame walk that works
 * out a clip's length in milliseconds.
 */
package com.alrelio.wemission.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.alrelio.wemission.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class SnowMediaUtil 
{
	/**
	 * Used only to look up the placeholder drawables in loadIcon.
	 */
	private static final Context CONTEXT = ContextUtil.getInstance();
	/**
	 * Folder fields stay null until createDataDirectory runs while storage is mounted. Methods
	 * that build a File from them without calling it first depend on an earlier call having set
	 * them.
	 */
	private static File WEMISSION_HOME_DIRECTORY;
	private static File SOURCE_IMAGE_DIRECTORY;
	private static File PROFILE_ICON_DIRECTORY;
	private static File THUMBSNAIL_DIRECTORY;
	private static File ALBUM_THUMBSNAIL_DIRECTORY;
	private static File VOTE_ICON_DIRECTORY;
	private static File MISSION_ICON_DIRECTORY;
	private static File VOICE_DIRECTORY;
	private static File CHAT_SOURCE_IMAGE_DIRECTORY;
	private static File CHAT_THUMBSNAIL_DIRECTORY;
	private static File TEMP_DIRECTORY;
	/**
	 * Runs on first use of the class. If storage is not mounted at that moment the fields stay
	 * null, and only a later createDataDirectory call (made by savePicture, distributeVoiceFile,
	 * saveVoice or the get*ImagePath methods) fills them.
	 */
	static
	{
		createDataDirectory();
	}
	
	private SnowMediaUtil(){}
	
	/**
	 * Returns true exactly when external storage reports MEDIA_MOUNTED. Each field is assigned
	 * only while it is null, so repeat calls cost little and mostly just report the mount state.
	 */
	private static boolean createDataDirectory()
	{
		boolean result = false;
		String sdStatus = Environment.getExternalStorageState();
		if(sdStatus.equals(Environment.MEDIA_MOUNTED))
		{
			File file = Environment.getExternalStorageDirectory();
			try 
			{
				// The home folder must be set first, because every other folder below is created
				// inside it.
				if(WEMISSION_HOME_DIRECTORY == null)
				{
					WEMISSION_HOME_DIRECTORY = new File(file, "weMission");
					if(!WEMISSION_HOME_DIRECTORY.exists())
						WEMISSION_HOME_DIRECTORY.mkdirs();
				}
				if(SOURCE_IMAGE_DIRECTORY == null)
				{
					SOURCE_IMAGE_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "source");
					if(!SOURCE_IMAGE_DIRECTORY.exists())
						SOURCE_IMAGE_DIRECTORY.mkdirs();
				}				
				if(PROFILE_ICON_DIRECTORY == null)
				{
					PROFILE_ICON_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "user_profile_icon");
					if(!PROFILE_ICON_DIRECTORY.exists())
						PROFILE_ICON_DIRECTORY.mkdirs();
				}
				if(THUMBSNAIL_DIRECTORY == null)
				{
					THUMBSNAIL_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "thumbsnail");
					if(!THUMBSNAIL_DIRECTORY.exists())
						THUMBSNAIL_DIRECTORY.mkdirs();
				}
				if(VOTE_ICON_DIRECTORY == null)
				{
					VOTE_ICON_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "vote");
					if(!VOTE_ICON_DIRECTORY.exists())
						VOTE_ICON_DIRECTORY.mkdirs();
				}
				if(MISSION_ICON_DIRECTORY == null)
				{
					MISSION_ICON_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "mission");
					if(!MISSION_ICON_DIRECTORY.exists())
						MISSION_ICON_DIRECTORY.mkdirs();
				}
				if(VOICE_DIRECTORY == null)
				{
					VOICE_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "voice");
					if(!VOICE_DIRECTORY.exists())
						VOICE_DIRECTORY.mkdirs();
				}
				if(CHAT_SOURCE_IMAGE_DIRECTORY == null)
				{
					CHAT_SOURCE_IMAGE_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "chat_source");
					if(!CHAT_SOURCE_IMAGE_DIRECTORY.exists())
						CHAT_SOURCE_IMAGE_DIRECTORY.mkdirs();
				}
				if(CHAT_THUMBSNAIL_DIRECTORY == null)
				{
					CHAT_THUMBSNAIL_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "chat_thumbsnail");
					if(!CHAT_THUMBSNAIL_DIRECTORY.exists())
						CHAT_THUMBSNAIL_DIRECTORY.mkdirs();
				}
				
				if(TEMP_DIRECTORY == null)
				{
					TEMP_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "temp");
					if(!TEMP_DIRECTORY.exists())
						TEMP_DIRECTORY.mkdirs();
				}
				
				if(ALBUM_THUMBSNAIL_DIRECTORY == null)
				{
					ALBUM_THUMBSNAIL_DIRECTORY = new File(WEMISSION_HOME_DIRECTORY, "album");
					if(!ALBUM_THUMBSNAIL_DIRECTORY.exists())
						ALBUM_THUMBSNAIL_DIRECTORY.mkdirs();
				}
				
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// This is set after the try block, so an exception caught while creating folders still
			// returns true as long as storage is mounted.
			result = true;
		}
		return result;
	}
	
	/**
	 * The first decode has inJustDecodeBounds set, so it reads only the size without allocating
	 * pixels. Sampling is used only above 1500 wide or 15000 tall. The bitmap overload then
	 * scales, encodes and recycles the bitmap.
	 */
	public static byte[] cropSourceImage(String filename)
	{ 
        BitmapFactory.Options options = new BitmapFactory.Options(); 
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(filename, options); 
        int s = options.outWidth, h = options.outHeight; 
        Bitmap bitmap;
        if(s > 1500 || h > 15000)
        {
	        // Integer division truncates, and the larger of the two ratios wins. For example, a
	        // width ratio of 3 and a height ratio of 2 give inSampleSize 3. BitmapFactory may
	        // round that down to a power of two.
	        int swidth = s / SnowType.SourceImageSize.Width; 
	        int shigth = h / SnowType.SourceImageSize.Heigth; 
	        //得到合适的缩放比例  
	        options.inSampleSize =swidth>shigth?swidth:shigth;//此项技术能够按照比例大小显示图片  
	        options.inJustDecodeBounds = false;   
	        bitmap = BitmapFactory.decodeFile(filename, options);   
        }
        else
        {
	        bitmap = BitmapFactory.decodeFile(filename);
        }
		return cropSourceImage(bitmap);
	}
	
	/**
	 * Encodes the bitmap as quality-100 JPEG bytes, scaling it first when it is larger than
	 * SourceImageSize on either side. The input bitmap is recycled before returning, so callers
	 * must not draw it afterwards.
	 */
	public static byte[] cropSourceImage(Bitmap bitmap)
	{ 
		byte[] result;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(bitmap.getHeight() > SnowType.SourceImageSize.Heigth || bitmap.getWidth() > SnowType.SourceImageSize.Width)
		{
			// The ratio is height over width. An image 100 wide and 1500 tall gives 15, which is
			// above 10, so it is scaled to fit the height (type 2). Otherwise it is scaled to fit
			// the width (type 1).
			double scale = 1.0 * bitmap.getHeight() / bitmap.getWidth();
			Bitmap cropBmp;
			if(scale > 10)
			{
				cropBmp = scaleBitmap(bitmap, SnowType.SourceImageSize.Width, SnowType.SourceImageSize.Heigth, 2);
				cropBmp.compress(CompressFormat.JPEG, 100, stream);
				cropBmp.recycle();
			}
			else
			{
				cropBmp = scaleBitmap(bitmap, SnowType.SourceImageSize.Width, SnowType.SourceImageSize.Heigth, 1);
				cropBmp.compress(CompressFormat.JPEG, 100, stream);
				cropBmp.recycle();
			}
		}
		else
		{
			bitmap.compress(CompressFormat.JPEG, 100, stream);
		}
		result = stream.toByteArray();
		try 
        {
	        stream.close();
        } 
        catch (IOException e) 
        {
	        e.printStackTrace();
        } 
		bitmap.recycle();
		return result;
	}
	
	/**
	 * Same scaling rules as cropSourceImage(Bitmap), but it writes the result to the chat source
	 * folder and also makes a thumbnail from the original bitmap. The input is not recycled here
	 * because saveThumbnails still needs it.
	 */
	public static void saveChatPicture(String imageID, Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(bitmap.getHeight() > SnowType.SourceImageSize.Heigth || bitmap.getWidth() > SnowType.SourceImageSize.Width)
		{
			double scale = 1.0 * bitmap.getHeight() / bitmap.getWidth();
			Bitmap cropBmp;
			if(scale > 10)
			{
				cropBmp = scaleBitmap(bitmap, SnowType.SourceImageSize.Width, SnowType.SourceImageSize.Heigth, 2);
				cropBmp.compress(CompressFormat.JPEG, 100, stream);
				cropBmp.recycle();
			}
			else
			{
				cropBmp = scaleBitmap(bitmap, SnowType.SourceImageSize.Width, SnowType.SourceImageSize.Heigth, 1);
				cropBmp.compress(CompressFormat.JPEG, 100, stream);
				cropBmp.recycle();
			}
		}
		else
		{
			bitmap.compress(CompressFormat.JPEG, 100, stream);
		}
		savePicture(imageID, stream.toByteArray(), SnowType.ImageType.ChatSourceImage);
		try 
        {
	        stream.close();
        } 
        catch (IOException e) 
        {
	        e.printStackTrace();
        } 
		saveThumbnails(imageID, bitmap);
	}
	
	/**
	 * Same pattern against ThumbnailsSize, except that the tall-image cutoff is
	 * ThumbnailsSize.Proportion instead of the fixed 10. Output goes to the chat thumbnail folder
	 * and the input bitmap is left alone.
	 */
	public static void saveThumbnails(String imageID, Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(bitmap.getHeight() > SnowType.ThumbnailsSize.Heigth || bitmap.getWidth() > SnowType.ThumbnailsSize.Width)
		{
			double scale = 1.0 * bitmap.getHeight() / bitmap.getWidth();
			Bitmap cropBmp;
			if(scale > SnowType.ThumbnailsSize.Proportion)
			{
				cropBmp = scaleBitmap(bitmap, SnowType.ThumbnailsSize.Width, SnowType.ThumbnailsSize.Heigth, 2);
			}
			else
			{
				cropBmp = scaleBitmap(bitmap, SnowType.ThumbnailsSize.Width, SnowType.ThumbnailsSize.Heigth, 1);
			}
			cropBmp.compress(CompressFormat.JPEG, 100, stream);
			cropBmp.recycle();
		}
		else
		{
			bitmap.compress(CompressFormat.JPEG, 100, stream);
		}
		savePicture(imageID, stream.toByteArray(), SnowType.ImageType.ChatThumbsnail);
		try 
        {
	        stream.close();
        } 
        catch (IOException e) 
        {
	        e.printStackTrace();
        } 
	}
	
	/**
	 * Recycling happens here, only after both the full image and the thumbnail have been written.
	 * decodeByteArray gives null for bytes it cannot decode, and the next call then throws
	 * NullPointerException.
	 */
	public static void saveChatPicture(String imageID, byte[] source)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
		saveChatPicture(imageID, bitmap);
		bitmap.recycle();
	}
	
	/**
	 * Calls createDataDirectory on every write, so images saved after storage is mounted later
	 * still reach the right folder. Unmounted storage or a type outside the eight cases writes
	 * nothing. An existing file with the same ID is replaced. Errors are printed, not thrown.
	 */
	public static void savePicture(String imageID, byte[] source, int type) 
	{
		if(createDataDirectory())
		{
			FileOutputStream out = null;
			File file = null;
			switch(type)
			{
			case SnowType.ImageType.SourceImage:
				file = new File(SOURCE_IMAGE_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.Thumbsnail:
				file = new File(THUMBSNAIL_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.UserProfileIcon:
				file = new File(PROFILE_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.MissionIcon:
				file = new File(MISSION_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.VoteIcon:
				file = new File(VOTE_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.ChatSourceImage:
				file = new File(CHAT_SOURCE_IMAGE_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.ChatThumbsnail:
				file = new File(CHAT_THUMBSNAIL_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.AlbumThumbnails:
				file = new File(ALBUM_THUMBSNAIL_DIRECTORY, imageID);
				break;
			}
			if(file != null)
			{
				try 
				{
					out = new FileOutputStream(file);
					out.write(source);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					if(out != null)
					{
						try 
						{
                            out.close();
                        } 
						catch (Exception e) 
						{
                            e.printStackTrace();
                        }
					}
				}
			}	
		}
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns no more bytes. The input stream is
	 * not closed here; the caller keeps ownership. No createDataDirectory call is made, so the
	 * folder field must already be set.
	 */
	public static void saveChatSourcePicture(String imageID, FileInputStream is)
	{
		try 
		{
			File target = new File(CHAT_SOURCE_IMAGE_DIRECTORY, imageID);
			FileOutputStream os = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int size = is.read(buf);
			while(size > 0)
			{
				os.write(buf, 0, size);
				size = is.read(buf);
			}
			os.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();	            
		}
	}
	
	/**
	 * decodeFile returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap getChatSourcePicture(String imageID)
	{
		File file = new File(CHAT_SOURCE_IMAGE_DIRECTORY, imageID);
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * Returns the raw stored bytes, or null for a null or empty ID or any read failure. An unknown
	 * type leaves file null; the FileInputStream constructor then throws, and the catch below
	 * turns that into a null result as well.
	 */
	public static byte[] getPicture(String imageID, int type)
	{
		File file = null;
		FileInputStream in = null;
		byte[] source = null;
		if(imageID != null && !"".equals(imageID))
		{	
			switch(type)
			{
			case SnowType.ImageType.SourceImage:
				file =  new File(SOURCE_IMAGE_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.Thumbsnail:
				file =   new File(THUMBSNAIL_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.UserProfileIcon:
				file =   new File(PROFILE_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.MissionIcon:
				file =   new File(MISSION_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.VoteIcon:
				file =   new File(VOTE_ICON_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.ChatSourceImage:
				file =   new File(CHAT_SOURCE_IMAGE_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.ChatThumbsnail:
				file =   new File(CHAT_THUMBSNAIL_DIRECTORY, imageID);
				break;
			case SnowType.ImageType.AlbumThumbnails:
				file =   new File(ALBUM_THUMBSNAIL_DIRECTORY, imageID);
				break;
			}
			
		
			try 
			{ 
				in = new FileInputStream(file);  
				// For a local file, available() gives the remaining length, so one read fills the
				// whole array.
				source = new byte[in.available()];
				in.read(source);			
			}
			catch(Exception e)
			{
				e.printStackTrace();
				source = null;
			}
			finally
			{
				if(in != null)
				{
					try 
					{
						in.close();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}  
				}
			}
		}
			   
				        
		return source;
	}
	
	/**
	 * The type must be one of the eight cases. Any other value leaves file null, and exists() then
	 * throws NullPointerException. A null ID returns false before any path is built.
	 */
	public static final boolean pictureExists(String imageID, int type)
	{
		if(imageID == null) return false;
		File file = null;
		switch(type)
		{
		case SnowType.ImageType.SourceImage:
			file =  new File(SOURCE_IMAGE_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.Thumbsnail:
			file =   new File(THUMBSNAIL_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.UserProfileIcon:
			file =   new File(PROFILE_ICON_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.MissionIcon:
			file =   new File(MISSION_ICON_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.VoteIcon:
			file =   new File(VOTE_ICON_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.ChatSourceImage:
			file =   new File(CHAT_SOURCE_IMAGE_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.ChatThumbsnail:
			file =   new File(CHAT_THUMBSNAIL_DIRECTORY, imageID);
			break;
		case SnowType.ImageType.AlbumThumbnails:
			file =   new File(ALBUM_THUMBSNAIL_DIRECTORY, imageID);
			break;
		}
		return file.exists();
	}
	
	/**
	 * With isCacheLocal true and a cached file, the read and decode run off the main thread in
	 * LocalImageLoaderTask. Otherwise the image is downloaded. The anonymous Handler binds to the
	 * calling thread's Looper, so this must be called from a thread that has one.
	 */
	public static void loadImage(final String imageID, final int imageType, final ImageView imageView, boolean isCacheLocal)
	{
		if(imageID != null && !"".equals(imageID))
		{
			if(isCacheLocal && pictureExists(imageID, imageType))
			{
				LocalImageLoaderTask task = new LocalImageLoaderTask();
				LocaImage data = new LocaImage(imageView, imageID, imageType);
				task.execute(data);
			}
			else
			{
				try 
				{
					// The server path is the ID and the type joined by a dash; ID "abc" with type
					// 3 gives "/downloadservice.svc/downloadpicture/abc-3".
					String path = "/downloadservice.svc/downloadpicture/" + imageID + "-" +imageType;
					SnowNet.getHttp(path, new Handler()
					{
						@Override
						public void handleMessage(Message msg) 
						{
							// Only what == 200 is handled, with the bytes in obj. Any other reply
							// leaves the view unchanged and saves nothing.
							if(msg.what == 200)
							{
								byte[] buffer = (byte[])msg.obj;	
								Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								imageView.setImageBitmap(bmp);
								savePicture(imageID, buffer, imageType);
								SaveImageTask task = new SaveImageTask();
								LocaImage data = new LocaImage(imageID, imageType, buffer);
								task.execute(data);
							}
						}
					}, true, false);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Always works with the chat thumbnail type. A cached thumbnail is read and decoded on the
	 * calling thread, unlike loadImage. boxView's layout params must be
	 * RelativeLayout.LayoutParams or the cast throws.
	 */
	public static void loadChatImage(final String imageID, final ImageView imageView, final ImageView boxView)
	{
		if(imageID != null && !"".equals(imageID))
		{
			if(pictureExists(imageID, SnowType.ImageType.ChatThumbsnail))
			{
				byte[] buffer = getPicture(imageID, SnowType.ImageType.ChatThumbsnail);
				Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				imageView.setImageBitmap(bitmap);
				RelativeLayout.LayoutParams params = (LayoutParams) boxView.getLayoutParams();
				// The box is sized to the bitmap's pixel dimensions, so it frames the thumbnail at
				// its stored size.
				params.width = bitmap.getWidth();
				params.height = bitmap.getHeight();
				boxView.setLayoutParams(params);
				// buffer.toString() prints the array's identity, not its contents.
				Log.i("SnowUtil2", "image:" + buffer.toString());
			}
			else
			{
				try 
				{
					String path = "/downloadservice.svc/downloadpicture/" + imageID + "-" + SnowType.ImageType.ChatThumbsnail;
					SnowNet.getHttp(path, new Handler()
					{
						@Override
						public void handleMessage(Message msg) 
						{
							if(msg.what == 200)
							{
								byte[] buffer = (byte[])msg.obj;	
								Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								imageView.setImageBitmap(bitmap);
								RelativeLayout.LayoutParams params = (LayoutParams) boxView.getLayoutParams();
								params.width = bitmap.getWidth();
								params.height = bitmap.getHeight();
								boxView.setLayoutParams(params);
								savePicture(imageID, buffer, SnowType.ImageType.ChatThumbsnail);
							}
						}
					}, true, false);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
			}
		}
	}
	
	/**
	 * Uses the downloadIcon endpoint, which takes gender as well. A cached icon is shown at once
	 * and fetched again only when update is true. With no cached icon, a placeholder is shown and
	 * a download always starts.
	 */
	public static void loadIcon(final String imageID, final int imageType, final int gender, final ImageView imageView, final boolean update) 
	{
		Log.i("SnowMediaUtil", imageView + "");
		if(pictureExists(imageID, imageType))
		{
			byte[] buffer = getPicture(imageID, imageType);
			Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			imageView.setImageBitmap(bmp);
			if(update)
			{
				try 
				{
					String path = "/downloadservice.svc/downloadIcon/" + imageID + "-" +imageType + "-" + gender;
					SnowNet.getHttp(path, new Handler()
					{
						@Override
						public void handleMessage(Message msg) 
						{
							if(msg.what == 200)
							{
								byte[] buffer = (byte[])msg.obj;	
								Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
								imageView.setImageBitmap(bmp);
								savePicture(imageID, buffer, imageType);
							}
						}
					}, true, false);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
			}
		}
		else
		{
			// gender 1 selects the boy drawable and any other value the girl one. Types other than
			// these three keep whatever the view already shows until the download arrives.
			switch(imageType)
			{
			case SnowType.ImageType.MissionIcon:
				Drawable icon_1;
				if(gender == 1)
					icon_1 =  CONTEXT.getResources().getDrawable(R.drawable.head_boy_1);
				else
					icon_1 =  CONTEXT.getResources().getDrawable(R.drawable.head_girl_1);
				imageView.setImageDrawable(icon_1);
				break;
			case SnowType.ImageType.VoteIcon:
				Drawable icon_2;
				if(gender == 1)
					icon_2 =  CONTEXT.getResources().getDrawable(R.drawable.head_boy_2);
				else
					icon_2 =  CONTEXT.getResources().getDrawable(R.drawable.head_girl_2);
				imageView.setImageDrawable(icon_2);
				break;
			case SnowType.ImageType.UserProfileIcon:
				Drawable icon_7;
				if(gender == 1)
					icon_7 =  CONTEXT.getResources().getDrawable(R.drawable.head_boy_7);
				else
					icon_7 =  CONTEXT.getResources().getDrawable(R.drawable.head_girl_7);
				imageView.setImageDrawable(icon_7);
				break;
			}

			try 
			{
				String path = "/downloadservice.svc/downloadIcon/" + imageID + "-" +imageType + "-" + gender;
				SnowNet.getHttp(path, new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						if(msg.what == 200)
						{
							byte[] buffer = (byte[])msg.obj;	
							Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
							imageView.setImageBitmap(bmp);
							savePicture(imageID, buffer, imageType);
						}
					}
				}, true, false);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Takes the centred square whose side is the shorter edge, then scales it to width by heigth.
	 * For 400x300, b is 300, retX is 50 and retY is 0, and a 150x150 target scales by 0.5 both
	 * ways.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, float width, float heigth)
	{
		int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int b = w > h ? h : w;
        int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
        int retY = w > h ? 0 : (h - w) / 2;
        Matrix matrix = new Matrix();
        matrix.postScale(width / b, heigth / b); //长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, retX, retY, b, b, matrix, true);
	}
	
	/**
	 * Subsamples only when the file is more than twice the target on either side. For 1000x600
	 * against 100x100, the ratios are 10 and 6, so inSampleSize is 10 before the square crop.
	 */
	public static Bitmap cropBitmap(String filename, float width, float heigth)
	{
		BitmapFactory.Options options = new BitmapFactory.Options(); 
        options.inJustDecodeBounds = true; 
        BitmapFactory.decodeFile(filename, options); 
        int s = options.outWidth, h = options.outHeight; 
        Bitmap bitmap;
        if(s / width > 2 || h / heigth > 2)
        {
	        int swidth = (int)(s / width); 
	        int shigth = (int)(h / heigth); 
	        //得到合适的缩放比例  
	        options.inSampleSize =swidth>shigth?swidth:shigth;//此项技术能够按照比例大小显示图片  
	        options.inJustDecodeBounds = false;   
	        bitmap = BitmapFactory.decodeFile(filename, options);   
	        bitmap = cropBitmap(bitmap, width, heigth);
        }
        else
        {
	        bitmap = BitmapFactory.decodeFile(filename);
	        bitmap = cropBitmap(bitmap, width, heigth);
        }
		
		return bitmap;
	}
	
	/**
	 * Type 1 fits the new width and type 2 the new height, each keeping the aspect ratio. Any
	 * other type fits whichever side is longer. Integer math truncates: 1000x500 at type 1 with
	 * newWidth 400 gives h = 500*400/1000 = 200. Smaller images are enlarged too.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeigth, int type)
	{
        int width = bitmap.getWidth(); // 得到图片的宽，高
        int heigth = bitmap.getHeight();
        int w = width;
        int h = heigth;
        switch(type)
        {
        case 1:
        	w = newWidth;
        	h = heigth * w /width;
            break;
        case 2:
            h = newHeigth;
            w = width * h / heigth;
            break;
        default:
        	if(width > heigth)
            {
            	w = newWidth;
            	h = heigth * w /width;
            }
            else
            {
                h = newHeigth;
                w = width * h / heigth;
            }
            break;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
	
	/**
	 * Only picks a unique path from a random UUID and does not create the file. Returns null when
	 * storage is not mounted.
	 */
	public static File distributeVoiceFile()
	{
		if(createDataDirectory())
			return new File(VOICE_DIRECTORY, UUID.randomUUID().toString());
		else
			return null;
	}
	
	/**
	 * Builds the path without calling createDataDirectory, so it relies on VOICE_DIRECTORY already
	 * being set.
	 */
	public static File getVoiceFile(String filename)
	{
		return new File(VOICE_DIRECTORY, filename);
	}
	
	/**
	 * Reads the whole file in one call sized by available(). It returns null if the file is
	 * missing or the read fails.
	 */
	public static byte[] getVoiceFileToByteArray(String filename)
	{
		File file = getVoiceFile(filename);
		FileInputStream in = null;
		byte[] buffer = null;
		try 
		{
			in = new FileInputStream(file);
			buffer = new byte[in.available()];
			in.read(buffer);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			buffer = null;
		}
		finally
		{
			if(in != null)
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
				}
			}
		}
		return buffer;
	}
	
	/**
	 * Returns the stored file name, which equals messageID, only after the write succeeds. The
	 * finally block still closes the stream after that return. Unmounted storage or a failed write
	 * gives null.
	 */
	public static String saveVoice(String messageID, byte[] buffer) 
	{
		if(createDataDirectory())
		{
			FileOutputStream out = null;
			File file = new File(VOICE_DIRECTORY, messageID);
			
			try 
			{
				// A failure here is only printed; the FileOutputStream below still tries to create
				// the file.
				file.createNewFile();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			try 
			{
				out = new FileOutputStream(file);
				out.write(buffer);
				return file.getName();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(out != null)
				{
					try 
					{
                        out.close();
                    } 
					catch (Exception e) 
					{
                    }
				}
			}	
		}
		return null;
	}
	
	/**
	 * Same chunked copy as saveChatSourcePicture, into the voice folder. The caller closes the
	 * input stream.
	 */
	public static void saveVoice(String messageID, FileInputStream is)
	{
		try 
		{
			File target = new File(VOICE_DIRECTORY, messageID);
			FileOutputStream os = new FileOutputStream(target);
			byte[] buf = new byte[1024];
			int size = is.read(buf);
			while(size > 0)
			{
				os.write(buf, 0, size);
				size = is.read(buf);
			}
			os.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();	            
		}
	}
	
	/**
	 * Points into the chat source folder. getSourceImagePath uses the plain source folder.
	 */
	public static File getChatSourceImagePath(String filename)
	{
		// The return value is ignored, so on unmounted storage the field can still be null when
		// the File is built.
		createDataDirectory();
		return new File(CHAT_SOURCE_IMAGE_DIRECTORY, filename);
	}
	public static File getSourceImagePath(String filename)
	{
		createDataDirectory();
		return new File(SOURCE_IMAGE_DIRECTORY, filename);
	}
	
	/**
	 * Tells the handler with an empty what-200 message once the file is on disk, either at once
	 * when it is already cached or after the download has been saved. The caller then reads it
	 * with getPicture. A failed download sends nothing, and a null or empty ID does nothing at
	 * all.
	 */
	public static void downloadPicture(final String imageID, final int imageType, final Handler handler)
	{
		if(imageID != null && !"".equals(imageID))
		{
			if(pictureExists(imageID, imageType))
			{
				handler.sendEmptyMessage(200);
			}
			else
				try 
				{
					String path = "/downloadservice.svc/downloadpicture/" + imageID + "-" +imageType;
					SnowNet.getHttp(path, new Handler()
					{
						@Override
						public void handleMessage(Message msg) 
						{
							if(msg.what == 200)
							{
								byte[] buffer = (byte[])msg.obj;	
								savePicture(imageID, buffer, imageType);
								handler.sendEmptyMessage(200);
							}
						}
					}, true, false);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}	
		}
	}
	
	/**
	 * Fetches the icon for the ID, type and gender and only stores it; no view is touched.
	 */
	public static void updateIcon(final String imageID, int gender, final int imageType)
	{
		try 
		{
			String path = "/downloadservice.svc/downloadIcon/" + imageID + "-" +imageType + "-" + gender;
			SnowNet.getHttp(path, new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					if(msg.what == 200)
					{
						byte[] buffer = (byte[])msg.obj;	
						savePicture(imageID, buffer, imageType);
					}
				}
			}, true, false);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread. The view is kept
	 * in a field during the background step so the result can be set on it afterwards.
	 */
	private static class LocalImageLoaderTask extends AsyncTask<LocaImage, Void, Bitmap>
	{
		private ImageView imageView;
		public LocalImageLoaderTask(){}

		@Override
        protected Bitmap doInBackground(LocaImage... params) 
        {
			LocaImage data = params[0];
			imageView = data.imageView;
			byte[] buffer = getPicture(data.imageId, data.imageType);
			Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) 
        {
        	imageView.setImageBitmap(result);
        }
	}
	
	/**
	 * Carries the task arguments. The view-bearing constructor serves LocalImageLoaderTask, and
	 * the buffer-bearing one serves SaveImageTask.
	 */
	private static class LocaImage
	{
		public ImageView imageView;
		public String imageId;
		public int imageType;
		public byte[] buffer;
		public LocaImage(ImageView imageView, String imageId, int imageType)
		{
			this.imageView = imageView;
			this.imageId = imageId;
			this.imageType = imageType;
		}
		
		public LocaImage(String imageId, int imageType, byte[] buffer)
		{
			this.imageId = imageId;
			this.imageType = imageType;
			this.buffer =buffer;
		}
	}

	/**
	 * Writes the carried bytes through savePicture on a worker thread.
	 */
	private static class SaveImageTask extends AsyncTask<LocaImage, Void, Void>
	{

		@Override
        protected Void doInBackground(LocaImage... params) 
        {
			LocaImage data = params[0];
			savePicture(data.imageId, data.buffer, data.imageType);
	        return null;
        }	
	}
	
	/**
	 * Counts frames by reading only each frame's one header byte and jumping over its payload. The
	 * first 6 bytes, the file header, are skipped. The file is opened in "rw" mode, so it must be
	 * writable.
	 */
	public static long getAmrDuration(File file) throws IOException 
	{
		long duration = 0;
		// frame payload sizes indexed by the frame type in each AMR frame header; each frame lasts 20 ms
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		RandomAccessFile randomAccessFile = null;
		try 
		{
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();
			int pos = 6;
			int frameCount = 0;
			int packedPos = -1;
			byte[] datas = new byte[1];
			while (pos < length) 
			{
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) 
				{
					// Reached only when a read comes up short. This adds a size-based estimate of
					// (length - 6) / 650. For example, a 6506-byte file gives 6500 / 650 = 10.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// Bits 3 to 6 of the header give the frame type. A header byte of 0x3C gives (0x3C
				// >> 3) & 0x0F = 7, a payload of 31, so pos moves ahead 32 bytes.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}
			// For example, 50 counted frames give 1000 ms, added to any estimate made in the
			// short-read branch.
			duration += frameCount * 20;
		}
		finally
		{
			if (randomAccessFile != null) 
			{
				randomAccessFile.close();
			}
		}
		return duration;
	}
	
	  
    /**
     * Returns the field as it stands without calling createDataDirectory, so it is null if storage
     * was never mounted when that method ran.
     */
    public static final File getTempDirectory()
    {
    	return TEMP_DIRECTORY;
    }
}
