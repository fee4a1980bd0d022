/*
 * Measures download throughput by summing the byte counters of up to four DownloadThread2 workers
 * fetching the same URL. It starts two workers, waits up to about ten seconds for the first bytes,
 * then samples the total every 50 ms. Every ten samples (0.5 s) it stores the byte rate in
 * speedHistory, posts the current Mbps as 3586, and starts the other two workers once the speed
 * passes ChannelUtil.fourThreadThreshold. After durationSeconds of sampling it stops all workers
 * and posts a trimmed average as 3585; no data or an exception posts 3587 with SPEED_AVG 0.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URL;
import java.util.Arrays;

public class DownloadThread extends Thread
{
	private String url;
	
	/**
	 * Bytes received per 50 ms sample; 20 samples per second of test.
	 */
	private long[] sampleBytes;
	
	//每隔0.05s记录一次数据
	private final int sampleCount;
	
	private final int historyCount; //每个样本采样周期为0.5s
	
	private Handler handler;
	
	//B/s
	private int[] speedHistory;
	
	private DownloadThread2 downloadA;
	private DownloadThread2 downloadB;
	private DownloadThread2 downloadC;
	private DownloadThread2 downloadD;
	
	private boolean stopped = false;
	private boolean fourThreadStarted = false;
	private String logTag = "Mohoo";

	public DownloadThread(String url, Handler handler, int durationSeconds)
	{
		this.url = url;
		this.handler = handler;
		this.sampleCount = 20 * durationSeconds;
		this.historyCount = 2 * durationSeconds;
		this.speedHistory = new int[historyCount];
		this.sampleBytes = new long[sampleCount];
		
		this.stopped = false;
	}
	
	private double averageSpeed()
	{
		double average = 0;
		
		// Sorting ascending and keeping indices from half to nine-tenths of historyCount averages
		// the middle-upper band, dropping the slower half and the top spikes; with 10 entries,
		// indices 5 to 8 are used, and sum/count is integer division, so the result is whole bytes
		// per second.
		Arrays.sort(speedHistory);
		
		int count = 0;
		int sum = 0;
		//用来求后面的平均值
		for(int i = 0; i < historyCount; i++)
		{
			if(i >= 0.5 * historyCount && i < 0.9 * historyCount)
			{
				sum += speedHistory[i];
				count += 1;
			}
		}
		
		average = sum/count;
		
		return average;
	}
	
	private void stopAll()
	{
		this.stopped = true;
		
		if(downloadA != null)
			downloadA.stopDownload();
		
		if(downloadB != null)
			downloadB.stopDownload();
		
		if(downloadC != null)
			downloadC.stopDownload();
		
		if(downloadD != null)
			downloadD.stopDownload();
	}
	
	@Override
	public void run()
	{
		try
		{
			this.stopped = false;
			
			long previousBytes = 0;
			
			URL remoteURL = new URL(url);
			
			downloadA = new DownloadThread2(remoteURL);
			downloadB = new DownloadThread2(remoteURL);
			downloadC = new DownloadThread2(remoteURL);
			downloadD = new DownloadThread2(remoteURL);
			
			//首先启动前两个线程
			downloadA.start();
			downloadB.start();
			
			//等待前两个线程获得数据
			int count = 0;
			// Polls every 100 ms; more than 100 empty polls (about 10 s) counts as failure.
			while(!this.stopped)
			{
				sleep(100);
				count++;
				
				previousBytes = downloadA.getBytesRead() +
						downloadB.getBytesRead() +
						downloadC.getBytesRead() +
						downloadD.getBytesRead();
				
				if(previousBytes == 0)
				{
					if(count > 100)
					{
						Bundle bundle = new Bundle();
						bundle.putDouble("SPEED_AVG", 0);
						
						Message mesg = new Message();
						mesg.setTarget(handler);
						mesg.setData(bundle);
						mesg.what = 3587;
						mesg.sendToTarget();
						
						this.stopAll();
						
						return;
					}
				}
				else
					break;
			}
			
			// Sampling starts only once bytes arrive, and previousBytes already holds that first
			// total, so it is not counted in sample zero.
			long startTime = System.nanoTime() / 1000000;
			
			int index = 0;
			
			long currentBytes;
			
			while(!this.stopped)
			{
				// Sleeps only what is left of the 50 ms slot after the last iteration's work,
				// keeping samples roughly evenly spaced.
				long sleepTime = 50 - (System.nanoTime() / 1000000 - startTime);
				if(sleepTime > 0)
					sleep(sleepTime);
				
				startTime = System.nanoTime() / 1000000;
				//每隔0.05s读取一次四个线程当前下载的字节数
				currentBytes = downloadA.getBytesRead() + downloadB.getBytesRead() + downloadC.getBytesRead() + downloadD.getBytesRead();
				
				//记录本次采样周期内下载的字节数
				sampleBytes[index] = currentBytes - previousBytes;
				
				index++;
				
				//记录当前的速度
				if (index % 10 == 0)
				{
					int accum = 0;
					for(int i = 0; i < 10; i++)
					{
						accum += sampleBytes[index - i - 1];
					}
					
					// Ten 50 ms samples cover 0.5 s, so doubling gives bytes per second; the slot
					// is index/10 - 1, so index 20 fills speedHistory[1].
					speedHistory[index / 10 - 1] = accum * 2;
					
					Bundle bundle = new Bundle();
					// Converts the 0.5 s byte total to 1024-based megabits per second, e.g.
					// 1,048,576 bytes in 0.5 s gives 16.0.
					double mbps = (accum / 0.5 * 8) / 1024 / 1024;
					//检测速度是否达到了4Mbps，如果达到了，则开启第三、四个线程
					if(mbps > ChannelUtil.fourThreadThreshold && !fourThreadStarted && index < sampleCount)
					{
						fourThreadStarted = true;
						DebugLog.warn(logTag, "FourThreadMode");
						downloadC.start();
						downloadD.start();
					}
					
					bundle.putDouble("SPEED_TEMP", mbps);
					
					Message mesg = new Message();
					mesg.setTarget(handler);
					mesg.setData(bundle);
					mesg.what = 3586;
					mesg.sendToTarget();
				}
				
				//记录历史
				previousBytes = currentBytes;
				
				// Stops after sampleCount samples; stopAll sets stopped and signals each worker to
				// finish.
				if(index >= sampleCount)
				{
					this.stopAll();
					
					break;
				}
			}
			
			DebugLog.warn(logTag, averageSpeed() + " B");
			
			Bundle bundle = new Bundle();
			// averageSpeed is in bytes per second, so *8/1024/1024 gives 1024-based Mbps.
			bundle.putDouble("SPEED_AVG", averageSpeed()*8/1024/1024);
			
			Message mesg = new Message();
			mesg.setTarget(handler);
			mesg.setData(bundle);
			mesg.what = 3585;
			mesg.sendToTarget();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
			this.stopAll();
			
			Bundle bundle = new Bundle();
			bundle.putDouble("SPEED_AVG", 0);
			
			Message mesg = new Message();
			mesg.setTarget(handler);
			mesg.setData(bundle);
			mesg.what = 3587;
			mesg.sendToTarget();
		}
	}
	
}
