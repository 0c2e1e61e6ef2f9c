/*
 * Keeps one TCP connection to a notification server on a background handler thread, and turns the
 * frames it receives into stored chat messages and broadcasts. connect() asks the HTTP service for
 * the server address and session, then posts MSG_CONNECT to the private handler. That handler
 * opens a non-blocking channel, logs in once connected and polls its selector every 500 ms.
 * Incoming bytes are split into length-prefixed frames: frames up to PackageSize go to msgHandler,
 * and longer ones are spooled to a temp file and handed to bigPictureHandler. Read errors and
 * server closes lead back to connect(), and failed lookups retry after a growing delay. init()
 * must run before any message is sent, and uninit() ends the thread and clears the singleton.
 */
package com.alrelio.wemission.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SnowNotification extends HandlerThread {
	/**
	 * Single instance, created lazily and cleared by uninit, so that a fresh thread can be built,
	 * since a thread cannot be started twice.
	 */
	private static SnowNotification instance = null;
	
	
	private SnowNotification() {
		super("SnowNotification");
	}
	
	public static SnowNotification getInstance() {
		if (instance == null) {
			instance = new SnowNotification();
		}
		return instance;
	}
	
	@SuppressLint("HandlerLeak")
	public boolean init() {
		// Starts the looper thread; getLooper() blocks until that looper exists, so the handler
		// below is bound to this thread's queue.
		super.start();
		handler = new PrivateHandler(this.getLooper());
		
		
		// Returns true once the handler exists; MSG_INIT then opens the selector on the handler
		// thread.
		return sendMessage(PrivateHandler.MSG_INIT, null);		
	}
	
	public boolean uninit() {
		return sendMessage(PrivateHandler.MSG_UNINIT, null);
	}
	
	/**
	 * Runs on this thread's looper and owns all socket and framing state; its fields are touched
	 * only by methods reached from its own handleMessage.
	 */
	private class PrivateHandler extends Handler {
		public static final int MSG_INIT = 1;
		public static final int MSG_UNINIT = 2;
		public static final int MSG_HANDLE_SELECTOR = 3;
		public static final int MSG_CONNECT = 4;
		public static final int MSG_SEND_DATA = 5;
		
		/**
		 * Capacity of the read buffer, and the frame length above which a frame body is spooled to
		 * the temp file instead of held in memory.
		 */
		private static final int PackageSize = 100 * 1024; // 100K
		
		private final int HANDLE_SELECTOR_INTERVAL = 500; // 500ms
		
		/**
		 * True between MSG_INIT and MSG_UNINIT; polling reschedules itself only while it is set.
		 */
		private boolean mIsCirculing = false;
		

		private SocketChannel mSocketChannel = null;		
		private Selector mSelector = null;

		public int userID;
		public String sessionID;
		
		/**
		 * Framing state kept across reads: header is true when the next 4 bytes are a frame
		 * length, remain holds unparsed tail bytes, and len is the current frame length.
		 */
		private boolean header = true;
		private byte[] remain;
		private int len;
		private ByteBuffer buffer = ByteBuffer.allocate(PackageSize);
		
		/**
		 * Bytes of an oversized frame still to be written to the temp file; zero when no frame is
		 * being spooled.
		 */
		private int needLength = 0;
		/**
		 * Set when the server sends message id 7; a later stream close then closes the channel
		 * without reconnecting.
		 */
		private boolean kickedOut = false;
		/**
		 * Temp file for oversized frame bodies; each handler gets its own name from a random UUID.
		 */
		private File file = new File(SnowMediaUtil.getTempDirectory(), "chat_data_temp " + UUID.randomUUID());
		private FileOutputStream fileOutputStream;
		
		@SuppressLint("HandlerLeak")
		public PrivateHandler(Looper looper) {
			super(looper);
			
			mSocketChannel = null;
			header = true;
			needLength = 0;
			try {
				// Opened here so the first oversized frame can be written; it is reopened, which
				// truncates the file, after each extract and after each read error.
				fileOutputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_INIT:
					init();
					break;
				case MSG_UNINIT:
					uninit();
					break;
				case MSG_HANDLE_SELECTOR:
					handleSelector();
					break;
				case MSG_CONNECT:
				{
					// obj is built by connect() as ip:port:userID:sessionID, so the four fields
					// come back by position.
					String[] data = ((String)msg.obj).split(":");
					
					userID = Integer.parseInt(data[2]);
					sessionID = data[3];
					connect(data[0], Integer.parseInt(data[1]));
				}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
		private void init() {
			try {
				mSelector = Selector.open();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mIsCirculing = true;
			// The first poll runs after 500 ms; handleSelector then reschedules itself.
			sendMessageDelayed(Message.obtain(this, MSG_HANDLE_SELECTOR), HANDLE_SELECTOR_INTERVAL);
		}
		
		private void uninit() {
			// Drops the pending poll before the channel and selector are closed.
			removeMessages(MSG_HANDLE_SELECTOR);

			try {
				// If no connection was ever made, mSocketChannel is still null; the resulting
				// exception is caught and printed.
				mSocketChannel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				mSelector.close();
			} 
			catch(Exception e) {

			}
			
			mIsCirculing = false;
			
			// Ends the looper after this message; clearing instance lets getInstance build a new
			// thread for the next init.
			SnowNotification.this.quit();
			SnowNotification.instance = null;
		}
		
		private void handleSelector() {
			// If the selector failed to open or was closed by uninit, polling stops without
			// rescheduling.
			if (mSelector == null || mSelector.isOpen() == false) {
				return;
			}
			
			while(true) {
				int n;
				
				try {
					// Waits up to 500 ms; the loop keeps draining while each select finds ready
					// keys, and falls through to rescheduling on the first empty one.
					n = mSelector.select(HANDLE_SELECTOR_INTERVAL);
				} catch (IOException e) {
					e.printStackTrace();
					
					return;
				}

				if (n < 1 || mIsCirculing == false) {
					break;
				}
				
				Set<SelectionKey> set = mSelector.selectedKeys();
				
				Iterator<SelectionKey> it = set.iterator();
				
				while(it.hasNext()) {
					SelectionKey key = it.next();

					// Removed before handling, so the key is not reported again by the next select
					// unless it is ready again.
					it.remove();
					
					try {


					// Only one readiness is handled per key per pass; the isValid checks skip keys
					// cancelled earlier in this loop.
					if (key.isValid() && key.isConnectable()) {
						doConnect(key);	
					}
					else if (key.isValid() && key.isReadable()) {
						doRead(key);
					} 
					else if (key.isValid() && key.isWritable()) {
						// writable keys need no handling
					}
					
					}catch(CancelledKeyException e) {
						//nothing is ok
					} catch (IOException e) {
						// the next stream starts with a new frame
						header = true;
						remain = null;
						needLength = 0;
						try {
							// Closes the failed channel and restarts the temp file empty, so any
							// partly spooled frame is discarded.
							key.channel().close();
							
							key.cancel();
							
							fileOutputStream.close();
							fileOutputStream = new FileOutputStream(file);
						}
						catch (Exception ignored) {
							
						}
						
						
						// Reconnects through connect(), which fetches a fresh address and session
						// ID before posting MSG_CONNECT.
						SnowNotification.instance.connect();
					}
				}
			}
			

			// uninit clears mIsCirculing, so no further poll is queued after it.
			if (mIsCirculing) {
				sendMessageDelayed(Message.obtain(this, MSG_HANDLE_SELECTOR), HANDLE_SELECTOR_INTERVAL);
			}
		}
		
		private void connect(String remoteIp, int port) {
			try {
				// The new channel is opened and registered before the old one is closed, so if
				// opening fails the previous channel stays in place.
				SocketChannel socketChannel = SocketChannel.open();
				
				socketChannel.configureBlocking(false);
				// A non-blocking connect returns at once; completion arrives as OP_CONNECT in
				// handleSelector, which calls doConnect.
				socketChannel.connect(new InetSocketAddress(remoteIp, port));
				socketChannel.register(mSelector, SelectionKey.OP_CONNECT);
				
				try {
					if (mSocketChannel != null) {
						mSocketChannel.close();
					}
				}
				catch(Exception e){}
				
				mSocketChannel = socketChannel;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private void doConnect(SelectionKey key) throws IOException {
			SocketChannel socketChannel = (SocketChannel)key.channel();
			
			// Completes the handshake, then switches interest to reads only.
			socketChannel.finishConnect();
			socketChannel.socket().setTcpNoDelay(true);
			key.interestOps(SelectionKey.OP_READ);	
			
			// Login frame: a 4-byte length placeholder, message id 1, the user id, the session id
			// and the device id, each string with a 2-byte length prefix. Example: session "abc"
			// and a 15-character device id give a payload of 2+4+5+17 = 28 bytes, which setHeader
			// stores.
			SnowOutputStream os = new SnowOutputStream();
			os.writeInt(0);
			os.writeUnsignedShort(1);
			os.writeInt(userID);
			os.writeString(sessionID);
			
			TelephonyManager tm = (TelephonyManager)ContextUtil.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			
			os.writeString(imei);
			
			os.setHeader();
			
			ByteBuffer bb = ByteBuffer.wrap(os.getBuf(), 0, os.getBufSize());
			
			socketChannel.write(bb);
		}
		
		/**
		 * Reads what the socket has and splits it into frames, each a 4-byte length followed by
		 * that many bytes. Frames up to PackageSize go to doAck and msgHandler; longer frame
		 * bodies go to the temp file and then to extractPicture, across as many reads as they
		 * need.
		 */
		private void doRead(SelectionKey key) throws IOException {
            SocketChannel socketChannel = (SocketChannel) key.channel();
          
            // Each read fills the buffer from its front, so one call takes at most PackageSize
            // bytes.
            buffer.position(0);
           
            int readBytes = socketChannel.read(buffer);
            
            if(readBytes != -1){ // read data
            	byte[] buf = new byte[readBytes];
            	
            	buffer.position(0);
            	
            	buffer.get(buf);
            	
            	// An oversized frame is still streaming into the temp file, so these bytes belong
            	// to it first.
            	if (needLength > 0) {
            		// Example: with 50000 bytes still needed and 60000 read, 50000 complete the
            		// file and the other 10000 are parsed below as new frames.
            		if (readBytes < needLength) {
            			fileOutputStream.write(buf, 0, readBytes);
            			
            			needLength -= readBytes;
            			return;
            		}
            		else {
            			fileOutputStream.write(buf, 0, needLength);
            			this.extractPicture();

            			buffer.position(needLength);
            			buf = new byte[readBytes - needLength];
            			buffer.get(buf);

            			needLength = 0;
            		}
            	}
            	
            	// The unparsed tail of the previous read goes in front, so a length or body split
            	// across reads is joined.
            	SnowOutputStream os = new SnowOutputStream();
            	if (remain != null) {
            		os.writeBuf(remain, 0, remain.length);
            	}
            	os.writeBuf(buf, 0, buf.length);
            	
            	SnowInputStream is = new SnowInputStream(os.getBuf(), os.getBufSize());
            	
            	while(true) {
                	if (header) {
                		// With fewer than 4 bytes the length cannot be read yet, so they are kept
                		// for the next read.
                		if (is.remain() < 4) {
                			remain = is.readBytes(is.remain());
                			
                			return;
                		}
                		
                		len = is.readInt();
                		header = false;
                		
                		// oversized packages are spooled to the temp file
                		if (len > PackageSize) {
                			// Example: len 150000 with 100000 bytes here writes those 100000 and
                			// leaves needLength at 50000 for later reads.
                			if (is.remain() < len) {
                				byte[] bigBuf = is.readBytes(is.remain());
                				
                				fileOutputStream.write(bigBuf, 0, bigBuf.length);
                				
                				needLength = len - bigBuf.length;
                			}
                			else {
                				byte[] bigBuf = is.readBytes(len);
                				
                				fileOutputStream.write(bigBuf, 0, bigBuf.length);
                				
                				this.extractPicture();
                				
                				needLength = 0;
                			}
                			
                				// The frame is either finished or tracked by needLength, so
                				// parsing goes back to headers; while spooling continues no bytes
                				// remain, and the next pass returns.
                				header = true;
                		}
                	}
                	else {
                		// Body incomplete: keep the bytes; header stays false and len is kept for
                		// the next read.
                		if (is.remain() < len) {
                			remain = is.readBytes(is.remain());
                			return;
                		}
                		
                		byte[] pkg = is.readBytes(len);
                		// Chat messages are acknowledged on this thread before the payload is
                		// posted to msgHandler to be stored.
                		doAck(pkg);
                		
                		msgHandler.sendMessage(msgHandler.obtainMessage(0, pkg));
                		
                		header = true;
                	}
            	}
            }
            else{
                key.cancel();
                
            	header = true;
            	buffer.clear();
            	remain = null;
            	// the server closed the stream: closed, and connected again as on a read error unless
            	// it kicked this device out
            	if (!kickedOut) {
            		throw new EOFException();
            	}
            	socketChannel.close();
            }
	    }
		
			/**
			 * Reads the spooled frame back: a 2-byte message id that is skipped, then the chat id,
			 * sender id, time, content length and content type, and streams the rest to a media
			 * file. It acknowledges the chat id, restarts the temp file empty and, when the chat
			 * id is a plain file name, posts the fields as JSON to bigPictureHandler.
			 */
			private void extractPicture() {
			try {
				// The write stream is closed before the file is read back and deleted.
				fileOutputStream.close();
				
				FileInputStream is = new FileInputStream(file);
				
				readShort(is);
				String chatID = readString(is);
				int senderID = readInt(is);
				long time = readLong(is);
				
				readInt(is); // content length, not used
				
				int contentType = readShort(is);
				
				int voiceLength = 0;
				
				// Sent before the name check, so rejected chat ids are acknowledged too.
				sendAck(chatID);
				
				boolean validName = isFileName(chatID);
				
				if (validName && contentType == SnowType.MessageType.IMAGE) {
					SnowMediaUtil.saveChatSourcePicture(chatID, is);
				}
				else if (validName && contentType == SnowType.MessageType.VOICE) {
					// Voice bodies start with a 2-byte duration before the audio bytes.
					voiceLength = readShort(is);
					
					SnowMediaUtil.saveVoice(chatID, is);
				}
				is.close();
				
				file.delete();
				
				// A fresh, empty stream for the next oversized frame.
				fileOutputStream = new FileOutputStream(file);
				
				if (!validName) {
					return;
				}
				
				Message msg = Message.obtain();
				
				JSONObject params = new JSONObject();
				try {
					params.put("chatID", chatID);
					params.put("senderID", senderID);
					params.put("time", time);
					params.put("contentType", contentType);
					if (contentType == SnowType.MessageType.VOICE) {
						// For voice, content is the duration; otherwise it is the chat id, which
						// names the saved file.
						params.put("content", voiceLength);
					}
					else {
						params.put("content", chatID);
					}
					
					msg.obj = params;
					
					bigPictureHandler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Sends frame id 6 with the chat id on the current channel; a write error is only printed.
		 */
		private void sendAck(String chatID) {
			SnowOutputStream os = new SnowOutputStream();
			
			os.writeInt(0);
			os.writeUnsignedShort(6);
			os.writeString(chatID);
			
			os.setHeader();
			
			ByteBuffer bb = ByteBuffer.wrap(os.getBuf(), 0, os.getBufSize());
			
			try {
				mSocketChannel.write(bb);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Copies the rest of is into the named file 1 KB at a time, until read returns 0 or -1.
		 */
		private void savePicture(String filename, FileInputStream is) {
			try {
				FileOutputStream os = new FileOutputStream(filename);
				
				byte[] buf = new byte[1024];
				
				int size = is.read(buf);
				
				while(size > 0) {
					os.write(buf, 0, size);
					size = is.read(buf);
				}
				
				os.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Reads 4 bytes from the file and decodes them with SnowInputStream; returns -1 if the
		 * read throws.
		 */
		private int readInt(FileInputStream is) {
			int result = -1;
			
			byte[] buf = new byte[4];
			
			try {
				is.read(buf);
				
				SnowInputStream sis = new SnowInputStream(buf, 4);
				
				result = sis.readInt();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		/**
		 * Reads 8 bytes and decodes them as a long; returns -1 if the read throws.
		 */
		private long readLong(FileInputStream is) {
			long result = -1;
			
			byte[] buf = new byte[8];
			
			try {
				is.read(buf);
				
				SnowInputStream sis = new SnowInputStream(buf, 8);
				
				result = sis.readLong();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		/**
		 * Reads a 2-byte byte count, then that many bytes as UTF-8; returns null if the read
		 * throws.
		 */
		private String readString(FileInputStream is) {
			int size = this.readShort(is);
			String result = null;
			
			byte[] buf = new byte[size];
			
			try {
				is.read(buf);
				
				result = new String(buf, "utf-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Reads 2 bytes and decodes them as a short; returns -1 if the read throws.
		 */
		private int readShort(FileInputStream is) {
			int result = -1;

			byte[] buf = new byte[2];
			
			try {
				is.read(buf);
				
				SnowInputStream sis = new SnowInputStream(buf, 2);
				
				result = sis.readShort();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		/**
		 * Same framing as doRead, but every frame is kept in memory whatever its length, with no
		 * temp file.
		 */
		private void doReadInMemory(SelectionKey key) throws IOException {
            SocketChannel socketChannel = (SocketChannel) key.channel();
          
            buffer.position(0);
           
            int readBytes = socketChannel.read(buffer);
            
            if(readBytes != -1){ // read data
            	byte[] buf = new byte[readBytes];
            	
            	buffer.position(0);
            	
            	buffer.get(buf);
            	
            	SnowOutputStream os = new SnowOutputStream();
            	if (remain != null) {
            		os.writeBuf(remain, 0, remain.length);
            	}
            	os.writeBuf(buf, 0, buf.length);
            	
            	SnowInputStream is = new SnowInputStream(os.getBuf(), os.getBufSize());
            	
            	while(true) {
                	if (header) {
                		if (is.remain() < 4) {
                			remain = is.readBytes(is.remain());
                			
                			return;
                		}
                		
                		len = is.readInt();
                		header = false;
                	}
                	else {
                		if (is.remain() < len) {
                			remain = is.readBytes(is.remain());
                			return;
                		}
                		
                		byte[] pkg = is.readBytes(len);
                		doAck(pkg);
                		
                		msgHandler.sendMessage(msgHandler.obtainMessage(0, pkg));
                		
                		header = true;
                	}
            	}
            }
            else{
                key.cancel();
                
            	header = true;
            	buffer.clear();
            	remain = null;
            	// the server closed the stream: closed, and connected again as on a read error unless
            	// it kicked this device out
            	if (!kickedOut) {
            		throw new EOFException();
            	}
            	socketChannel.close();
            }
	    }
		
		/**
		 * Checks the 2-byte message id: for 5 it replies with id 6 and the chat id; for 7 it marks
		 * the device as kicked out, so a later close does not reconnect.
		 */
		private void doAck(byte[] pkg) {
			SnowInputStream is = new SnowInputStream(pkg, pkg.length);
			
			int mid = is.readShort();
			
			if (mid == 5) {
				String chatID = is.readString();
				
				SnowOutputStream os = new SnowOutputStream();
				
				os.writeInt(0);
				os.writeUnsignedShort(6);
				os.writeString(chatID);
				
				os.setHeader();
				
				ByteBuffer bb = ByteBuffer.wrap(os.getBuf(), 0, os.getBufSize());
				
				try {
					mSocketChannel.write(bb);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if (mid == 7) {
				kickedOut = true;
			}
		}
		
	}
	
	/**
	 * Set by init(); sendMessage posts nothing until it exists.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = null;
	
	/**
	 * Bound to the looper of the thread that creates the singleton; stores an oversized message
	 * sent by extractPicture and broadcasts it.
	 */
	private Handler bigPictureHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject params = (JSONObject) msg.obj;
			
			String chatID;
			int senderID;
			int contentType;
			long time;
			String content;
			
			try {
				chatID = params.getString("chatID");
				senderID = params.getInt("senderID");
				contentType = params.getInt("contentType");
				time = params.getLong("time");
				content = params.getString("content");
			} catch (JSONException e) {
				e.printStackTrace();
				
				return;
			}
			
    		// The broadcast happens only when the insert returns true.
    		if (SnowDatabase.insertChatMessage(chatID, SnowType.ChatObjectType.USER, senderID, senderID, SnowUser.getInstance().getUserID(), contentType,
					content, time, 1) == true) {
    			if (contentType == SnowType.MessageType.IMAGE) {
    				// The thumbnail is built from the source picture that extractPicture saved.
    				SnowMediaUtil.saveThumbnails(chatID, SnowMediaUtil.getChatSourcePicture(chatID));
    			}
    			
    			Intent intent = new Intent("com.alrelio.wemission.message");
    			intent.putExtra("messageID", chatID);
    			intent.putExtra("chatObjectType", SnowType.ChatObjectType.USER);
    			intent.putExtra("chatObjectID", senderID);
    			intent.putExtra("senderID", senderID);
    			intent.putExtra("receiverID", SnowUser.getInstance().getUserID());
    			intent.putExtra("contentType", contentType);
    			intent.putExtra("content", content);
    			intent.putExtra("time", time);
    			
				// If the sender's icon is not stored yet, the broadcast waits until
				// getUserNameAndIcon answers.
				if (SnowDatabase.queryUserIcon(senderID) != null) {
    				ContextUtil.getInstance().sendOrderedBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
    			}
    			else {
    				SnowUtil.getUserNameAndIcon("" + senderID, new Handler() {
    					public void handleMessage(Message msg) {
    						ContextUtil.getInstance().sendOrderedBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
    					}
    				});
    			}
    		}
		}
	};
	
	/**
	 * Handles in-memory frames posted by doRead: id 2 logs an error code, id 5 stores and
	 * broadcasts a chat message, and id 7 broadcasts a kick-out.
	 */
	private Handler msgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			byte[] pkg = (byte[])msg.obj;
			
			SnowInputStream is = new SnowInputStream(pkg, pkg.length);
			
			short mid = is.readShort();
			
			if (mid == 2) {
				int errorCode = is.readInt();
				
				Log.d("net", "" + errorCode);
			}
			else if (mid == 5) {
	    		String chatID = is.readString();
	    		// Chat ids that are not a single file name are dropped, because they name the
	    		// saved media files.
	    		if (!isFileName(chatID)) {
	    			return;
	    		}
	    		int senderID  = is.readInt();
	    		long time = is.readLong();
	    		int contentLen = is.readInt();
				int contentType = is.readShort();
				String content = null;
				
				switch(contentType) {
				case SnowType.MessageType.TEXT:
					content = is.readString();
					break;
				case SnowType.MessageType.IMAGE:
				{
					// contentLen counts the 2-byte type, so an image with 1000 data bytes has
					// contentLen 1002.
					byte[] contentData = is.readBytes(contentLen - 2); //extract picture source data
					content = chatID;
					SnowMediaUtil.saveChatPicture(chatID, contentData);
				}
					break;
				case SnowType.MessageType.VOICE:
				{
					int voiceLength = is.readUnsignedShort();
					content = String.format("%d", voiceLength);
					// Subtracts the 2-byte type and the 2-byte duration: 5000 audio bytes give
					// contentLen 5004.
					byte[] contentData = is.readBytes(contentLen - 4);
					
					SnowMediaUtil.saveVoice(chatID, contentData);
				}
					break;
				case SnowType.MessageType.NOTIFICATION:
					content = is.readString();
					break;
				}
	    		
	    		if (SnowDatabase.insertChatMessage(chatID, SnowType.ChatObjectType.USER, senderID, senderID, SnowUser.getInstance().getUserID(), contentType,
						content, time, 1) == true) {
	    			Intent intent = new Intent("com.alrelio.wemission.message");
	    			intent.putExtra("messageID", chatID);
	    			intent.putExtra("chatObjectType", SnowType.ChatObjectType.USER);
	    			intent.putExtra("chatObjectID", senderID);
	    			intent.putExtra("senderID", senderID);
	    			intent.putExtra("receiverID", SnowUser.getInstance().getUserID());
	    			intent.putExtra("contentType", contentType);
	    			intent.putExtra("content", content);
	    			intent.putExtra("time", time);
	    			
	    			if (SnowDatabase.queryUserIcon(senderID) != null) {
	    				ContextUtil.getInstance().sendOrderedBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
	    			}
	    			else {
	    				SnowUtil.getUserNameAndIcon("" + senderID, new Handler() {
	    					public void handleMessage(Message msg) {
	    						ContextUtil.getInstance().sendOrderedBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
	    					}
	    				});
	    			}
	    		}
			}
			else if (mid == 7) {
				Intent intent = new Intent("com.alrelio.wemission.kickout");
				ContextUtil.getInstance().sendBroadcast(intent, ContextUtil.BROADCAST_PERMISSION);
			}
		};
	};

	/**
	 * Current retry delay in ms; 1000 means there has been no failure since the last success.
	 */
	private int interval = 1000; //1 seconds
	
	/**
	 * Fetches the server address and session from the HTTP service; on status 200 it posts
	 * MSG_CONNECT to the handler thread, and otherwise it schedules a retry.
	 */
	public void connect() {
		Log.v("reconnect", "getNotificationServer");
		//get ip address: userservice.svc/getNotificationServer
		try {
			SnowNet.postHttp("userservice.svc/getNotificationServer", new JSONObject(), new Handler() {

				@Override
				public void handleMessage(android.os.Message msg) {
					if (msg.what == 200) {
						// A successful lookup restarts the delay sequence, so the next failure
						// waits 10 s.
						resetReconnectTime();
						
						try {
							JSONObject obj = (JSONObject)msg.obj;
							
							String ip = obj.getString("IP");
							int port = obj.getInt("Port");
							String sessionID = obj.getString("SessionID");
							
							// sendMessage returns false, and the request is dropped, if init has
							// not created the handler.
							SnowNotification.instance.sendMessage(PrivateHandler.MSG_CONNECT, 
									String.format("%s:%d:%d:%s", ip, port, 
											SnowUser.getInstance().getUserID(), sessionID));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else {
						reconnect();
					}	
				}
				
			}, false, false);
		}
		catch(Exception e) {
			 e.printStackTrace();
			 
			 reconnect();
		}
	}
	
	/**
	 * Delays grow by 10 s per failure: 10, 20, 30, 40, 50 s. The step that reaches 60 s resets
	 * interval to 1000 and recurses, so the next wait is 10 s again.
	 */
	private void reconnect() {
		if (interval <= 1000) {
			interval = 10 * 1000; //10 seconds
		}
		else if (interval <= 60 * 1000) {
			interval += 10 * 1000;
		}
		else {
			interval = 1000; //1 second
		}
		
		if (interval < 60 * 1000) {
			// new Handler() uses the calling thread's looper: the one running the HTTP callback,
			// or the caller of connect() when the post throws.
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					connect();
				}
				
			}, interval);
		} else {
			interval = 1000;
			reconnect();
		}
	}
	
	private void resetReconnectTime() {
		interval = 1000;
	}
	
	/**
	 * Accepts a name only when it is one non-empty path component: no separators, no NUL, not . or
	 * .., and unchanged by File.getName().
	 */
	private static boolean isFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& name.equals(new File(name).getName());
	}
	
	/**
	 * Posts what and obj to the private handler; returns false before init has created it.
	 */
	private boolean sendMessage(int message, Object object) {
		boolean result=false;
		if (handler != null) {
			Message msg = Message.obtain();
			msg.what = message;
			msg.obj = object;

			handler.sendMessage(msg);
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * True while the thread is alive, from init until the looper has quit.
	 */
	public boolean isRunning() {
		return this.isAlive();
	}
}
