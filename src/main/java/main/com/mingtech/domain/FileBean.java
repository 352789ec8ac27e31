/*
 * Carries the input for each ECMClient request: server host, login credentials, docId, outsystem
 * code, index pairs, DocNodes to upload, ids to delete, and thumbnail and compression settings.
 */
package main.com.mingtech.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBean {
	private String username;

	private String password;

	private String ip;

	private String docId;

	private String topOutCode;

	/**
	 * When true, uploadFile builds a JPEG thumbnail of width by height for every image File it
	 * sends.
	 */
	private boolean isThumbnail = true;// 默认缩略图

	/**
	 * isSlice and isStampCheck go as JSON booleans in delete and query requests; uploadFile sends
	 * isCut and isSeal as "0" whatever they hold.
	 */
	private boolean isSlice = false;//是否切片展示

	private boolean isStampCheck = false;//是否添加水印印章

	// 缩略图宽和高
	private int width = 130;

	private int height = 80;

	/**
	 * uploadFile and findFileByPrimaryKeys cast each key to String, so a non-String key throws
	 * ClassCastException.
	 */
	private Map index = new HashMap();

	private List<DocNode> docNodeList = new ArrayList<DocNode>();

	private String delIds;
	
	/**
	 * Applied only to image files over 1 MiB; 0.8 scales each side to 80%, e.g. 4000x3000 becomes
	 * 3200x2400.
	 */
	private float imgScale=0.8f;//图片压缩比例
	
	private float imgQuality =0.8f;//图片压缩质量

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDocId() {
		return docId;
	}

	public void setDocId(String docId) {
		this.docId = docId;
	}

	public Map getIndex() {
		return index;
	}

	public void setIndex(Map index) {
		this.index = index;
	}

	public String getTopOutCode() {
		return topOutCode;
	}

	public void setTopOutCode(String topOutCode) {
		this.topOutCode = topOutCode;
	}

	public boolean isThumbnail() {
		return isThumbnail;
	}

	public void setThumbnail(boolean isThumbnail) {
		this.isThumbnail = isThumbnail;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List<DocNode> getDocNodeList() {
		return docNodeList;
	}

	public void setDocNodeList(List<DocNode> docNodeList) {
		this.docNodeList = docNodeList;
	}

	public boolean isSlice() {
		return isSlice;
	}

	public void setSlice(boolean isSlice) {
		this.isSlice = isSlice;
	}

	public String getDelIds() {
		return delIds;
	}

	public void setDelIds(String delIds) {
		this.delIds = delIds;
	}
	
	public boolean isStampCheck() {
		return isStampCheck;
	}

	/**
     * 添加水印印章
     */
	public void setStampCheck(boolean isStampCheck) {
		this.isStampCheck = isStampCheck;
	}

	public float getImgScale() {
		return imgScale;
	}

	/**
	 * 图片等比缩放压缩比例
	 */
	public void setImgScale(float imgScale) {
		this.imgScale = imgScale;
	}

	public float getImgQuality() {
		return imgQuality;
	}

	/**
	 * 图片压缩质量
	 */
	public void setImgQuality(float imgQuality) {
		this.imgQuality = imgQuality;
	}

}
