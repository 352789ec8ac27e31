/*
 * Builds one FileBean and reuses it for every call, so the upload, both queries and the delete all
 * target the same user, app and document. The docId is also stored as the loanNo index value, so
 * the docId query and the index query reach the same document. Each argument goes into the image
 * list when ImageIO can decode it, and into the document list otherwise. The id to delete is taken
 * from the first file that the docId query returns.
 */
import java.io.File;

import javax.imageio.ImageIO;

import main.com.mingtech.domain.DocNode;
import main.com.mingtech.domain.FileBean;
import main.com.mingtech.domain.ResultBean;
import main.com.mingtech.service.ECMClient;

/**
 * 示例：把命令行给出的文件作为一个文档上传到运行中的ECM服务器（地址取系统属性ecm.ip），
 * 按docId和按索引查询，按id删除一个文件，再查询一次。
 */
public class EcmClientExample {

	public static void main(String[] args) throws Exception {
		FileBean fileBean = new FileBean();
		fileBean.setIp(System.getProperty("ecm.ip", "127.0.0.1:8090"));
		fileBean.setUsername("admin");
		fileBean.setPassword("admin123");
		fileBean.setTopOutCode("LOAN");
		fileBean.setDocId("HT20261217");
		fileBean.getIndex().put("loanNo", fileBean.getDocId());
		DocNode node = new DocNode("LOAN_ID");
		for (String arg : args) {
			File file = new File(arg);
			// 能读成图片的按图片上传，其余按文档
			(ImageIO.read(file) != null ? node.getImageList() : node.getDocList()).add(file);
		}
		fileBean.getDocNodeList().add(node);
		print("上传", ECMClient.uploadFile(fileBean));

		ECMClient client = ECMClient.getInstance();
		ResultBean found = client.findFile(fileBean);
		print("按docId查询", found);
		print("按索引查询", client.findFileByPrimaryKeys(fileBean));
		// This line throws if the query returned no file, for example when no paths were given on
		// the command line.
		fileBean.setDelIds(found.getJsonData().getJSONArray("data").getJSONObject(0).getString("id"));
		print("删除", client.deleteFile(fileBean));
		print("再次查询", client.findFile(fileBean));
	}

	private static void print(String job, ResultBean rb) {
		System.out.println(job + ": " + rb.getCode() + " " + rb.getMsg() + " " + rb.getJsonData());
	}

}
