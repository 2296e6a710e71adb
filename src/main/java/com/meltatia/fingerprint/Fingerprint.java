package com.meltatia.fingerprint;

import android.graphics.Bitmap;

/**
 * A captured fingerprint: its feature, its image and, from the ISO module, its WSQ image bytes.
 */
public class Fingerprint {

	/**
	 * Every field stays null until it is set. wsqImage comes only from the ISO module.
	 */
	private byte[] feature;
	private Bitmap image;
	private byte[] wsqImage;

	public byte[] getFeature() {
		return feature;
	}

	public void setFeature(byte[] feature) {
		this.feature = feature;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public byte[] getWsqImage() {
		return wsqImage;
	}

	public void setWsqImage(byte[] wsqImage) {
		this.wsqImage = wsqImage;
	}
}
