/*
 * Stores values as files named by their key in an ACache folder under the app's cache directory:
 * serializable objects through Java serialization, bitmaps as PNG, and JSON objects as UTF-8 text.
 * Each put overwrites the key's file. Each getAs reads the file back in its own format, so a key
 * must be read with the getter that matches how it was written. Read and write failures are
 * printed.
 */
package com.daldafen.rewards.Library.simplecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A file cache in the app's cache directory, one file per key. Reading a key that was never
 * written, or that cannot be read back, gives null.
 */
public class ACache {
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
		// The result of mkdirs is not checked; it is false when the folder already exists.
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public void put(String key, Serializable value) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
			out.writeObject(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, Bitmap value) {
		try (OutputStream out = new FileOutputStream(file(key))) {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			value.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, JSONObject value) {
		try (OutputStream out = new FileOutputStream(file(key))) {
			out.write(value.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Object getAsObject(String key) {
		File f = file(key);
		if (!f.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap getAsBitmap(String key) {
		File f = file(key);
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}

	public JSONObject getAsJSONObject(String key) {
		File f = file(key);
		if (!f.exists())
			return null;
		try {
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The key is used as the file name as it stands, so it must be a valid file name.
	 */
	private File file(String key) {
		return new File(dir, key);
	}
}
