/*
 * Holds the files uploaded under one file type code: image, document and video File lists plus
 * image contents already held as bytes. ECMClient.uploadFile reads the four lists in that order
 * for each node and numbers them in one running sequence. The lists start empty, so callers can
 * fill them through the getters; the setters replace them.
 */
package main.com.mingtech.domain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocNode {

	/**
	 * 文件属性
	 */
	private String fileTypeCode;

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 是否传送原图
	 */
	private String imagePost;

	/**
	 * 是否水印和盖章
	 */
	private String stampCheck;

	/**
	 * 要上传的图片
	 */
	private List<File> imageList = new ArrayList<File>();

	/**
	 * 要上传的文档
	 */
	private List<File> docList = new ArrayList<File>();

	/**
	 * 要上传的视频
	 */
	private List<File> aviList = new ArrayList<File>();

	/**
	 * 图片转为流传送
	 */
	private List<FileContent> imageListByte = new ArrayList<FileContent>();

	/**
	 * 构造方法
	 * 
	 * @param fileTypeCode
	 */
	public DocNode(String fileTypeCode) {
		// The type code is the caller's outCode; uploadFile maps it to the server's file code and
		// stops with 1018 when there is no match.
		this.fileTypeCode = fileTypeCode;
	}

	public String getFileTypeCode() {
		return fileTypeCode;
	}

	public void setFileTypeCode(String fileTypeCode) {
		this.fileTypeCode = fileTypeCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getImagePost() {
		return imagePost;
	}

	public void setImagePost(String imagePost) {
		this.imagePost = imagePost;
	}

	public String getStampCheck() {
		return stampCheck;
	}

	/**
	 * 添加水印
	 * 
	 * @param stampCheck
	 */
	public void setStampCheck(String stampCheck) {
		this.stampCheck = stampCheck;
	}

	/**
	 * Returns the live list, so adding to it adds files to this node's upload.
	 */
	public List<File> getImageList() {
		return imageList;
	}

	public void setImageList(List<File> imageList) {
		this.imageList = imageList;
	}

	public List<File> getDocList() {
		return docList;
	}

	public void setDocList(List<File> docList) {
		this.docList = docList;
	}

	public List<File> getAviList() {
		return aviList;
	}

	public void setAviList(List<File> aviList) {
		this.aviList = aviList;
	}

	public List<FileContent> getImageListByte() {
		return imageListByte;
	}

	public void setImageListByte(List<FileContent> imageListByte) {
		this.imageListByte = imageListByte;
	}

}
