/*
 * Uploads one file to an FTP server whose host and port come from the JSON in the GMFTP config
 * value. The steps run in a fixed order: parse the config, connect, log in anonymously, switch to
 * binary and passive mode, change to the target directory, then store the file while reporting
 * progress to the listener. Any failure is raised as IOException, and once connected the client is
 * always disconnected in finally.
 */
package com.quadanor.sdk;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description:崩溃日志上传，FTP服务器取配置GMFTP（{"HostName":..,"Port":..}），匿名登录
 */
public class FTP {

	/**
	 * Receives a step text, the bytes sent so far and the file; uploadSingleFile calls it during
	 * the transfer and once more with the file's full length after success.
	 */
	public interface UploadProgressListener {
		void onUploadProgress(String currentStep, long uploadSize, File file);
	}

	/**
	 * @功能描述:上传单个文件到remoteDir，上传中与完成时回调listener
	 */
	public void uploadSingleFile(final File singleFile, String remoteDir, String fileName, final UploadProgressListener listener) throws IOException {
		JSONObject server;
		try {
			// A JSON parse error is rewrapped as IOException, so callers handle a single exception
			// type.
			server = new JSONObject(GMApp.getGMConfig().getGMFTP());
		} catch (JSONException e) {
			throw new IOException("GMFTP error:" + e.getMessage());
		}
		FTPClient ftpClient = new FTPClient();
		// A missing Port falls back to 21, the standard FTP control port; a missing HostName
		// becomes an empty string.
		ftpClient.connect(server.optString("HostName"), server.optInt("Port", 21));
		try {
			if (!ftpClient.login("anonymous", "anonymous@")) {
				throw new IOException("ftp login failed:" + ftpClient.getReplyString());
			}
			// Binary mode keeps the file's bytes unchanged, and passive mode has the client open
			// the data connection; both are set after login and before storeFile.
			ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			ftpClient.enterLocalPassiveMode();
			// changeWorkingDirectory reports failure by returning false rather than throwing, so
			// the server's reply text is raised here.
			if (!ftpClient.changeWorkingDirectory(remoteDir)) {
				throw new IOException("ftp directory error:" + ftpClient.getReplyString());
			}
			// The adapter forwards every transferred block and passes totalBytesTransferred, so
			// the listener sees a running total rather than the size of each block.
			ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
				@Override
				public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
					listener.onUploadProgress("ftp文件正在上传", totalBytesTransferred, singleFile);
				}
			});
			InputStream in = new FileInputStream(singleFile);
			// storeFile also reports failure by its return value; the stream is closed before that
			// value is checked.
			boolean stored = ftpClient.storeFile(fileName, in);
			in.close();
			if (!stored) {
				throw new IOException("ftp upload failed:" + ftpClient.getReplyString());
			}
			ftpClient.logout();
			listener.onUploadProgress("ftp文件上传成功", singleFile.length(), singleFile);
		} finally {
			ftpClient.disconnect();
		}
	}
}
