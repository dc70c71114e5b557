/*
 * Bare holder of a byte array and a length count for subclasses to fill.
 */
package com.valbedor.authplugin.other;

abstract class ByteChunk {
	public byte[] bytes;
	public int length;
}
