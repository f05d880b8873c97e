/*
 * Queued by GlassButtonRing.loadPhoto; when run, it adds one photo descriptor to the given
 * Desktop.
 */
package org.lorratec.impile;

final class LoadPhotoTask implements Runnable {
	private Desktop source;
	private PhotoDescriptor descriptor;

	LoadPhotoTask(GlassButtonRing selector, Desktop src, PhotoDescriptor desc) {
		source = src;
		descriptor = desc;
	}

	public final void run() {
		source.addNewPhoto(descriptor);
	}
}
