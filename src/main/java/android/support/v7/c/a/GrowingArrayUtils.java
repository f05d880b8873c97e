/*
 * Appends an element at a size the caller tracks, reallocating when the array is full; callers
 * must keep the returned array, since it may be a new one.
 */
package android.support.v7.c.a;

import java.lang.reflect.Array;

/**
 * Appends to arrays that grow as items are added: the element is stored at currentSize, and a full
 * array is first copied into a larger one.
 */
final class GrowingArrayUtils
{
	private GrowingArrayUtils()
	{
	}


	private static int grow(int currentSize)
	{
		// A full array of 20 grows to 40; sizes up to 4 jump straight to 8.
		return currentSize <= 4 ? 8 : currentSize * 2;
	}


	static int[] append(int[] array, int currentSize, int element)
	{
		if(currentSize + 1 > array.length)
		{
			int[] newArray = new int[grow(currentSize)];
			System.arraycopy(array, 0, newArray, 0, currentSize);
			array = newArray;
		}
		array[currentSize] = element;
		return array;
	}


	@SuppressWarnings("unchecked")
	static <T> T[] append(T[] array, int currentSize, T element)
	{
		if(currentSize + 1 > array.length)
		{
			// newInstance keeps the runtime element type, so an int[][] stays int[][].
			T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), grow(currentSize));
			System.arraycopy(array, 0, newArray, 0, currentSize);
			array = newArray;
		}
		array[currentSize] = element;
		return array;
	}
}
