/*
 * Static helpers for 4x4 float matrices in the column-major android.opengl layout, with
 * translation in elements 12 to 14, used mainly for 2D transforms. Besides these it has integer
 * bit tricks, a MediaStore micro-thumbnail lookup and quiet close helpers. rotateZ and
 * loadImageThumbnail write shared static arrays, so calls to each must not overlap across threads.
 */
package org.lorratec.impile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import java.io.Closeable;
import java.io.File;

public final class GlUtils {
	/**
	 * Only the row _ID is fetched; it is then passed to the thumbnail lookup.
	 */
	private static final String[] thumbnailProjection = { MediaStore.Images.Media._ID };
	/**
	 * Elements 0 to 15 hold the rotation and elements 16 to 31 receive the product, so multiplyMM
	 * never reads from and writes to the same range.
	 */
	private static final float[] scratchMatrix = new float[32];
	/**
	 * Overwritten with the path on each call to loadImageThumbnail.
	 */
	private static final String[] selectionArgs = new String[1];
	/**
	 * Remains 0 below KitKat, so applying it there sets no system UI flags.
	 */
	static int immersiveFlags = 0;
	final static boolean isKitKatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			immersiveFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}
	
	/**
	 * Clamps value into [fromMin, fromMax], then maps it linearly: 5 from 0..10 onto 100..200
	 * gives 50/10 + 100 = 150. When fromMin equals fromMax, the division gives NaN.
	 */
	public static float mapRange(float value,
			float fromMin, float fromMax, float toMin, float toMax) {
		if (value < fromMin) value = fromMin;
		if (value > fromMax) value = fromMax;
		return ((value-fromMin)*(toMax-toMin))/(fromMax-fromMin)+toMin;
	}

	/**
	 * Smears the highest set bit of n-1 into all lower bits, then adds one: 5 becomes 4, then 7,
	 * then 8. An exact power stays the same (8 goes to 7, then back to 8), 0 gives 0, and inputs
	 * above 2^30 wrap to Integer.MIN_VALUE.
	 */
	public static int nextPowerOfTwo(int n) {
		n--;
		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;
		return ++n;
	}
	
	public static int compareLongs(long x, long y) {
		return x < y ? -1 : x == y ? 0 : 1;
	}
	
	/**
	 * Finds the media row whose DATA column equals localPath and returns its micro-kind thumbnail.
	 * The result is null when no row matches or when any exception occurs, including a null
	 * cursor.
	 */
	public static Bitmap loadImageThumbnail(ContentResolver cr, String localPath) {
		Bitmap result = null;
		selectionArgs[0] = localPath;
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, thumbnailProjection,
				MediaStore.Images.Media.DATA + "=?", selectionArgs, null);
		try {
			if (c.moveToFirst()) {
				int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
				result = MediaStore.Images.Thumbnails.getThumbnail(cr, c.getLong(idIndex),
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			GlUtils.closeCursorQuietly(c);
		}
		return result;
	}
	
	/**
	 * Lowercasing first makes keys that differ only in case share a key. Distinct strings can
	 * still collide, since this is a 32-bit hash.
	 */
	public static String hashKey(String key) {
		return Integer.toString(key.toLowerCase().hashCode());
	}
	
    /**
     * Only checked exceptions are swallowed; runtime exceptions from close propagate. A null
     * cursor is ignored.
     */
    public static void closeCursorQuietly(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {}
        }
    }
    
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {}
        }
    }
    
	/**
	 * Post-multiplies matrix by a counter-clockwise rotation about Z, so the rotation acts in the
	 * matrix's local frame. 0.017453292 converts degrees to radians, pi/180.
	 */
	public static void rotateZ(float[] matrix, float degrees) {
		for (int i = 0; i < 16; i++) {
			scratchMatrix[i] = 0f;
		}

		scratchMatrix[10] = 1f;
		scratchMatrix[15] = 1f;
		degrees *= 0.017453292f;
		float sin = (float) Math.sin(degrees),
				cos = (float) Math.cos(degrees);
		scratchMatrix[0] = cos;
		scratchMatrix[5] = cos;
		scratchMatrix[1] = sin;
		scratchMatrix[4] = -sin;

		// The product lands in elements 16 to 31 and is then copied back over matrix.
		Matrix.multiplyMM(scratchMatrix, 16, matrix, 0, scratchMatrix, 0);
		System.arraycopy(scratchMatrix, 16, matrix, 0, 16);
	}

	/**
	 * Scales the x and y components of the first two columns, which equals post-multiplying by a
	 * 2D scale. Translation and the z components are left unchanged.
	 */
	public static void scaleXY(float[] matrix, float scaleX, float scaleY) {
		matrix[0] *= scaleX;
		matrix[1] *= scaleX;
		matrix[4] *= scaleY;
		matrix[5] *= scaleY;
	}

	public static void uniformScale(float[] matrix, float scale) {
		matrix[0] *= scale;
		matrix[1] *= scale;
		matrix[4] *= scale;
		matrix[5] *= scale;
	}
	
	/**
	 * Discards any rotation or scale: elements 0 to 11 are zeroed, and then the diagonal and
	 * translation column are written.
	 */
	public static void setTranslation3d(float[] matrix,
			float x, float y, float z) {
		for (int i = 0; i < 12; i++) {
			matrix[i] = 0f;
		}

		// Steps through indices 0, 5, 10 and 15, the diagonal, which also sets element 15 to 1.
		for (int i = 0; i < 16; i += 5) {
			matrix[i] = 1f;
		}

		matrix[12] = x;
		matrix[13] = y;
		matrix[14] = z;
	}

	public static void setTranslationXY(float[] matrix, float x, float y) {
		for (int i = 0; i < 12; i++) {
			matrix[i] = 0f;
		}

		for (int i = 0; i < 16; i += 5) {
			matrix[i] = 1f;
		}

		matrix[12] = x;
		matrix[13] = y;
		matrix[14] = 0f;
	}

	public static void setTranslationPoint(float[] matrix, PointF preshiftPoint) {
		for (int i = 0; i < 12; i++) {
			matrix[i] = 0f;
		}
		for (int i = 0; i < 16; i += 5) {
			matrix[i] = 1f;
		}
		matrix[12] = preshiftPoint.x;
		matrix[13] = preshiftPoint.y;
		matrix[14] = 0f;
	}

	/**
	 * Moves the origin by edgePoint measured in the matrix's local axes. With a scale of 2 and a
	 * translation x of 10, edgePoint (3, 0) gives 10 + 2*3 = 16.
	 */
	public static void translate(float[] matrix, PointF edgePoint) {
		matrix[12] += matrix[0] * edgePoint.x + matrix[4] * edgePoint.y;
		matrix[13] += matrix[1] * edgePoint.x + matrix[5] * edgePoint.y;
	}

	/**
	 * Applies only the 2D part plus translation, ignoring the z terms; transformVector below does
	 * the same without the translation.
	 */
	public static void transformPoint(float[] matrix, PointF vec, PointF sum) {
		sum.x = matrix[0] * vec.x + matrix[4] * vec.y + matrix[12];
		sum.y = matrix[1] * vec.x + matrix[5] * vec.y + matrix[13];
	}

	public static void transformVector(float[] matrix, PointF vec, PointF sum) {
		sum.x = matrix[0] * vec.x + matrix[4] * vec.y;
		sum.y = matrix[1] * vec.x + matrix[5] * vec.y;
	}

	/**
	 * When the determinant det is zero the point becomes (0, 0), which avoids a division by zero.
	 */
	public static void invertPoint(float[] matrix, PointF pointF) {
		// Computes the x and y cofactors of the inverse's translation column, which after division
		// by det give the point the matrix maps to the origin. The incoming pointF values are not
		// read. For a pure translation (tx, ty), det is 1 and the result is (-tx, -ty).
		float n0 = matrix[0],
				n1 = matrix[1],
				n2 = matrix[2],
				n3 = matrix[3],
				n4 = matrix[4],
				n5 = matrix[5],
				n6 = matrix[6],
				n7 = matrix[7],
				n8 = matrix[8],
				n9 = matrix[9],
				n10 = matrix[10],
				n11 = matrix[11],
				n12 = matrix[12],
				n13 = matrix[13],
				n14 = matrix[14],
				n15 = matrix[15],
				n16 = n10 * n15,
				n17 = n14 * n11,
				n18 = n6 * n15,
				n19 = n14 * n7,
				n20 = n6 * n11,
				n21 = n10 * n7,
				n22 = n15 * n2,
				n23 = n14 * n3,
				n24 = n11 * n2,
				n25 = n10 * n3,
				n27 = n7 * n2,
				n26 = n3 * n6,
				n28 = n8 * n13,
				n29 = n12 * n9,
				x = n5 * n8 * n14 + n4 * n13 * n10 + n29 * n6
						- (n6 * n28 + n4 * n9 * n14 + n12 * n5 * n10),
				y = n9 * n0 * n14 + n28 * n2 + n12 * n1 * n10
						- (n1 * n8 * n14 + n13 * n0 * n10 + n2 * n29);
		// Full 4x4 determinant by cofactor expansion along the first column, reusing the pairwise
		// products n16 to n29.
		float det = n0 * (n16 * n5 + n19 * n9 + n20 * n13 - (n17 * n5 + n18 * n9 + n21 * n13))
				+ n4 * (n17 * n1 + n22 * n9 + n25 * n13 - (n16 * n1 + n23 * n9 + n24 * n13))
				+ n8 * (n18 * n1 + n23 * n5 + n27 * n13 - (n22 * n5 + n19 * n1 + n26 * n13))
				+ n12 * (n26 * n9 + (n24 * n5 + n21 * n1) - (n27 * n9 + (n20 * n1 + n25 * n5)));

		if (det == 0f) {
			pointF.x = 0f;
			pointF.y = 0f;

		} else {
			float f = 1f / det;
			pointF.x = x * f;
			pointF.y = f * y;
		}
	}

	/**
	 * Writes [scale, degrees, x, y]. Scale is the length of the first column, the angle is acos of
	 * its x part over that scale, and x and y are the translation. For rotateZ(identity, 90), this
	 * gives scale 1 and degrees 90.
	 */
	public static void decomposeMatrix(float[] matrix, float[] decomposed) {
		float scale = (float) Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2]);

		if (scale != 0f) {
			float degrees;
			// acos only yields 0 to 180 degrees, so the sign comes from matrix[1]; an element of 0
			// or less gives a negative angle. 57.2957... is 180/pi.
			if (matrix[1] > 0f) {
				degrees = (float) (Math.acos(matrix[0] / scale) * 57.29577951308232);
			} else {
				degrees = (float) (Math.acos(matrix[0] / scale) * -57.29577951308232);
			}

			decomposed[0] = scale;
			decomposed[1] = degrees;
			decomposed[2] = matrix[12];
			decomposed[3] = matrix[13];

		} else {
			decomposed[0] = 0f;
			decomposed[1] = 0f;
			decomposed[2] = matrix[12];
			decomposed[3] = matrix[13];
		}
	}

	/**
	 * Two nulls count as equal; a null and a non-null never do.
	 */
	public static boolean equalsNullable(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Narrows by halves: 1000 is at least 0x100, so n becomes 3 and result 8; then 8 + (3 >>> 1) =
	 * 9. Both 0 and 1 give 0.
	 */
	public static int floorLog2(int n) {
		int result = 0;
		if ((n & 0xFFFF0000) != 0) {
			n >>>= 16;
			result += 16;
		}
		if (n >= 0x100) {
			n >>>= 8;
			result += 8;
		}
		if (n >= 0x10) {
			n >>>= 4;
			result += 4;
		}
		if (n >= 4) {
			n >>>= 2;
			result += 2;
		}
		return result + (n >>> 1);
	}
	
	/**
	 * Null input gives null output; otherwise each path keeps the position of its file.
	 */
	public static String[] toPaths(File[] files) {
		if (files == null) {
			return null;
		}
		String[] a = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			a[i] = files[i].getPath();
		}
		return a;
	}
}
