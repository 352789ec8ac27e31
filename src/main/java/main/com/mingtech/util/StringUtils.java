package main.com.mingtech.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 判断字符串是否含有空白以外的字符
	 * 
	 * @param str
	 * @return 含有非空白字符时为true
	 */
	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

}
