/*
 * Cuts a stream of byte buffers into fixed-length frames: append supplies a buffer, and each
 * fillFrame copies from it into one reused frame array. Callers loop on fillFrame until it stops
 * returning SUCCESS before the next append, because append resets the read position.
 */
package com.qihoo.speechrecognition;

public class FrameManager {

	public final static int SUCCESS = 0;

	public final static int LAST_FRAME = -1;

	public final static int WAITE_MORE_DATA = -2;

	private byte[] frame;

	private int frameLen;

	private int frameOffset;

	private byte[] data;

	private int dataLen;

	private int dataOffset;
	
	private boolean isLast;
	
	FrameManager(int frameLen) {
		frame = new byte[frameLen];
		this.frameLen = frameLen;
		frameOffset = 0;
	}
	
	public void setmIsLast(boolean isLast) {
		this.isLast = isLast;
	}

	public void append(byte[] data, int len) {
		this.data = data;
		dataLen = len;
		dataOffset = 0;
	}

	public byte[] getmFrame() {
		return frame;
	}

	public byte[] cloneFrame() {
		if(frameOffset == 0) {
			return null;
		}
		byte []f = new byte[frameOffset];
		System.arraycopy(frame, 0, f, 0, frameOffset);
		return f;
	}
	
	public int getmFrameOffset() {
		return frameOffset;
	}
	
	/**
	 * A full frame is reset first, so a partial frame carries over into the next buffer. E.g. with
	 * frameLen 320 and 500 bytes, the first call returns SUCCESS and the second keeps 180 and
	 * returns WAITE_MORE_DATA. Appending 200 more then gives SUCCESS with 60 left.
	 */
	public int fillFrame() {
		int left = 0;
		if(frameOffset == frameLen) {
			frameOffset = 0;
		}
		left = dataLen - dataOffset;
		if(left >= frameLen - frameOffset) {
			int len = frameLen - frameOffset;
			System.arraycopy(data, dataOffset, frame, frameOffset, len);
			frameOffset = frameLen;
			dataOffset += len;
			return SUCCESS;
		}
		left = dataLen - dataOffset;
		if(left != 0) {
			System.arraycopy(data, dataOffset, frame, frameOffset, left);
			frameOffset += left;
			dataOffset += left;
		}
		if(!isLast) {
			return WAITE_MORE_DATA;
		}
		return LAST_FRAME;
	}

}
