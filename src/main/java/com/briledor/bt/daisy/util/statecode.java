/*
 * Turns a numeric server status code into a Chinese message for the user. It does this with one
 * chain of equality checks, and a code that matches none of them gets a default message.
 */
package com.briledor.bt.daisy.util;

/**
 * statecode
 * 
 * 
 * 错误信息处理类
 */
public class statecode {
	/**
	 * Keeps only the most recent message; every call overwrites it before returning, so an earlier
	 * result is not kept.
	 */
	private String codemean;

	/**
	 * Maps a server status code to a user-facing message; an unknown code gives "其他错误".
	 */
	public String codemean(final int code) {
		// The known codes form groups: 9999, 10000 to 10018, 20000 to 20007, and 30000. For
		// example, 10007 matches its own branch, while 10019 matches nothing and falls through to
		// the final else.
		if (code == 9999) {
			codemean = "关联到金钱的严重错误,请马上联系客服查询原因";
		} else if (code == 10000) {
			codemean = "系统错误";
		} else if (code == 10001) {
			codemean = "未登录";
		} else if (code == 10002) {
			codemean = "已经存在手机号";
		} else if (code == 10003) {
			codemean = "验证码申请速度太快";
		} else if (code == 10004) {
			codemean = "验证码验证失败";
		} else if (code == 10005) {
			codemean = "今日验证次数过多";
		} else if (code == 10006) {
			codemean = "不存在手机号";
		} else if (code == 10007) {
			codemean = "密码错误";
		} else if (code == 10008) {
			codemean = "无权限";
		} else if (code == 10009) {
			codemean = "无参数";
		} else if (code == 10010) {
			codemean = "图片上传失败";
		} else if (code == 10011) {
			codemean = "不是你的系统通知";
		} else if (code == 10012) {
			codemean = "参数错误";
		} else if (code == 10013) {
			// Code 10013 gives the same text as the final else, so the message alone does not show
			// whether the code was 10013 or an unknown one.
			codemean = "其他错误";
		} else if (code == 10014) {
			codemean = "手机号不合法";
		} else if (code == 10015) {
			codemean = "不存在的文章";
		} else if (code == 10016) {
			codemean = "文章已经收藏了";
		} else if (code == 10017) {
			codemean = "密码不符合格式";
		} else if (code == 10018) {
			codemean = "不存在用户";
		} else if (code == 20000) {
			codemean = "未填写健康档案";
		} else if (code == 20001) {
			codemean = "已经加为好友";
		} else if (code == 20002) {
			// Unlike the other messages, this one ends with a newline.
			codemean = "不能将未加为好友的患者加入群组\n";
		} else if (code == 20003) {
			codemean = "群组已经存在成员";
		} else if (code == 20004) {
			codemean = "群组不存在该成员";
		} else if (code == 20005) {
			codemean = "健康档案已经存在";
		} else if (code == 20006) {
			codemean = "不是你的档案";
		} else if (code == 20007) {
			codemean = "不是你的提醒";
		} else if (code == 30000) {
			codemean = "未认证";
		} else {
			codemean = "其他错误";
		}
		return codemean;

	}

}
