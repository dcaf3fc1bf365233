/*
 * Loads an image for a URL through three tiers: a process-wide in-memory map of soft references,
 * PNG files under ALBUM_PATH named by MD5.getMD5 of the URL, and finally an HTTP GET on a new
 * thread. Results always reach the caller through ImageCallback. The caching tiers call back
 * synchronously, while a network fetch calls back later through a Handler bound to the calling
 * thread's Looper, which also writes the image to disk. BaseActivity.isNowHaveNet chooses between
 * this chain and a disk-only path, and loadNewDrawable skips the disk tier.
 */
package com.sl.hahale.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sl.hahale.BaseActivity;
import com.sl.hahale.util.ImageTools;
import com.sl.hahale.util.MD5;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载图片类&缓存文件
 */
public class AsyncImageLoader {

	/**
	 * Shared by all loader instances and keyed by the full image URL. The synchronized wrapper
	 * makes each single get or put atomic. Soft references let the collector drop bitmaps under
	 * memory pressure, after which lookups fall through to disk or network.
	 */
	public static Map<String, SoftReference<BitmapDrawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<BitmapDrawable>>());

	//进行文件缓存的图片文件夹目录(SD卡)
	public static String ALBUM_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/anyhappy/hahale";

	/**
	 * When the image has to be fetched, this must be called on a thread with a Looper, because the
	 * Handler below is built with the no-argument constructor and throws otherwise; the callback
	 * then runs on that same thread.
	 */
	public void loadDrawable(final String imageUrl,
			final ImageCallback callback) {
		if (BaseActivity.isNowHaveNet) {
			if (imageCache.containsKey(imageUrl)) {
				SoftReference<BitmapDrawable> softReference = imageCache
						.get(imageUrl);
				// A key can remain while its soft reference has been cleared, so the value is
				// checked and a cleared entry falls through to the disk lookup instead of
				// returning null.
				if (softReference.get() != null) {
					BitmapDrawable d = softReference.get();
					// 返回已加载图片
					callback.imageLoaded(d);
					return;
				}
			}
			// 若缓存没有则直接到SD卡上寻找这个MD5命名的文件
			Bitmap img = readFile(MD5.getMD5(imageUrl));
			// A disk hit is returned synchronously but is not put into imageCache, so the next
			// call for this URL reads the file again. readFile yields null when the file is absent
			// or undecodable, which sends the request to the network.
			if (img != null) {
				BitmapDrawable d = ImageTools.BitmapToDrawable(img);
				// 回调设置图片方法
				callback.imageLoaded(d);
			} else {
				// 若本地也没有则开启一个线程去抓取网络图片
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						BitmapDrawable d = (BitmapDrawable) msg.obj;
						imageCache.put(imageUrl, new SoftReference<BitmapDrawable>(d));
						callback.imageLoaded(d);
						// 保存图片到缓存文件
						try {
							saveFile(ImageTools.DrawableToBitmap(d),
									MD5.getMD5(imageUrl));
						} catch (IOException e) {
							Log.e(AsyncImageLoader.class.getSimpleName(),
									"saveFile--" + e.getMessage());
						}
					}
				};
				// The worker downloads the whole body into memory, decodes it and posts the
				// drawable to the handler; nothing is posted for a non-200 status or an
				// IOException, so the callback never fires in those cases.
				new Thread() {
					public void run() {
						InputStream inputStream = null;
						HttpURLConnection conn = null;
						ByteArrayOutputStream baos = null;
						try {
							Log.i("AsyncImageLoader---urlStr", imageUrl);
							URL url = new URL(imageUrl);
							conn = (HttpURLConnection) url.openConnection();
							conn.setDoInput(true);
							conn.setDoOutput(false);
							// 60 * 1000 = 60000 ms, so a stalled connect or read gives up after 60
							// seconds and ends in the IOException branch.
							conn.setConnectTimeout(60 * 1000);
							conn.setReadTimeout(60 * 1000);
							conn.setRequestMethod("GET");
							int responeCode = conn.getResponseCode();
							if (responeCode == HttpURLConnection.HTTP_OK) {
								inputStream = conn.getInputStream();
								baos = new ByteArrayOutputStream();
								byte[] buffer = new byte[1024];
								int ch = 0;
								// read returns how many bytes it filled, so only that many are
								// copied; -1 marks the end of the stream.
								while ((ch = inputStream.read(buffer)) != -1) {
									baos.write(buffer, 0, ch);
								}
								inputStream.close();
								baos.close();

								inputStream.close();
								// Buffering into a byte array first lets the decoder work on a
								// complete in-memory copy rather than the live network stream.
								byte[] revData = baos.toByteArray();
								ByteArrayInputStream bis = new ByteArrayInputStream(
										revData);
								DataInputStream dis = new DataInputStream(bis);

								Bitmap bm = BitmapFactory.decodeStream(dis);
								BitmapDrawable d = ImageTools
										.BitmapToDrawable(bm);
								// The worker stores the drawable here, and the handler stores it
								// again on the caller's thread, replacing the entry with an
								// equivalent soft reference.
								imageCache.put(imageUrl,
										new SoftReference<BitmapDrawable>(d));
								handler.sendMessage(handler
										.obtainMessage(0, d));
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						} finally {
							// Runs on every exit, including the non-200 case, so the connection is
							// always released; close failures are only logged.
							if (conn != null) {
								conn.disconnect();
							}
							try {
								if (inputStream != null) {
									inputStream.close();
								}
								if (baos != null) {
									baos.close();
								}
							} catch (Exception e) {
								Log.e("HttpTask httpFinally", e.getMessage());
							}
						}
					};
				}.start();
			}
		} else {
			// Offline path with no memory-cache lookup and no network: it decodes the disk copy
			// directly and calls back synchronously, even when decodeFile finds no file and
			// returns null.
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap b = BitmapFactory.decodeFile(ALBUM_PATH + "/" + MD5.getMD5(imageUrl) + ".png", options);
			callback.imageLoaded(ImageTools.BitmapToDrawable(b));
		}
	}

	/**
	 * Like loadDrawable's network path, but it ignores isNowHaveNet and the disk copy. A memory
	 * hit returns at once; otherwise the image is always refetched, and the handler stores it in
	 * memory and overwrites the PNG on disk. It needs a Looper thread for the same reason.
	 */
	public void loadNewDrawable(final String imageUrl,
			final ImageCallback callback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<BitmapDrawable> softReference = imageCache
					.get(imageUrl);
			if (softReference.get() != null) {
				BitmapDrawable d = softReference.get();
				// 返回已加载图片
				callback.imageLoaded(d);
				return;
			}
		}
			// 开启一个线程去抓取网络图片
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BitmapDrawable d = (BitmapDrawable) msg.obj;
					imageCache.put(imageUrl, new SoftReference<BitmapDrawable>(d));
					callback.imageLoaded(d);
					// 保存图片到缓存文件
					try {
						saveFile(ImageTools.DrawableToBitmap(d),
								MD5.getMD5(imageUrl));
					} catch (IOException e) {
						Log.e(AsyncImageLoader.class.getSimpleName(),
								"saveFile--" + e.getMessage());
					}
				}
			};
			new Thread() {
				public void run() {
					InputStream inputStream = null;
					HttpURLConnection conn = null;
					ByteArrayOutputStream baos = null;
					try {
						Log.i("AsyncImageLoader---urlStr", imageUrl);
						URL url = new URL(imageUrl);
						conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						conn.setDoOutput(false);
						conn.setConnectTimeout(60 * 1000);
						conn.setReadTimeout(60 * 1000);
						conn.setRequestMethod("GET");
						int responeCode = conn.getResponseCode();
						if (responeCode == HttpURLConnection.HTTP_OK) {
							inputStream = conn.getInputStream();
							baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int ch = 0;
							while ((ch = inputStream.read(buffer)) != -1) {
								baos.write(buffer, 0, ch);
							}
							inputStream.close();
							baos.close();

							inputStream.close();
							byte[] revData = baos.toByteArray();
							ByteArrayInputStream bis = new ByteArrayInputStream(
									revData);
							DataInputStream dis = new DataInputStream(bis);

							Bitmap bm = BitmapFactory.decodeStream(dis);
							BitmapDrawable d = ImageTools
									.BitmapToDrawable(bm);
							handler.sendMessage(handler
									.obtainMessage(0, d));
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
						try {
							if (inputStream != null) {
								inputStream.close();
							}
							if (baos != null) {
								baos.close();
							}
						} catch (Exception e) {
							Log.e("HttpTask httpFinally", e.getMessage());
						}
					}
				};
			}.start();
		
	}

	/**
	 * The single callback for every outcome that yields an image; it runs either directly on the
	 * calling thread or on the Looper thread that owns the handler.
	 */
	public interface ImageCallback {
		void imageLoaded(BitmapDrawable imageDrawable);
	}

	/**
	 * Fetches synchronously on the caller's thread; any failure, including a malformed URL, is
	 * rethrown unchecked as a RuntimeException wrapping the cause.
	 */
	protected Drawable loadImageFromUrl(String url) {
		try {
			return Drawable.createFromStream(new URL(url).openStream(), "src");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// SD卡缓存有关
	/**
	 * 保存文件
	 * 
	 * @param bm
	 * @param fileName
	 * @throws IOException
	 */
	private void saveFile(Bitmap bm, String fileName) throws IOException {
		// Silently skips null input, and also writes nothing when external storage is not mounted,
		// so the disk tier is best effort.
		if (bm == null || fileName == null) {
			return;
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dirFile = new File(ALBUM_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
				dirFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so a refetched image replaces the old
			// copy; PNG is lossless, so the quality value 100 does not change the output.
			File myCaptureFile = new File(ALBUM_PATH + "/" + fileName + ".png");
			myCaptureFile.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(ALBUM_PATH + "/" + fileName + ".png"));
			// The finally block closes the stream even when compress throws; the caller only logs
			// the resulting IOException.
			try {
				bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		}
	}

	/**
	 * 读取本地SD卡图片文件
	 * 
	 * @param fileName
	 * @return
	 */
	private Bitmap readFile(String fileName) {
		// BitmapFactory.decodeFile returns null for a missing or undecodable file, which
		// loadDrawable treats as a disk miss.
		return BitmapFactory.decodeFile(ALBUM_PATH + "/" + fileName
				+ ".png");
	}
}
