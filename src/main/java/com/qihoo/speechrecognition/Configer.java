/*
 * Holds the recognizer's settings: app credentials, server URL, protocol and version, recorder
 * options, and two sets of processing and upload settings. One set is used when the network state
 * is 2 and the other for any other state. load() fills the fields from a config.xml resource on
 * the classpath, passing each top-level element to a section parser. merge() then overlays values
 * from a QihooSpeechConfig, touching only options whose set-flag is on, so every other loaded
 * value stays. The whole object is Serializable and is put in a Bundle for the recognition
 * service.
 */
package com.qihoo.speechrecognition;

import android.text.TextUtils;

import com.qihoo.speech.proccess.DataProccessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Configer implements Serializable {

	private static final long serialVersionUID = 1L;
	private String appid = null;
	private String secretKey = null;
	private int applicator = 0;
	private String url = null;
	/**
	 * Starts at 2 and is replaced only if config.xml has a protocol element.
	 */
	private int protocol = 2;
	private String version = null;
	/**
	 * Chooses between the two processor and upload configurations below; only the value 2 picks
	 * the default set.
	 */
	private int netState = 0;
	
	private AudioRecordConfiger audioRecordConfiger = new AudioRecordConfiger();
	private DataProccessor.DataProccessorConfiger defaultProcessorConfiger = new DataProccessor.DataProccessorConfiger();
	/**
	 * Used for every network state other than 2, including the initial 0.
	 */
	private DataProccessor.DataProccessorConfiger net2gProcessorConfiger = new DataProccessor.DataProccessorConfiger();
	private DataUploadConfiger defaultUploadConfiger = new DataUploadConfiger();
	private DataUploadConfiger net2gUploadConfiger = new DataUploadConfiger();
	
	public Configer() {
		
	}
	
	public String getmAppid() {
		return appid;
	}
	public void setmAppid(String mAppid) {
		this.appid = mAppid;
	}
	public String getmSecuretKey() {
		return secretKey;
	}
	public void setmSecuretKey(String mSecuretKey) {
		this.secretKey = mSecuretKey;
	}
	public int getmApplicator() {
		return applicator;
	}
	public void setmApplicator(int mApplicator) {
		this.applicator = mApplicator;
	}
	public String getmUrl() {
		return url;
	}
	public String getmVersion() {
		return version;
	}
	public int getmProtocal() {
		return protocol;
	}
	public void setmProtocal(int mProtocal) {
		this.protocol = mProtocal;
	}
	public int getmNetState() {
		return netState;
	}
	public void setmNetState(int mNetState) {
		this.netState = mNetState;
	}
	public AudioRecordConfiger getmAudioRecordConfiger() {
		return audioRecordConfiger;
	}
	public void setmAudioRecordConfiger(AudioRecordConfiger mAudioRecordConfiger) {
		this.audioRecordConfiger = mAudioRecordConfiger;
	}
	
	/**
	 * Returns the default set when netState is exactly 2 and the net2g set otherwise; e.g.
	 * netState 0 (the initial value) or 1 both return net2gProcessorConfiger.
	 */
	public DataProccessor.DataProccessorConfiger getmProcessorConfiger() {
		if(2 == netState) {
			return defaultProcessorConfiger;
		}
		return net2gProcessorConfiger;
	}
	
	/**
	 * Uses the same test as getmProcessorConfiger, so both getters switch together when
	 * setmNetState changes.
	 */
	public DataUploadConfiger getmUploadConfiger() {
		if(2 == netState) {
			return defaultUploadConfiger;
		}
		return net2gUploadConfiger;
	}
	
	/**
	 * Returns false only for null input; each option is copied only when its set-flag is true.
	 */
	public boolean merge(QihooSpeechConfig qsc) {
		if(null == qsc) {
			return false;
		}
		
		if(qsc.ismBSetMainThreadRecord()) {
			audioRecordConfiger.setmMainThreadRecord(qsc.ismMainThreadRecord());
		}
		
		if(qsc.ismBSetAutoEnd()) {
			// When a vader section was parsed, both configers point at one vaderConfiger object;
			// writing both also covers the case where they are separate.
			defaultProcessorConfiger.vaderConfiger.bAutoEnd = qsc.ismBAutoEnd();
			net2gProcessorConfiger.vaderConfiger.bAutoEnd = qsc.ismBAutoEnd();
		}
		
		if(qsc.ismBSetConnTimeout()) {
			defaultUploadConfiger.setmConnectTimeout(qsc.getmConnTimeout());
			net2gUploadConfiger.setmConnectTimeout(qsc.getmConnTimeout());
		}
		
		if(qsc.ismBSetReadTimeout()) {
			defaultUploadConfiger.setmReadTimeout(qsc.getmReadTimeout());
			net2gUploadConfiger.setmReadTimeout(qsc.getmReadTimeout());
		}
		// The NonWifi timeouts are applied after the general ones so they override only the net2g
		// set; e.g. conn timeout 5000 with NonWifi 10000 leaves default at 5000 and net2g at
		// 10000.
		if(qsc.ismBSetNonWifiConnTimeout()) {
			net2gUploadConfiger.setmConnectTimeout(qsc.getmNonWifiConnTimeout());
		}
		if(qsc.ismBSetNonWifiReadTimeout()) {
			net2gUploadConfiger.setmReadTimeout(qsc.getmNonWifiReadTimeout());
		}
		return true;
	}
	
	/**
	 * Returns true once the whole document has been walked, and false when parsing or a number
	 * conversion throws. A missing resource also fails, because parse rejects a null stream.
	 * Fields assigned before a failure keep their new values.
	 */
	public boolean load() {
		
		InputStream xmlStream = null;
		DocumentBuilderFactory factory;
		DocumentBuilder bl;
		try {
			xmlStream = Configer.class.getResourceAsStream("/com/qihoo/speech/config/config.xml");
			factory = DocumentBuilderFactory.newInstance();
			bl = factory.newDocumentBuilder();
			Document doc = bl.parse(xmlStream);
			// Merges adjacent text nodes so getFirstChild().getNodeValue() below sees each
			// element's full text.
			doc.normalize();
			Element root = doc.getDocumentElement();
			if(null == root) {
				return false;
			}
			// The child list includes whitespace text nodes named #text; they match no branch and
			// are skipped.
			NodeList items = root.getChildNodes();
			String nodeName = null;
			for(int i = 0; i < items.getLength(); i++) {
				Node item = items.item(i);
				nodeName = item.getNodeName();
				if(TextUtils.equals(nodeName, "common")) {
					NodeList commonNodes = item.getChildNodes();
					String subNodeName = null;
					String nodeValue = null;
					for(int j = 0; j < commonNodes.getLength(); j++) {
						Node commonItem = commonNodes.item(j);
						subNodeName = commonItem.getNodeName();
						if (commonItem.hasChildNodes()) {
							nodeValue = commonItem.getFirstChild().getNodeValue();
						}
						if(TextUtils.equals(subNodeName, "applicator")) {
							applicator = Integer.parseInt(nodeValue);
						}
						else if(TextUtils.equals(subNodeName, "url")) {
							url = "http://" + nodeValue + "/voice?method=vr&nocheckmd5=1";
						}
						else if(TextUtils.equals(subNodeName, "protocol")) {
							protocol = Integer.parseInt(nodeValue);
						}
						else if(TextUtils.equals(subNodeName, "version")) {
							version = nodeValue;
						}
					}
				}
				else if(TextUtils.equals(nodeName, "recorder")) {
					// Each section parser writes straight into the fields, so when a section name
					// repeats, the later one wins.
					parseRecorder(item);
				}
				else if(TextUtils.equals(nodeName, "rmzeroer")) {
					parseRmZeroer(item);
				}
				else if(TextUtils.equals(nodeName, "vader")) {
					parseVader(item);
				}
				else if(TextUtils.equals(nodeName, "speexer")) {
					parseSpeexer(item);
				}
				else if(TextUtils.equals(nodeName, "uploader")) {
					parseUploader(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(null != xmlStream) {
				try {
					xmlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	/**
	 * Only mainthread is read; getFirstChild is called without a hasChildNodes check, so the
	 * element must contain text or load ends in its exception path.
	 */
	private boolean parseRecorder(Node recorder) {
		
		String nodeName = null;
		NodeList items = recorder.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(TextUtils.equals(nodeName, "mainthread")) {
				nodeValue = item.getFirstChild().getNodeValue();
				audioRecordConfiger.setmMainThreadRecord(Boolean.parseBoolean(nodeValue));
			}
		}
		return true;
	}
	
	/**
	 * isrmzero goes to both processor configers alike and, like mainthread, must contain text.
	 */
	private boolean parseRmZeroer(Node rmZeroer) {
		
		String nodeName = null;
		NodeList items = rmZeroer.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(TextUtils.equals(nodeName, "isrmzero")) {
				nodeValue = item.getFirstChild().getNodeValue();
				defaultProcessorConfiger.bRmZeroer = Boolean.parseBoolean(nodeValue);
				net2gProcessorConfiger.bRmZeroer = Boolean.parseBoolean(nodeValue);
			}
		}
		return true;
	}
	
	/**
	 * Apart from isvad, the settings go only into the default vaderConfiger; the net2g set gets
	 * them by sharing that object at the end.
	 */
	private boolean parseVader(Node vader) {
		
		String nodeName = null;
		NodeList items = vader.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(item.hasChildNodes()) {
				nodeValue = item.getFirstChild().getNodeValue();
			}
			if(TextUtils.equals(nodeName, "isvad")) {
				defaultProcessorConfiger.bVader = Boolean.parseBoolean(nodeValue);
				net2gProcessorConfiger.bVader = Boolean.parseBoolean(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "autoend")) {
				defaultProcessorConfiger.vaderConfiger.bAutoEnd = Boolean.parseBoolean(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "maxmiddlesil")) {
				defaultProcessorConfiger.vaderConfiger.speechEndSilLenS = Float.parseFloat(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "maxbeginsil")) {
				defaultProcessorConfiger.vaderConfiger.silMaxLenS = Float.parseFloat(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "minmiddlespeech")) {
				defaultProcessorConfiger.vaderConfiger.speechMinLenS = Float.parseFloat(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "leader")) {
				defaultProcessorConfiger.vaderConfiger.leaderS = Float.parseFloat(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "trailer")) {
				defaultProcessorConfiger.vaderConfiger.trailerS = Float.parseFloat(nodeValue);
			}
		}
		// The sample rate is copied from the recorder configuration as it stands when this runs,
		// not read from the vader section.
		defaultProcessorConfiger.vaderConfiger.sampleRate = audioRecordConfiger.getmSampleRate();
		// Makes both processor configers reference one vaderConfiger, so any later change to it,
		// such as merge setting bAutoEnd, applies to both network states.
		net2gProcessorConfiger.vaderConfiger = defaultProcessorConfiger.vaderConfiger;
		return true;
	}
	
	/**
	 * Fills the given SpeexConfiger from its mode and quality children; other children are ignored
	 * and absent ones leave values unchanged.
	 */
	private static boolean parseSpeexConfiger(Node speex, DataProccessor.DataProccessorConfiger.SpeexConfiger speexConfiger) {
		
		String nodeName = null;
		NodeList items = speex.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(item.hasChildNodes()) {
				nodeValue = item.getFirstChild().getNodeValue();
			}
			if(TextUtils.equals(nodeName, "mode")) {
				speexConfiger.mode = Integer.parseInt(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "quality")) {
				speexConfiger.quality = Integer.parseInt(nodeValue);
			}
		}
		return true;
	}
	
	private boolean parseSpeexer(Node speexer) {
		
		String nodeName = null;
		NodeList items = speexer.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(item.hasChildNodes()) {
				nodeValue = item.getFirstChild().getNodeValue();
			}
			if(TextUtils.equals(nodeName, "isspeex")) {
				defaultProcessorConfiger.bSpeexEncoder = Boolean.parseBoolean(nodeValue);
				net2gProcessorConfiger.bSpeexEncoder = Boolean.parseBoolean(nodeValue);
			}
			else if(TextUtils.equals(nodeName, "default")) {
				parseSpeexConfiger(item, defaultProcessorConfiger.speexConfiger);
				parseSpeexConfiger(item, net2gProcessorConfiger.speexConfiger);
			}
			else if(TextUtils.equals(nodeName, "net2g")) {
				parseSpeexConfiger(item, net2gProcessorConfiger.speexConfiger);
			}
		}
		return true;
	}
	
	/**
	 * Copies the known numeric children into the given upload configer; children that are absent
	 * leave its values unchanged.
	 */
	private static boolean parseUploadConfiger(Node uploader, DataUploadConfiger configer) {
		
		String nodeName = null;
		NodeList items = uploader.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(item.hasChildNodes()) {
				nodeValue = item.getFirstChild().getNodeValue();
			}
			if(TextUtils.equals(nodeName, "uploadthreadnum")) {
				configer.setmUploadThreadNum(Integer.parseInt(nodeValue));
			}
			else if(TextUtils.equals(nodeName, "connecttimeout")) {
				configer.setmConnectTimeout(Integer.parseInt(nodeValue));
			}
			else if(TextUtils.equals(nodeName, "readtimeout")) {
				configer.setmReadTimeout(Integer.parseInt(nodeValue));
			}
			else if(TextUtils.equals(nodeName, "maxretrynum")) {
				configer.setmRetryMaxNum(Integer.parseInt(nodeValue));
			}
			else if(TextUtils.equals(nodeName, "datalenperhttp")) {
				configer.setmDataLen(Integer.parseInt(nodeValue));
			}
		}
		return true;
	}
	
	private boolean parseUploader(Node uploader) {
		
		String nodeName = null;
		NodeList items = uploader.getChildNodes();
		Node item = null;
		String nodeValue = null;
		
		for(int i = 0; i < items.getLength(); i++) {
			item = items.item(i);
			nodeName = item.getNodeName();
			if(item.hasChildNodes()) {
				nodeValue = item.getFirstChild().getNodeValue();
			}
			if(TextUtils.equals(nodeName, "isupload")) {
				// "isupload" is read but not applied.
			}
			else if(TextUtils.equals(nodeName, "default")) {
				parseUploadConfiger(item, defaultUploadConfiger);
				parseUploadConfiger(item, net2gUploadConfiger);
			}
			else if(TextUtils.equals(nodeName, "net2g")) {
				parseUploadConfiger(item, net2gUploadConfiger);
			}
		}
		return true;
	}
}
