/*
 * Runs ECMClient against an EcmServerStub in the same process, on a port the system picks. One
 * server serves every test in the class and is stopped after the last one. Each test builds its
 * FileBean through fileBean with its own docId. This matters because documents stay in the server
 * for the whole run, and a docId query matches any document whose index contains that value. The
 * tests check result codes, messages and the file lists the server returns: names, order numbers,
 * file codes, sizes and thumbnail sizes.
 */
package main.com.mingtech.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import main.com.mingtech.domain.DocNode;
import main.com.mingtech.domain.FileBean;
import main.com.mingtech.domain.FileContent;
import main.com.mingtech.domain.ResultBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONArray;

import ecmserver.EcmServerStub;

/**
 * ECMClient 对 ECM 服务器替身的测试
 */
public class ECMClientTest {

	/**
	 * A class rule makes one folder for all tests, deleted after the class; a later write to the
	 * same file name overwrites the earlier file.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests, so files uploaded by one test remain on the server while the others
	 * run.
	 */
	private static EcmServerStub server;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the system choose a free port; fileBean reads the chosen port back through
		// getListeningPort.
		server = new EcmServerStub(0);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * 指向替身的参数，索引 loanNo 为 docId
	 */
	private static FileBean fileBean(String docId) {
		FileBean fileBean = new FileBean();
		fileBean.setIp("127.0.0.1:" + server.getListeningPort());
		fileBean.setUsername("admin");
		fileBean.setPassword("admin123");
		fileBean.setTopOutCode("LOAN");
		fileBean.setDocId(docId);
		fileBean.getIndex().put("loanNo", docId);
		return fileBean;
	}

	/**
	 * 上传一个文件类型为 fileTypeCode 的文档
	 */
	private static ResultBean uploadDoc(FileBean fileBean, String fileTypeCode, String name)
			throws IOException {
		DocNode node = new DocNode(fileTypeCode);
		node.getDocList().add(file(name, 100));
		fileBean.getDocNodeList().clear();
		fileBean.getDocNodeList().add(node);
		return ECMClient.uploadFile(fileBean);
	}

	/**
	 * Writes size zero bytes.
	 */
	private static File file(String name, int size) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	/**
	 * 画一张图片并按扩展名保存，noise 为 true 时是难以压缩的随机像素
	 */
	private static File image(String name, int width, int height, int type, boolean noise)
			throws IOException {
		BufferedImage image = new BufferedImage(width, height, type);
		Random random = new Random(1);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, noise ? random.nextInt() : 0x80FF0000 + x * y);
			}
		}
		File file = new File(folder.getRoot(), name);
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	/**
	 * 按 docId 查询到的文件
	 */
	private static JSONArray files(FileBean fileBean) {
		ResultBean rb = ECMClient.getInstance().findFile(fileBean);
		assertEquals("0000", rb.getCode());
		return rb.getJsonData().getJSONArray("data");
	}

	/**
	 * 图片字节读回后的宽和高
	 */
	private static void assertImageSize(int width, int height, byte[] bytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void uploadFile() throws IOException {
		File small = image("小图.png", 300, 200, BufferedImage.TYPE_INT_RGB, false);
		File large = image("large.png", 800, 600, BufferedImage.TYPE_INT_RGB, true);
		// Random pixels resist PNG compression, so 800x600 (1.44 million bytes of raw RGB) stays
		// above 1 MiB (1 << 20 bytes).
		assertTrue(large.length() > (1 << 20));
		DocNode node = new DocNode("LOAN_ID");
		node.getImageList().add(small);
		node.getImageList().add(large);
		node.getDocList().add(file("合同.pdf", 100));
		node.getAviList().add(file("video.avi", 200));
		node.getImageListByte().add(new FileContent("扫描.jpg", new byte[300]));
		FileBean fileBean = fileBean("D1");
		fileBean.getDocNodeList().add(node);

		ResultBean rb = ECMClient.uploadFile(fileBean);
		assertEquals(rb.getMsg(), "0000", rb.getCode());

		JSONArray files = files(fileBean);
		// The server sorts by fileCode and then by orderNum. All five files share code 1001, so
		// the expected order is: the image list, the document list, the avi list, then the images
		// given as bytes, numbered 1 to 5.
		String[] names = { "小图.png", "large.png", "合同.pdf", "video.avi", "扫描.jpg" };
		long[] thumbnailSizes = new long[names.length];
		assertEquals(names.length, files.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], files.getJSONObject(i).getString("fileName"));
			assertEquals(i + 1, files.getJSONObject(i).getIntValue("orderNum"));
			assertEquals("1001", files.getJSONObject(i).getString("fileCode"));
			thumbnailSizes[i] = files.getJSONObject(i).getLongValue("thumbnailSize");
		}
		// The small image must arrive at its exact size on disk, and the large one must arrive
		// smaller than its file.
		assertEquals(small.length(), files.getJSONObject(0).getLongValue("size"));
		assertTrue(files.getJSONObject(1).getLongValue("size") < large.length());
		assertEquals(300, files.getJSONObject(4).getLongValue("size"));
		// Only the two images read from files must have a thumbnail; the document, the video and
		// the byte image must have a thumbnail size of 0.
		assertTrue(thumbnailSizes[0] > 0 && thumbnailSizes[1] > 0);
		assertEquals(0, thumbnailSizes[2] + thumbnailSizes[3] + thumbnailSizes[4]);
	}

	@Test
	public void orderNumbersGoOnAcrossUploadsInANestedFileType() throws IOException {
		FileBean fileBean = fileBean("D2");
		// Both uploads land in one document because init looks the document up by app and index.
		// The second file must continue the numbering, giving order number 2 instead of starting
		// again at 1.
		assertEquals("0000", uploadDoc(fileBean, "LOAN_CONTRACT_MAIN", "a.pdf").getCode());
		assertEquals("0000", uploadDoc(fileBean, "LOAN_CONTRACT_MAIN", "b.pdf").getCode());

		JSONArray files = files(fileBean);
		assertEquals(2, files.size());
		// LOAN_CONTRACT_MAIN must resolve to file code 1003 inside the LOAN file type tree.
		assertEquals("1003", files.getJSONObject(1).getString("fileCode"));
		assertEquals("b.pdf", files.getJSONObject(1).getString("fileName"));
		assertEquals(2, files.getJSONObject(1).getIntValue("orderNum"));
	}

	@Test
	public void findFile() throws IOException {
		FileBean fileBean = fileBean("D3");
		// 用户名和密码含中文和 & + 空格 %
		fileBean.setUsername("扫描员");
		fileBean.setPassword("a&b+c 1%");
		// A successful upload shows that this login, with its special characters, got through.
		assertEquals("0000", uploadDoc(fileBean, "LOAN_ID", "d3.pdf").getCode());

		ResultBean rb = ECMClient.getInstance().findFile(fileBean);
		assertEquals("0000", rb.getCode());
		// jsonData holds the server's own reply, so its resultCode 200 appears beside the client
		// code 0000.
		assertEquals("200", rb.getJsonData().getString("resultCode"));
		JSONArray files = rb.getJsonData().getJSONArray("data");
		assertEquals(1, files.size());
		assertEquals("d3.pdf", files.getJSONObject(0).getString("fileName"));

		fileBean.setTopOutCode("NONE");
		// An app the server does not know gives 1015 for this query.
		assertEquals("1015", ECMClient.getInstance().findFile(fileBean).getCode());
	}

	@Test
	public void findFileByPrimaryKeys() throws IOException {
		FileBean fileBean = fileBean("D5");
		fileBean.getIndex().put("branch", "北区");
		uploadDoc(fileBean, "LOAN_ID", "d5.pdf");

		// The stored index has both loanNo and branch. The query keeps only branch, so it matches
		// because its index is a subset of the stored one, not through the docId.
		FileBean query = fileBean("D5");
		query.getIndex().remove("loanNo");
		query.getIndex().put("branch", "北区");
		ResultBean rb = ECMClient.getInstance().findFileByPrimaryKeys(query);
		assertEquals("0000", rb.getCode());
		assertEquals("d5.pdf", rb.getJsonData().getJSONArray("data").getJSONObject(0).getString("fileName"));

		query.getIndex().put("branch", "南区");
		// No stored index has branch 南区, so the data list comes back empty.
		rb = ECMClient.getInstance().findFileByPrimaryKeys(query);
		assertEquals(0, rb.getJsonData().getJSONArray("data").size());

		query.setTopOutCode("NONE");
		assertEquals("1015", ECMClient.getInstance().findFileByPrimaryKeys(query).getCode());
	}

	@Test
	public void deleteFile() throws IOException {
		FileBean fileBean = fileBean("D6");
		uploadDoc(fileBean, "LOAN_ID", "a.pdf");
		uploadDoc(fileBean, "LOAN_ID", "b.pdf");
		uploadDoc(fileBean, "LOAN_ID", "c.pdf");

		// Files come back ordered by order number, so position 1 is b.pdf, the second upload.
		fileBean.setDelIds(files(fileBean).getJSONObject(1).getString("id"));
		ResultBean rb = ECMClient.getInstance().deleteFile(fileBean);
		assertEquals("0000", rb.getCode());
		assertEquals("删除1个文件", rb.getMsg());
		JSONArray files = files(fileBean);
		assertEquals(2, files.size());
		// After the delete, c.pdf moves up to position 1.
		assertEquals("c.pdf", files.getJSONObject(1).getString("fileName"));

		// An empty id list removes every file left in the document, which is two here.
		fileBean.setDelIds("");
		assertEquals("删除2个文件", ECMClient.getInstance().deleteFile(fileBean).getMsg());
		assertEquals(0, files(fileBean).size());

		fileBean.setTopOutCode("NONE");
		// An unknown app gives 1017 for a delete, not the 1015 that the queries give.
		assertEquals("1017", ECMClient.getInstance().deleteFile(fileBean).getCode());

		// Binding port 0 and closing the socket at once yields a port with no listener. The
		// connection is refused, and the client must report 1019.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		fileBean.setIp("127.0.0.1:" + closed.getLocalPort());
		assertEquals("1019", ECMClient.getInstance().deleteFile(fileBean).getCode());
	}

	@Test
	public void createThumbnailOfAnImageWithTransparency() throws IOException {
		File png = image("alpha.png", 300, 200, BufferedImage.TYPE_INT_ARGB, false);

		// A 300x200 image asked for at 130x80 must come back exactly 130x80. That is a ratio of
		// about 1.63 instead of 1.5, so the thumbnail is not fitted to keep the source ratio.
		assertImageSize(130, 80, ECMClient.createThumbnail(png, 130, 80));
	}

	@Test
	public void fileToByte() throws IOException {
		File png = image("scale.png", 400, 300, BufferedImage.TYPE_INT_RGB, false);

		// The 0.5 scales both sides, so 400x300 becomes 200x150; the 0.8 does not show in the size
		// checked here.
		assertImageSize(200, 150, ECMClient.fileToByte(png, 0.5f, 0.8f));
	}

	@Test
	public void uploadFileErrors() throws IOException {
		FileBean fileBean = fileBean("D7");
		fileBean.setIp(" ");
		// A blank ip must give 1011, and an empty docId must give 1012.
		assertEquals("1011", uploadDoc(fileBean, "LOAN_ID", "e.pdf").getCode());

		fileBean = fileBean("");
		assertEquals("1012", uploadDoc(fileBean, "LOAN_ID", "e.pdf").getCode());

		fileBean = fileBean("D7");
		fileBean.setPassword("wrong");
		// With a wrong password only the message is checked, not the code.
		assertEquals("上传失败", uploadDoc(fileBean, "LOAN_ID", "e.pdf").getMsg());

		fileBean = fileBean("D7");
		fileBean.setTopOutCode("NONE");
		// The message only has to start with this text, so whatever follows it may vary.
		assertTrue(uploadDoc(fileBean, "LOAN_ID", "e.pdf").getMsg().startsWith("保存索引信息失败"));

		// A file type code that is absent from the LOAN tree gives 1018.
		assertEquals("1018", uploadDoc(fileBean("D7"), "UNKNOWN", "e.pdf").getCode());

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// This FileBean still has app NONE, yet 1019 is expected, so the failed connection is
		// reported instead of the unknown app.
		fileBean.setIp("127.0.0.1:" + closed.getLocalPort());
		assertEquals("1019", uploadDoc(fileBean, "LOAN_ID", "e.pdf").getCode());
	}

}
