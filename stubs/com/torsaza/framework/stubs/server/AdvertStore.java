/*
 * STAND-IN (part of the book-store server stand-in, see NBSServer): the advert server behind
 * NBSApi.getAdvertInfo. The real advert service is outside the app and cannot be had; this one
 * answers op getadvertinfo (types = comma-separated advert kinds) with the adverts of those kinds
 * kept in adverts.json, in their iOrder, their addresses made absolute on this server, and serves
 * each advert's picture (/adimg/<id>.png, a plain picture in the advert's colour).
 */
package com.torsaza.framework.stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class AdvertStore {
	/** Size of the pictures served under /adimg/. */
	public static final int PICTURE_WIDTH = 300, PICTURE_HEIGHT = 200;

	private final List<JSONObject> adverts = new ArrayList<JSONObject>();

	public AdvertStore() {
		try {
			JSONArray list = new JSONObject(NBSStore.readResource("adverts.json")).getJSONArray("adverts");
			for (int i = 0; i < list.length(); i++)
				adverts.add(list.getJSONObject(i));
		} catch (Exception e) {
			throw new IllegalStateException("adverts.json unreadable", e);
		}
	}

	/** op getadvertinfo: the adverts whose iAdvType is one of types, ordered by iOrder. */
	public synchronized JSONObject advertInfo(String types, String base) throws JSONException {
		if (types == null || types.trim().length() == 0)
			return NBSServer.fail(NBSStore.RS_BAD_INPUT, "缺少广告类型");
		List<String> wanted = Arrays.asList(types.replace(" ", "").split(","));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject ad : adverts) {
			if (wanted.contains(ad.optString("iAdvType")))
				found.add(ad);
		}
		Collections.sort(found, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt("iOrder"), b.optInt("iOrder"));
			}
		});
		JSONArray dt = new JSONArray();
		for (JSONObject ad : found) {
			JSONObject item = new JSONObject(ad.toString());
			item.remove("color");
			for (String key : new String[] {"vcImgUrl", "vcIconUrl", "vcGoUrl"}) {
				String v = item.optString(key, null);
				if (v != null && (v.startsWith("adimg/") || v.startsWith("store/") || v.startsWith("apk/")))
					item.put(key, base + v);
			}
			dt.put(item);
		}
		return NBSServer.ok(dt);
	}

	/** The picture of /adimg/<name> (name = "<id>.png"), or null for no such advert. */
	public synchronized byte[] picture(String name) throws IOException {
		if (name == null || !name.endsWith(".png"))
			return null;
		String id = name.substring(0, name.length() - 4);
		for (JSONObject ad : adverts) {
			if (id.equals(ad.optString("id"))) {
				long argb = Long.parseLong(ad.optString("color", "#FF888888").substring(1), 16);
				return png(PICTURE_WIDTH, PICTURE_HEIGHT, (int) argb);
			}
		}
		return null;
	}

	/** A PNG of one colour (RGB, 8 bits a channel). */
	static byte[] png(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[height * (1 + width * 3)];
		for (int y = 0, i = 0; y < height; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < width; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		deflater.end();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(width);
		d.writeInt(height);
		d.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, truecolour, deflate, no filter set, no interlace
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
