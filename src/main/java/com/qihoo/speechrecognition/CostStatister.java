/*
 * Collects millisecond timestamps for one recognition request and per-connection timings. It turns
 * them into a compact JSON string of offsets from the start time, and saves or reads that string
 * in the app-private file cost.data. Callers set startTime and the stage timestamps, and
 * optionally attach a list with setConnStatisters so that addConnStatister records connections.
 * writeCostData then stores the JSON, and readCostData returns the first line of the stored file.
 */
package com.qihoo.speechrecognition;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CostStatister {
	
	/**
	 * Timing of one connection, reported relative to the owning statister's startTime.
	 */
	public class ConnCostStatister {

		private int seq;
		private long startTime;
		private long endTime;
		private long conEndTime;
		private int state;
		
		/**
		 * The enclosing instance, read by selfToString for its base time.
		 */
		private CostStatister owner;
		
		public ConnCostStatister() {
			this.owner = CostStatister.this;
			
			this.seq = 0;
			this.startTime = 0;
			this.endTime = 0;
			this.conEndTime = 0;
			this.state = 0;
		}

		public int getSeq() {
			return seq;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public void setEndTime(long endTime) {
			this.endTime = endTime;
		}

		public long getConEndTime() {
			return conEndTime;
		}

		public void setConEndTime(long conEndTime) {
			this.conEndTime = conEndTime;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}
		
		/**
		 * Builds seq_state_start_connectEnd_end, writing each time as an offset from the owner's
		 * startTime and -1 for any time before it. An unset 0 gives -1 when the owner's start is
		 * positive. E.g. with seq 3 and state 1, owner start 1000, start 1200, conEnd 1350 and end
		 * 0 give 3_1_200_350_-1.
		 */
		public String selfToString() {
			
			StringBuilder sb = new StringBuilder();
			long base = owner.startTime;
			sb.append(this.seq);
			sb.append("_");
			sb.append(this.state);
			sb.append("_");
			long load = this.startTime - base;
			sb.append((load < 0) ? -1 : load);
			sb.append("_");
			load = this.conEndTime - base;
			sb.append((load < 0) ? -1 : load);
			sb.append("_");
			load = this.endTime - base;
			sb.append((load < 0) ? -1 : load);
			return sb.toString();
		}
	}
	
	private String requestId = "";
	private long startTime = 0;
	private long sendTime = 0;
	private long endTime = 0;
	private long rmZeroTime = 0;
	private long vadTime = 0;
	private long speexTime = 0;
	private long uploadTime = 0;
	private long recordTime = 0;
	private long resultTime = 0;
	private long recordInitTime = 0;
	private long recordStartTime = 0;
	private long recordStopTime = 0;
	private long captureStartTime = 0;
	private ArrayList<Long> extraTimes = new ArrayList<Long>();
	/**
	 * Stays null until setConnStatisters is called; the list object passed in is stored and
	 * appended to directly.
	 */
	private List<ConnCostStatister> connStatisters;
	
	public final void setConnStatisters(ArrayList<ConnCostStatister> connStatisters) {
		
		this.connStatisters = connStatisters;
	}
	
	/**
	 * Does nothing while no list is attached, so connection timings are kept only after
	 * setConnStatisters.
	 */
	public final void addConnStatister(int seq, int state, long startTime, long conEndTime, long endTime) {
		
		if(null != this.connStatisters) {
			
			ConnCostStatister connCostStatister = new ConnCostStatister();
			connCostStatister.setSeq(seq);
			connCostStatister.setState(state);
			connCostStatister.setStartTime(startTime);
			connCostStatister.setConEndTime(conEndTime);
			connCostStatister.setEndTime(endTime);
			this.connStatisters.add(connCostStatister);
		}
	}
	
	/**
	 * Set request Id.
	 */
	public final void setRequestId(String id) {

		requestId = id;
	}
	
	/**
	 * Set send time.
	 */
	public final void setSendTime(long sendTime) {
		
		this.sendTime = sendTime;
	}
	
	/**
	 * Set end time.
	 */
	public final void setEndTime(long endTime) {
		
		this.endTime = endTime;
	}
	
	/**
	 * Set upload time.
	 */
	public final void setUploadTime(long uploadTime) {
		
		this.uploadTime = uploadTime;
	}
	
	/**
	 * Set record time.
	 */
	public final void setRecordTime(long recordTime) {
		
		this.recordTime = recordTime;
	}
	
	/**
	 * Set result time.
	 */
	public final void setResultTime(long resultTime) {
		
		this.resultTime = resultTime;
	}
	
	/**
	 * Set record init time.
	 */
	public final void setRecordInitTime(long recordInitTime) {
		
		this.recordInitTime = recordInitTime;
	}
	
	/**
	 * Set record start time.
	 */
	public final void setRecordStartTime(long recordStartTime) {
		
		this.recordStartTime = recordStartTime;
	}
	
	/**
	 * Set record stop time.
	 */
	public final void setRecordStopTime(long recordStopTime) {
		
		this.recordStopTime = recordStopTime;
	}
	
	/**
	 * Set capture start time.
	 */
	public final void setCaptureStartTime(long captureStartTime) {
		
		this.captureStartTime = captureStartTime;
	}
	
	/**
	 * A negative index is made positive, then the list is padded with zeros up to that index; e.g.
	 * on an empty list setExtraTime(-3, t) adds four zeros and sets index 3 to t.
	 */
	public final void setExtraTime(int index, long time) {
		
		if (index < 0) {
			index = -index;
		}
		for (int i = extraTimes.size(); i <= index; i++) {
			
			extraTimes.add(0L);
		}
		extraTimes.set(index, time);
	}
	
	public final void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Writes each timestamp as its offset from startTime, with -1 for any that precede it, so ir
	 * is always 0. Returns an empty string when the JSON exceeds 512 characters or a JSONException
	 * occurs.
	 */
	private String buildJson() {

		JSONObject json = new JSONObject();
		try {
			json.put("rq", this.requestId);
			
			long base = this.startTime;
			long load = this.startTime - base;
			json.put("ir", (load < 0) ? 0 : load);
			load = this.sendTime - base;
			json.put("sr", (load < 0) ? -1 : load);
			load = this.endTime - base;
			json.put("er", (load < 0) ? -1 : load);
			load = this.rmZeroTime - base;
			json.put("rz", (load < 0) ? -1 : load);
			load = this.vadTime - base;
			json.put("vd", (load < 0) ? -1 : load);
			load = this.speexTime - base;
			json.put("sx", (load < 0) ? -1 : load);
			load = this.uploadTime - base;
			json.put("ud", (load < 0) ? -1 : load);
			load = this.recordTime - base;
			json.put("rd", (load < 0) ? -1 : load);
			load = this.resultTime - base;
			json.put("rt", (load < 0) ? -1 : load);
			
			JSONArray jsonArray = new JSONArray();
			// Each connection becomes one string entry produced by selfToString.
			for(int i = 0; i < connStatisters.size(); i++) {	
				
				jsonArray.put(connStatisters.get(i).selfToString());
			}
			json.put("cs", jsonArray);

			String string = json.toString();
			// Oversize output is dropped whole rather than cut, so the stored file holds either a
			// full record or an empty string.
			if (string.length() > 512) {
				return "";
			}
			return string;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Returns only the first line of cost.data; JSONObject.toString has no raw line breaks, so
	 * this is the whole record. A null context throws IllegalArgumentException and a missing file
	 * rethrows FileNotFoundException. An empty first line throws an unchecked ArithmeticException.
	 */
	public static String readCostData(Context context) throws IOException, IllegalArgumentException {
		
		if(null == context) {
			throw new IllegalArgumentException("context = null");
		}
		FileInputStream fileInput = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
        try {
        	fileInput = context.openFileInput("cost.data");
            inputStreamReader = new InputStreamReader(fileInput);
            bufferedReader = new BufferedReader(inputStreamReader);
            String readString = bufferedReader.readLine();
        	if(null == readString || TextUtils.equals("", readString)) {
        		throw new ArithmeticException("file no data");
        	}
        	return readString;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes from the outermost wrapper inward; closeQuietly skips streams left null by an
			// earlier failure.
			closeQuietly(bufferedReader);
	        closeQuietly(inputStreamReader);
			closeQuietly(fileInput);
		}
	}
	
	/**
	 * Save cost data to file.
	 */
	public static void writeCostData(Context context, CostStatister costStatister) {
		
		if(null == context || null == costStatister) {
			return;
		}
		FileOutputStream fileOutput = null;
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter bufferedWriter = null;
        try {
			// MODE_PRIVATE replaces any earlier content, so only the latest request's data is
			// kept.
			fileOutput = context.openFileOutput("cost.data", Context.MODE_PRIVATE);
			outputStreamWriter = new OutputStreamWriter(fileOutput);
        	bufferedWriter = new BufferedWriter(outputStreamWriter);
        	// An empty buildJson result still overwrites the file, after which readCostData throws
        	// for no data.
        	bufferedWriter.write(costStatister.buildJson());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	closeQuietly(bufferedWriter);
            closeQuietly(outputStreamWriter);
			closeQuietly(fileOutput);
        }
	}
	
	/**
	 * Closes without failing on null and logs and swallows IOException, so cleanup in finally
	 * blocks cannot replace the main result or exception.
	 */
	private static void closeQuietly(Closeable stream) {
		
		if(null != stream) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
