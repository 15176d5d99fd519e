/*
 * Records microphone audio to numbered AMR files and plays recorded files back, reporting to the
 * Unity object GameMain. init must supply the Activity first, because every start, stop and
 * playback step is posted to its UI thread through runOnUiThread. While a recording runs,
 * updateMicStatus samples the input level every 200 ms and sends level changes to Unity; stopping
 * sends the file name with the length in seconds. Starting a recording or playback first releases
 * the previous recorder or player.
 */
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Calendar;

public class SoundRecorderHelper
{
	private static final String TAG = "com.telvotec.x3dgame.lib.SoundRecorderHelper";

	private static LoudnessEnhancer loudnessEnhancer;
	private static MediaRecorder mRecorder;
	private static HighQualityAudioRecorder highQualityAudioRecorder;
	private static PcmPlayer pcmPlayer;


	private static MediaRecorder mrRecorder;
	private static MediaPlayer mPlayer;
	private static File soundFile;
	private static Activity sContext;
	/**
	 * File name of the latest recording, not its full path; this is what the finish message
	 * reports.
	 */
	private static String mCurPath = "";
	private static int mRandomCount = 0; // 录音文件名序号
	private static int mLastStartSecond; // 最后一次开始录音,单位为秒
	private static int mLastStopSecond; // 最后一次结束录音,单位为秒
	private static final int mMicNum = 8; // 麦克风有级数
	private static final Handler mHandler = new Handler(); // 用于更新麦克风状态
	/**
	 * Reposted by updateMicStatus itself, forming a 200 ms polling loop that ends on the first run
	 * that finds mRecorder null.
	 */
	private static Runnable mUpdateMicStatusTimer = new Runnable()
	{
		public void run()
		{
			updateMicStatus();
		}
	};
	private static String pathName ="";
	private static int BASE = 600;
	private static int SPACE = 200;// 间隔取样时间

	private static String sTempFilePath;
	private static String sTempFileName;
	/**
	 * Last level sent to Unity; it is not reset between recordings, so a new recording reports a
	 * level only once it differs from the last one sent.
	 */
	private static int pre_db = 0;
	
	public static void init(Activity context)
	{
		sContext = context;
		mCurPath = "";
	}
	
	public static void setPath(String path){
		pathName = path;
	}

	/**
	 * Returns true as soon as the work is posted; the recorder is set up later on the UI thread,
	 * and a failure there is only printed. A null path keeps the directory from setPath or an
	 * earlier call.
	 */
	public static boolean startRecord(String path)
	{
		if (null != path)
			pathName = path;

		sContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					releaseRecorder();
					mRecorder = new MediaRecorder();
					mRecorder.setAudioSamplingRate(44100);//采样率
					mRecorder.setAudioEncodingBitRate(128000);
					
					// Gives record_android_0.amr, then record_android_1.amr, and so on; init does
					// not reset the counter, so names keep rising for the life of the process.
					mCurPath = String.format("record_android_%s.amr",(mRandomCount++));
					// Files go to <path>/record/local; the directory is created on first use, and
					// if that fails the start is abandoned without any message.
					File file = new File(pathName+ File.separator + "record"+ File.separator + "local");
					if(!file.exists()){ 
						boolean mkdirs = file.mkdirs();
						if(!mkdirs){ 
							releaseRecorder();
							return;
						}
					}
						
					soundFile = new File(pathName+ File.separator + "record"+ File.separator + "local"+File.separator+mCurPath);
					
					mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
					mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					mRecorder.setOutputFile(soundFile.getAbsolutePath());

					mRecorder.prepare();
					mRecorder.start();

					// Whole seconds since the epoch; the reported length is the difference of two
					// truncated values, so a stop at 101.1 s after a start at 100.9 s reports 1
					// second.
					mLastStartSecond = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
					
					updateMicStatus();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					releaseRecorder();
				}
			}
		});

		return true;
	}


	// Releases a recorder that is left over or failed, and forgets it.
	private static void releaseRecorder()
	{
		if (null != mRecorder)
		{
			mRecorder.release();
			mRecorder = null;
		}
	}

	// Stops the recorder, then releases and forgets it. stop throws when nothing was recorded yet,
	// e.g. right after start; that is only logged.
	private static void stopAndReleaseRecorder()
	{
		try
		{
			mRecorder.stop();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		releaseRecorder();
	}

	public static void stopRecord()
	{
		sContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (null != mRecorder)
					{
						stopAndReleaseRecorder();

						// If stop throws, stopAndReleaseRecorder catches it, so the finish message
						// is still sent, in the form name@seconds, e.g. record_android_3.amr@5.
						mLastStopSecond = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
						
						// 文件path以及该段录音的秒数
						UnityPlayer.UnitySendMessage("GameMain", "SoundRecorderHelper_OnRecordFinish", mCurPath+"@"+(mLastStopSecond-mLastStartSecond));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public static void stopRecordCompatActivity()
	{
		sContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (null != mRecorder)
					{
						stopAndReleaseRecorder();

						mLastStopSecond = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
						
						// 文件path以及该段录音的秒数
						UnityPlayer.UnitySendMessage("GameMain", "SoundRecorderHelper_OnRecordFinish", mCurPath+"@"+(mLastStopSecond-mLastStartSecond));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Uses the values from the last start and stop; before any recording both are 0, so it returns
	 * 0.
	 */
	public static int getRecordSecond()
	{
		return mLastStopSecond -mLastStartSecond;
	}
	
	private static void updateMicStatus()
	{
		if (null != mRecorder)
		{
			try
			{

				// Maps the peak amplitude since the last call into a level from 0 to 7:
				// integer-divide by BASE, take 20*log10, truncate, divide by 4. Example: 30000/600
				// = 50, 20*log10(50) = 33.98 → 33, 33/4 = 8, clamped to 7; 3000/600 = 5 gives 13/4
				// = 3. Quotients of 0 or 1 stay at level 0.
				int max_amplitude = mRecorder.getMaxAmplitude()/BASE;
				 int db = 0;// 音量级别
				 if (max_amplitude > 1)
				 {
					 db = (int) (20 * Math.log10(max_amplitude)) / 4;
				 }
				 if(db<0){
					 db=0;
				 }else if(db>=mMicNum){
					 db=mMicNum-1;
				 }
				 if(pre_db!=db){//之前的大小
					 pre_db=db;
					 UnityPlayer.UnitySendMessage("GameMain", "SoundRecorderHelper_VolumeChanged", String.valueOf(db));
				 }
				//根据间隔时间来设置多久后更新声音状态
				mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * path is a file name and audioPath its directory, joined with the platform separator; errors
	 * such as a missing file are only printed.
	 */
	public static void playRecord(final String path, final String audioPath)
	{
		sContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					releasePlayer();
					mPlayer = new MediaPlayer();
					String play_path=audioPath+  File.separator + path;
					mPlayer.setDataSource(play_path);
					mPlayer.prepare();

					// Built from this player's audio session id and released along with it in
					// releasePlayer.
					loudnessEnhancer= new LoudnessEnhancer(mPlayer.getAudioSessionId());
					loudnessEnhancer.setTargetGain(1000);//10dB 声音增益
					loudnessEnhancer.setEnabled(true);
					mPlayer.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same as playRecord but without the loudness boost.
	 */
	public static void playRecordCompatActivity(final String path, final String audioPath)
	{
		sContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					releasePlayer();
					mPlayer = new MediaPlayer();
					
					String play_path=audioPath+  File.separator + path;
					mPlayer.setDataSource(play_path);
					mPlayer.prepare();
					mPlayer.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	// Releases the player and loudness enhancer of the previous playback.
	private static void releasePlayer()
	{
		if (null != mPlayer)
		{
			mPlayer.release();
		}
		if (null != loudnessEnhancer)
		{
			loudnessEnhancer.release();
			loudnessEnhancer = null;
		}
	}

	// 结束播放
	public static void endRecord()
	{
		sContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Stops only a player that is playing; it is not released here, so the next
					// playRecord releases it.
					if (mPlayer.isPlaying())
					{
						mPlayer.stop();
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public static void endRecordCompatActivity()
	{
		sContext.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (mPlayer.isPlaying())
					{
						mPlayer.stop();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private native static void nativeOnRecordFinish(boolean succ, String filepath, int sec);
}
