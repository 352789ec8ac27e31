/*
 * Sends form posts, gets and multipart uploads through one shared Apache HttpClient, and every
 * request ends in execute. execute adds the headers, reads the reply body as UTF-8, and turns an
 * IOException into a fixed value. Posts return the body whatever the status, or "502" when the
 * connection fails. A get returns null both for a non-200 status and for a failure. The two upload
 * overloads differ only in whether the file part comes from a File or from bytes. multipart adds
 * the text fields, and postMultipart adds the optional thumbnail and sends the request.
 */
package main.com.mingtech.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * HTTP请求工具类
 */
public class HttpClientUtils {
	private static final Logger logger = Logger.getLogger(HttpClientUtils.class);

	/**
	 * The client is created once at class load and shared by every instance and every call. It is
	 * not closed in this class, so its connection pool lasts as long as the class.
	 */
	private static final CloseableHttpClient client = HttpClients.createDefault();

	/**
	 * 发送表单post请求，参数按UTF-8编码
	 * 
	 * @param url
	 * @param params 表单参数
	 * @param headers 请求头
	 * @return 返回内容，连接服务器失败时为"502"
	 */
	public String httpPost(String url, Map params, Map headers) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// Keys and values are cast to String, so a map holding any other type throws
		// ClassCastException here.
		for (Object key : params.keySet()) {
			list.add(new BasicNameValuePair((String) key, (String) params.get(key)));
		}
		// Encoding as UTF-8 lets non-ASCII text and characters such as &, + and space reach the
		// server intact; ECMClientTest's findFile relies on this with its username and password.
		post.setEntity(new UrlEncodedFormEntity(list, Consts.UTF_8));
		return execute(post, headers, true);
	}

	/**
	 * 发送get请求
	 * 
	 * @param url
	 * @param headers 请求头
	 * @return 状态码为200时返回内容，否则为null
	 */
	public String httpGet(String url, Map headers) {
		return execute(new HttpGet(url), headers, false);
	}

	/**
	 * 上传文件
	 * 
	 * @param url
	 * @param params 参数
	 * @param headers 请求头
	 * @param file 文件
	 * @param thumbnail 缩略图，可为null
	 * @return 返回内容，连接服务器失败时为"502"
	 */
	public String httpPostFile(String url, Map params, Map headers, File file,
			byte[] thumbnail) {
		MultipartEntityBuilder builder = multipart(params);
		// The part is named "file" and carries the file's own name as its filename.
		builder.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName());
		return postMultipart(url, headers, builder, thumbnail);
	}

	/**
	 * 以字节上传文件
	 * 
	 * @param url
	 * @param params 参数
	 * @param headers 请求头
	 * @param content 文件内容
	 * @param thumbnail 缩略图，可为null
	 * @param fileName 文件名称
	 * @return 返回内容，连接服务器失败时为"502"
	 */
	public String httpPostFile(String url, Map params, Map headers,
			byte[] content, byte[] thumbnail, String fileName) {
		MultipartEntityBuilder builder = multipart(params);
		builder.addBinaryBody("file", content, ContentType.DEFAULT_BINARY, fileName);
		return postMultipart(url, headers, builder, thumbnail);
	}

	/**
	 * 生成multipart请求体，文件名和参数按UTF-8编码
	 */
	private MultipartEntityBuilder multipart(Map params) {
		// BROWSER_COMPATIBLE mode combined with the UTF-8 charset writes part headers as UTF-8, so
		// file names such as 合同.pdf keep their characters.
		MultipartEntityBuilder builder = MultipartEntityBuilder.create()
				.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
				.setCharset(Consts.UTF_8);
		// Without this content type, addTextBody would use HttpCore's default text type, which is
		// ISO-8859-1, and non-ASCII values would be lost.
		ContentType text = ContentType.create("text/plain", Consts.UTF_8);
		for (Object key : params.keySet()) {
			builder.addTextBody((String) key, (String) params.get(key), text);
		}
		return builder;
	}

	/**
	 * 附上缩略图（不为null时）并发送multipart请求
	 */
	private String postMultipart(String url, Map headers,
			MultipartEntityBuilder builder, byte[] thumbnail) {
		if (thumbnail != null) {
			// The thumbnail is always named thumbnail.jpg, whatever its real format, and it is
			// added after the file and text parts.
			builder.addBinaryBody("thumbnail", thumbnail, ContentType.DEFAULT_BINARY, "thumbnail.jpg");
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post, headers, true);
	}

	/**
	 * 执行请求
	 * 
	 * @param request
	 * @param headers 请求头，可为null
	 * @param post post请求返回任何状态的内容，连接失败时为"502"；get请求只返回状态码为200的内容，否则为null
	 */
	private String execute(HttpRequestBase request, Map headers, boolean post) {
		// setHeader replaces any earlier header with the same name.
		if (headers != null) {
			for (Object key : headers.keySet()) {
				request.setHeader((String) key, (String) headers.get(key));
			}
		}
		// try-with-resources closes the response, which releases its connection back to the shared
		// client.
		try (CloseableHttpResponse response = client.execute(request)) {
			String body = EntityUtils.toString(response.getEntity(), Consts.UTF_8);
			// The body is read before this check, so the entity is consumed even when a get
			// returns null.
			if (!post && response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return body;
		} catch (IOException e) {
			logger.error(new StringBuilder("连接服务器失败:").append(request.getURI())
					.append(" ").append(e).toString());
			// Any IOException, such as a refused connection, is logged with the target URI. After
			// that, posts return "502" and gets return null.
			return post ? "502" : null;
		}
	}

}
