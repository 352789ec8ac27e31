/*
 * Pairs a file name with its bytes so content can be uploaded from memory; the array is stored and
 * returned as given, not copied.
 */
package main.com.mingtech.domain;

public class FileContent {

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 文件内容
	 */
	private byte[] content;

	/**
	 * 构造方法
	 * 
	 * @param fileName
	 * @param content
	 */
	public FileContent(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}

}
