/*
 * Talks to a document management server over HTTP. Each public operation first posts the username
 * and password to the login path, takes the Authorization token from the JSON reply and sends it
 * as a header on its later requests. uploadFile chains saving the index, building a map of file
 * type codes, fetching a last order number per DocNode and posting each file; deleteFile, findFile
 * and findFileByPrimaryKeys each post one jsonPara form field. Every outcome comes back as a
 * ResultBean code and message, with "0000" for success.
 */
package main.com.mingtech.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import main.com.mingtech.domain.DocNode;
import main.com.mingtech.domain.FileBean;
import main.com.mingtech.domain.FileContent;
import main.com.mingtech.domain.ResultBean;
import main.com.mingtech.util.HttpClientUtils;
import main.com.mingtech.util.StringUtils;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.log4j.Logger;

public class ECMClient {
	private static final Logger logger = Logger.getLogger(ECMClient.class);
	/**
	 * 单例
	 * 
	 * @return
	 */
	public static synchronized ECMClient getInstance() {
		// Runs under the class lock, so concurrent first calls still create one instance; the
		// delete and query methods need it, while uploadFile is static.
		if (instance == null) {
			instance = new ECMClient();
		}
		return instance;
	}

	private static ECMClient instance = null;

	/**
	 * 获取登录地址
	 */
	public static String LOGIN = "/ecm-management/login";

	/**
	 * 上传初始化地址
	 */
	public static String DOCUMENT_INIT = "/ecm-management/document/init";

	/**
	 * 获取最大的序号
	 */
	public static String ORDER_NUM = "/ecm-capture/file/last/ordernum";
	/**
	 * 上传文件地址
	 */
	public static String UPLOAD = "/ecm-capture/uploadfile";

	/**
	 * 删除地址
	 */
	public static final String DEL_URL = "/ecm-imagevw/executeDel";

	/**
	 * 登陆验证接口
	 */
	public static final String LOGIN_URL = "/ecm-management/login";

	/**
	 * 查询接口
	 */
	public static final String QUERY_RUL = "/ecm-imagevw/executeQuery";

	/**
	 * 按主键查询接口
	 */
	public static final String QUERY_URLPrimaryKeys = "/ecm-imagevw/executeQueryByPrimaryKeys";
	/**
	 * 上传文件
	 * 
	 * @param fileBean
	 *            上传参数
	 * @return 结果
	 */
	public static ResultBean uploadFile(FileBean fileBean) {
		// Any exception from parsing, networking or files is caught below and turned into 9999
		// carrying the exception text.
		try {
			// A blank ip or docId returns 1011 or 1012 before any request is made.
			if (!StringUtils.isNotBlank(fileBean.getIp())) {
				return new ResultBean("1011", "IP参数不能为空");
			}

			if (!StringUtils.isNotBlank(fileBean.getDocId())) {
				return new ResultBean("1012", "docid参数不能为空");
			}

			HttpClientUtils client = new HttpClientUtils();

			// 上传集合
			Map paramsMap = null;

			// Holds the Authorization header, reused by every request after login.
			Map headMap = new HashMap();
			// 生成获取token的url链接
			String url = new StringBuilder("http://").append(fileBean.getIp())
					.append(LOGIN).toString();
			Map loginMap = new HashMap();
			loginMap.put("username", fileBean.getUsername());
			loginMap.put("password", fileBean.getPassword());
			// 发送post请求，用户名和密码放在表单里
			String res = client.httpPost(url, loginMap, null);
			
			// A reply equal to "502" is treated as failure to reach the server and returns 1019.
			if("502".equals(res)){
				return new ResultBean("1019","连接服务器失败!");
			}

			JSONObject resJson = JSONObject.parseObject(res);
			// Only resultCode "200" continues; any other code skips to the generic 9999 at the
			// end.
			if ("200".equals(resJson.getString("resultCode"))) {

				headMap.put("Authorization", resJson.getJSONObject("data")
						.getString("Authorization"));
				logger.debug("获取token成功");
				url = new StringBuilder("http://").append(fileBean.getIp())
						.append(DOCUMENT_INIT).toString();
				// The init request sends form field para as a one-element JSON array, e.g. index
				// {"no":"A1"} gives [{"top_outsystem_code":code,"index":{"no":"A1"}}].
				paramsMap = new HashMap();
				JSONObject json = new JSONObject();
				// 获取应用编号
				json.put("top_outsystem_code", fileBean.getTopOutCode());
				// 索引信息
				JSONObject indexjson = new JSONObject();
				// 获取索引集合
				Map mp = fileBean.getIndex();
				Iterator it = mp.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					indexjson.put(key, mp.get(key));
				}

				json.put("index", indexjson);
				JSONArray jarr = new JSONArray();
				jarr.add(json);
				paramsMap.put("para", jarr.toJSONString());
				// 保存索引信息
				res = client.httpPost(url, paramsMap, headMap);
				// An empty reply from init returns 1016.
				if (!StringUtils.isNotBlank(res)) {
					return new ResultBean("1016",
							"保存索引信息，返回json结果为null或空串!");
				}
				logger.info(new StringBuilder("res:").append(res).toString());
				resJson = JSONObject.parseObject(res);
				// The first element of data supplies the scanId and tn used by every later order
				// query and upload; a reply without a data array returns 9999 with the sent JSON.
				JSONArray listarr = resJson.getJSONArray("data");
				if (listarr != null) {
					resJson = listarr.getJSONObject(0);
					// The same map serves as the upload form for every file; it is cleared and
					// refilled per DocNode.
					paramsMap = new HashMap();
					// scanId, tn and code must all be on the first element, otherwise 1014.
					if (resJson.containsKey("scanId")
							&& resJson.containsKey("tn")
							&& resJson.containsKey("code")) {

						// 文件类型资源map
						Map outCodeMap = new HashMap();
						for (int i = 0; i < listarr.size(); i++) {
							JSONObject js = listarr.getJSONObject(i);
							initFileTypeMap(outCodeMap, js);
						}

						List<DocNode> docNodeList = fileBean.getDocNodeList();

						String uploadUrl = new StringBuilder("http://")
								.append(fileBean.getIp()).append(UPLOAD)
								.toString();

						// For each node: fetch the last order number, then upload images,
						// documents, videos and byte images in that order.
						for (int i = 0; i < docNodeList.size(); i++) {
							DocNode doc = docNodeList.get(i);
							// 查询最大序号
							url = new StringBuilder("http://")
									.append(fileBean.getIp()).append(ORDER_NUM)
									.append("?scanId=")
									.append(resJson.getString("scanId"))
									.append("&tn=")
									.append(resJson.getString("tn"))
									.append("&fileCode=")
									.append(outCodeMap
											.get(doc.getFileTypeCode()))
									.toString();
							// A null reply defaults to "0"; any other reply must be a plain
							// integer, or parseInt throws and the catch returns 9999.
							res = client.httpGet(url, headMap);
							if (res == null) {
								res = "0";
								logger.error("没有获取到最大序号，默认0");
							}
							int order = Integer.parseInt(res);
							// 最大序号结束
							paramsMap.clear();
							paramsMap.put("scanId",
									resJson.getString("scanId"));
							paramsMap.put("tn", resJson.getString("tn"));
							// This check runs after the order query has already been sent; an
							// unmatched type code returns 1018 and no later nodes are uploaded.
							if (outCodeMap.get(doc.getFileTypeCode()) == null) {
								return new ResultBean("1018",
										"根节点对应的小节点不存在");
							}
							paramsMap.put("fileCode", outCodeMap.get(doc
									.getFileTypeCode()));
							// outCode carries the caller's type code, fileCode the server code
							// mapped from it.
							paramsMap.put("outCode", doc.getFileTypeCode());
							// ip地址
							InetAddress ia = InetAddress.getLocalHost();
							paramsMap.put("uploadIp", ia.getHostAddress());
							paramsMap.put("isCut", "0");
							paramsMap.put("isSeal", "0");
							List<File> fileList = doc.getImageList();
							// j, k and l live outside their loops so each ends at its list's size,
							// letting the next list continue the numbering: with order 5, three
							// images get 5, 6, 7, the first document 5+3+0=8, and after two
							// documents the first video 5+3+2=10.
							int j = 0;
							int k = 0;
							int l = 0;
							for (j = 0; j < fileList.size(); j++) {
								File file = fileList.get(j);
								paramsMap.put("lastOrderNum",
										String.valueOf(order + j));
								byte[] bt = null;
								// bt stays null when thumbnails are off, and createThumbnail also
								// returns null after an IOException.
								if (fileBean.isThumbnail()) {
									bt = createThumbnail(file,
											fileBean.getWidth(),
											fileBean.getHeight());
								}
								logger.info(new StringBuilder("上传图片:")
										.append(file.getName()).toString());
								// 1 << 20 is 1,048,576 bytes; larger images are scaled and
								// recompressed by fileToByte and sent as bytes under the original
								// name, while smaller ones go as the File unchanged.
								if (file.length() > (1 << 20)) {// 大于1M缩放压缩
									res = client.httpPostFile(uploadUrl,
											paramsMap, headMap,
											fileToByte(file, fileBean
													.getImgScale(), fileBean
													.getImgQuality()), bt, file
													.getName());
								} else {
									res = client.httpPostFile(uploadUrl,
											paramsMap, headMap, file, bt);
								}
								logger.debug(res);
								// Only the exact reply "1" counts as success; anything else
								// returns 9999 at once, skipping the remaining files and nodes.
								if (StringUtils.isNotBlank(res)
										&& res.equals("1")) {
									logger.info(new StringBuilder("上传:")
											.append(file.getName())
											.append("成功！  docid:")
											.append(fileBean.getDocId())
											.toString());
								} else {
									return new ResultBean(
											"9999",
											new StringBuilder("上传图片失败，docid：")
													.append(fileBean.getDocId())
													.toString());
								}
							}

							// Documents and videos are sent as-is, with no thumbnail and no
							// compression.
							fileList = doc.getDocList();
							for (k = 0; k < fileList.size(); k++) {
								File file = fileList.get(k);
								paramsMap.put("lastOrderNum",
										String.valueOf(order + j + k));
								logger.info(new StringBuilder("上传文档:")
										.append(file.getName()).toString());
								res = client.httpPostFile(uploadUrl, paramsMap,
										headMap, file, null);
								if (StringUtils.isNotBlank(res)
										&& res.equals("1")) {
									logger.info(new StringBuilder("上传:")
											.append(file.getName())
											.append("成功！  docid:")
											.append(fileBean.getDocId())
											.toString());
								} else {
									return new ResultBean(
											"9999",
											new StringBuilder("上传文档失败，docid：")
													.append(fileBean.getDocId())
													.toString());
								}
							}

							fileList = doc.getAviList();
							for (l = 0; l < fileList.size(); l++) {
								File file = fileList.get(l);
								paramsMap.put("lastOrderNum",
										String.valueOf(order + j + k + l));
								logger.info(new StringBuilder("上传视频:")
										.append(file.getName()).toString());
								res = client.httpPostFile(uploadUrl, paramsMap,
										headMap, file, null);
								if (StringUtils.isNotBlank(res)
										&& res.equals("1")) {
									logger.info(new StringBuilder("上传:")
											.append(file.getName())
											.append("成功！  docid:")
											.append(fileBean.getDocId())
											.toString());
								} else {
									return new ResultBean(
											"9999",
											new StringBuilder("上传视频失败，docid：")
													.append(fileBean.getDocId())
													.toString());
								}
							}

							// Byte contents are sent under their own file name, without a
							// thumbnail or compression.
							List<FileContent> contentList = doc.getImageListByte();
							for (int m = 0; m < contentList.size(); m++) {
								FileContent content = contentList.get(m);
								paramsMap.put("lastOrderNum",
										String.valueOf(order + j + k + l + m));
								logger.info(new StringBuilder("上传图片:")
										.append(content.getFileName()).toString());
								res = client.httpPostFile(uploadUrl, paramsMap,
										headMap, content.getContent(), null,
										content.getFileName());
								if (StringUtils.isNotBlank(res)
										&& res.equals("1")) {
									logger.info(new StringBuilder("上传:")
											.append(content.getFileName())
											.append("成功！  docid:")
											.append(fileBean.getDocId())
											.toString());
								} else {
									return new ResultBean(
											"9999",
											new StringBuilder("上传图片失败，docid：")
													.append(fileBean.getDocId())
													.toString());
								}
							}
						}

						// Reached only after every file in every node has returned "1".
						return new ResultBean("0000", "上传成功");
					} else {
						logger.error(new StringBuilder(
								"获取最大序号参数缺失。error:").append(res).toString());

						return new ResultBean("1014",
								"获取最大序号参数有误，不能上传");
					}
				} else {
					return new ResultBean("9999",
							new StringBuilder("保存索引信息失败：").append(
									json.toJSONString()).toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return new ResultBean("9999", new StringBuilder(
					"上传失败,uploadFile.error:").append(e).toString());
		}

		// Reached when the login resultCode is not "200".
		return new ResultBean("9999", "上传失败");
	}

	/**
	 * 初始化文件类型列表
	 * 
	 * @param outCodeMap
	 * @param json 文件类型节点
	 */
	private static void initFileTypeMap(Map outCodeMap, JSONObject json) {
		// A node with childs puts its own outCode and code once per child, then recurses into that
		// child; a leaf puts its own pair. {outCode:A,code:1,childs:[{outCode:B,code:2}]} yields
		// {A:1,B:2}. A parent whose childs array is empty adds no entry, and a repeated outCode
		// keeps the last code put.
		if (json.containsKey("childs")) {
			JSONArray childs = json.getJSONArray("childs");
			for (int j = 0; j < childs.size(); j++) {
				JSONObject js = childs.getJSONObject(j);
				outCodeMap.put(json.get("outCode"), json.get("code"));
				initFileTypeMap(outCodeMap, js);
			}
		} else {
			outCodeMap.put(json.get("outCode"), json.get("code"));
		}
	}

	/**
	 * 获取图片缩略图
	 * 
	 * @param file
	 * @param width
	 * @param height
	 * @return byte
	 */
	public static byte[] createThumbnail(File file, int width, int height) {
		byte[] bt = null;
		try {
			// keepAspectRatio(false) stretches to exactly width by height, so 4000x3000 becomes
			// 130x80 with the defaults; TYPE_INT_RGB drops any alpha channel before the JPEG is
			// written.
			BufferedImage input = ImageIO.read(file);
			BufferedImage bi = Thumbnails.of(input).size(width, height)
					.keepAspectRatio(false).imageType(BufferedImage.TYPE_INT_RGB)
					.outputFormat("jpg").asBufferedImage();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageIO.write(bi, "jpg", os);
			bt = os.toByteArray();
			os.close();

		} catch (IOException e) {
			// Only IOException is caught, returning null; other exceptions reach the caller.
			e.printStackTrace();
			logger.error(new StringBuilder("生成缩略图异常").append(e).toString());
		}
		return bt;
	}

	/**
	 * 删除 docId
	 * 
	 * @param fileBean
	 */
	public ResultBean deleteFile(FileBean fileBean) {
		// Logs in the same way as uploadFile, but without a catch, so exceptions from requests or
		// JSON parsing reach the caller.
		HttpClientUtils client = new HttpClientUtils();

		// 请求头集合
		Map headMap = new HashMap();

		// 生成获取token的url链接
		String url = new StringBuilder("http://").append(fileBean.getIp())
				.append(LOGIN).toString();
		Map loginMap = new HashMap();
		loginMap.put("username", fileBean.getUsername());
		loginMap.put("password", fileBean.getPassword());
		String res = client.httpPost(url, loginMap, null);
		if ("502".equals(res)) {
			return new ResultBean("1019", "连接服务器失败!");
		}

		JSONObject resJson = JSONObject.parseObject(res);
		if ("200".equals(resJson.getString("resultCode"))) {
			headMap.put("Authorization", resJson.getJSONObject("data")
					.getString("Authorization"));
			logger.debug("获取token成功");
			// 获取删除路径
			url = new StringBuilder("http://").append(fileBean.getIp())
					.append(DEL_URL).toString();
			// jsonPara holds docId, outCode, isSlice, isStampCheck and the delIds string as ids.
			JSONObject paraJson = new JSONObject();
			// docid
			paraJson.put("docId", fileBean.getDocId());
			// 应用编号
			paraJson.put("outCode", fileBean.getTopOutCode());
			paraJson.put("isSlice", fileBean.isSlice());
			paraJson.put("isStampCheck", fileBean.isStampCheck());
			paraJson.put("ids", fileBean.getDelIds());
			Map paraMap = new HashMap();
			paraMap.put("jsonPara", paraJson.toJSONString());
			res = client.httpPost(url, paraMap, headMap);

			// 判断是否为空，为空则删除失败
			if (!StringUtils.isNotBlank(res)) {
				// An empty reply to the delete request returns 1017.
				logger.error(new StringBuilder("删除失败，docid：").append(
						fileBean.getDocId()).toString());
				return new ResultBean("1017", "删除失败！");
			}
			// 解析返回的数据
			JSONObject result = JSONObject.parseObject(res);
			// resultCode "200" maps to "0000" and anything else to 1017; the message is the
			// server's resultDesc either way.
			ResultBean rb = new ResultBean("200".equals(result
					.getString("resultCode")) ? "0000" : "1017", result
					.getString("resultDesc"));

			return rb;
		}
		// Reached when the login resultCode is not "200".
		return new ResultBean("9999", "删除失败");
	}

	/**
	 * 查询 docId
	 * 
	 * @param fileBean
	 */
	public ResultBean findFile(FileBean fileBean) {
		// Follows deleteFile's steps against the query path, without ids.
		HttpClientUtils client = new HttpClientUtils();

		// 请求头集合
		Map headMap = new HashMap();

		// 生成获取token的url链接
		String url = new StringBuilder("http://").append(fileBean.getIp())
				.append(LOGIN).toString();
		Map loginMap = new HashMap();
		loginMap.put("username", fileBean.getUsername());
		loginMap.put("password", fileBean.getPassword());
		String res = client.httpPost(url, loginMap, null);
		if ("502".equals(res)) {
			return new ResultBean("1019", "连接服务器失败!");
		}

		JSONObject resJson = JSONObject.parseObject(res);
		if ("200".equals(resJson.getString("resultCode"))) {
			headMap.put("Authorization", resJson.getJSONObject("data")
					.getString("Authorization"));
			logger.debug("获取token成功");
			// 获取查询路径
			url = new StringBuilder("http://").append(fileBean.getIp())
					.append(QUERY_RUL).toString();
			JSONObject paraJson = new JSONObject();
			// docid
			paraJson.put("docId", fileBean.getDocId());
			// 应用编号
			paraJson.put("outCode", fileBean.getTopOutCode());
			paraJson.put("isSlice", fileBean.isSlice());
			paraJson.put("isStampCheck", fileBean.isStampCheck());
			Map paraMap = new HashMap();
			paraMap.put("jsonPara", paraJson.toJSONString());
			res = client.httpPost(url, paraMap, headMap);

			// 判断是否为空，为空则查询失败
			if (!StringUtils.isNotBlank(res)) {
				logger.error(new StringBuilder("查询失败，docid：").append(
						fileBean.getDocId()).toString());
				return new ResultBean("1015", "查询失败!");
			}
			// 解析返回的数据
			JSONObject result = JSONObject.parseObject(res);
			// The whole reply JSON is attached as jsonData on success and on failure, for the
			// caller to read.
			ResultBean rb = "200".equals(result.getString("resultCode")) ? new ResultBean(
					"0000", "OK") : new ResultBean("1015", result.getString("resultDesc"));
			rb.setJsonData(result);

			return rb;
		}
		return new ResultBean("9999", "查询异常");
	}

	/**
	 * 按索引信息查询 docId
	 * 
	 * @param fileBean
	 */
	public ResultBean findFileByPrimaryKeys(FileBean fileBean) {
		// Like findFile, but also sends the index map, copied the same way as in uploadFile.
		HttpClientUtils client = new HttpClientUtils();

		// 请求头集合
		Map headMap = new HashMap();

		// 生成获取token的url链接
		String url = new StringBuilder("http://").append(fileBean.getIp())
				.append(LOGIN).toString();
		Map loginMap = new HashMap();
		loginMap.put("username", fileBean.getUsername());
		loginMap.put("password", fileBean.getPassword());
		String res = client.httpPost(url, loginMap, null);
		if ("502".equals(res)) {
			return new ResultBean("1019", "连接服务器失败!");
		}

		JSONObject resJson = JSONObject.parseObject(res);
		if ("200".equals(resJson.getString("resultCode"))) {
			// 索引信息
			JSONObject indexjson = new JSONObject();
			// 获取索引集合
			Map mp = fileBean.getIndex();
			Iterator it = mp.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				indexjson.put(key, mp.get(key));
			}

			headMap.put("Authorization", resJson.getJSONObject("data")
					.getString("Authorization"));
			logger.debug("获取token成功");
			// 获取查询路径
			url = new StringBuilder("http://").append(fileBean.getIp())
					.append(QUERY_URLPrimaryKeys).toString();
			JSONObject paraJson = new JSONObject();
			// docid
			paraJson.put("docId", fileBean.getDocId());
			// 索引信息
			paraJson.put("index", indexjson);
			// 应用编号
			paraJson.put("outCode", fileBean.getTopOutCode());
			paraJson.put("isSlice", fileBean.isSlice());
			paraJson.put("isStampCheck", fileBean.isStampCheck());
			Map paraMap = new HashMap();
			paraMap.put("jsonPara", paraJson.toJSONString());
			res = client.httpPost(url, paraMap, headMap);

			// 判断是否为空，为空则查询失败
			if (!StringUtils.isNotBlank(res)) {
				logger.error(new StringBuilder("查询失败，docid：").append(
						fileBean.getDocId()).toString());
				return new ResultBean("1015", "查询失败!");
			}
			// 解析返回的数据
			JSONObject result = JSONObject.parseObject(res);
			// Maps the reply the same way as findFile, attaching the full JSON.
			ResultBean rb = "200".equals(result.getString("resultCode")) ? new ResultBean(
					"0000", "OK") : new ResultBean("1015", result.getString("resultDesc"));
			rb.setJsonData(result);

			return rb;
		}
		return new ResultBean("9999", "查询异常");
	}
	/**
	 * 缩放图片，等比缩放压缩
	 * 
	 * @param file
	 * @param scale
	 * @param quality
	 * @throws IOException
	 */
	public static byte[] fileToByte(File file, float scale, float quality)
			throws IOException {
		//缩放文件并返回
		BufferedImage bi = Thumbnails.of(file).useExifOrientation(false).scale(
				scale).outputQuality(quality).asBufferedImage();
		// The file is scaled by scale on each side, ignoring any EXIF orientation tag; the format
		// given to ImageIO.write is the text after the last dot of the name, e.g. photo.jpeg gives
		// "jpeg", and a name without a dot passes the whole name. If ImageIO has no writer for
		// that format, write returns false and the returned array is empty.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(bi, file.getName().substring(
				file.getName().lastIndexOf(".") + 1), os);
		byte[] bt = os.toByteArray();
		os.close();
		return bt;
	}

}
