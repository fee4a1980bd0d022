/*
 * Download worker that repeatedly opens the URL and reads it to the end in 1 KB chunks, adding
 * each chunk's size to a volatile running total that DownloadThread polls. stopDownload sets a
 * volatile flag that is checked after every read and before each reconnect; any exception ends the
 * worker.
 */
package cn.com.prirarix.mohoosdklite.device;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread2 extends Thread
{
	private volatile boolean stopped = false;
	
	private URL url;
	
	private volatile long bytesRead = 0;

	public DownloadThread2(URL url)
	{
		super();
		
		this.url = url;
		this.stopped = false;
		this.bytesRead = 0;
	}
	
	public long getBytesRead()
	{
		return bytesRead;
	}
	
	public void stopDownload()
	{
		this.stopped = true;
	}
	
	@Override
	public void run()
	{
		try
		{
			this.stopped = false;
			
			//循环下载
			while(!this.stopped)
			{
				URLConnection conn = url.openConnection();
				
				//连续读取大小
				byte[] buffer = new byte[1024];
				
				conn.setAllowUserInteraction(true);
				
				InputStream inputStream = conn.getInputStream();
				
				try
				{
					//循环获取
					while(true)
					{
						long readSize = inputStream.read(buffer, 0, buffer.length);
						if(readSize == -1 || this.stopped)
							break;
						
						bytesRead += readSize;
					}
				}
				finally
				{
					inputStream.close();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
